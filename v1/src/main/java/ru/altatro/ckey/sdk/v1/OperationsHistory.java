/*
 * Parses a JSON operation-history response into one page object that holds a total count, a
 * bookmark and a list of audit records. importFromAPI fills an instance made by the
 * package-private constructor and sets the inherited imported flag. Each record builds its
 * Parameters, and Parameters builds DocumentInfo entries from a JSON array that arrives as a
 * string. Parse failures are logged and leave partial or empty data instead of being thrown. Every
 * class here is Serializable, so a filled history can be passed on as one object.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OperationsHistory extends AbstractImporter implements Serializable {
    int totalCount, bookmark;
    /**
     * Only importFromAPI fills this list, and it appends rather than replaces, so importing twice
     * into one instance repeats the records.
     */
    final List<AuditRecord> records = new ArrayList<>();

    public int getTotalCount() {
        return totalCount;
    }

    public int getBookmark() {
        return bookmark;
    }

    @NonNull
    public List<AuditRecord> listRecords() {
        // Returns the internal list itself, so a caller's changes show up in this object.
        return records;
    }

    /**
     * Package-private, so only code in this package creates instances; they stay empty until
     * importFromAPI runs.
     */
    OperationsHistory() {
    }

    @NonNull
    @Override
    protected OperationsHistory importFromAPI(@NonNull final String json) {
        try {
            final JSONObject root = new JSONObject(json);
            // getInt throws when totalCount is missing or not a number, which reaches the outer
            // catch and leaves imported false. The other fields are read through JsonUtils
            // instead.
            totalCount = root.getInt("totalCount");
            bookmark = JsonUtils.getInt(root, "bookmark");
            if (root.has("records") && !root.isNull("records")) {
                // A failure here stops the loop at the bad record but keeps the records added
                // before it, and imported still becomes true. For example, an array of three whose
                // second element is not an object yields one record.
                try {
                    JSONArray records = root.getJSONArray("records");
                    for (int i = 0, size = records.length(); i < size; i++) {
                        JSONObject record = records.getJSONObject(i);
                        this.records.add(new AuditRecord(
                                JsonUtils.getInt(record, "id"),
                                JsonUtils.getInt(record, "operationCode"),
                                JsonUtils.getString(record, "text"),
                                JsonUtils.getLong(record, "date"),
                                JsonUtils.getJsonObject(record, "parameters")));
                    }
                } catch (Exception e) {
                    Logger.error("OperationsHistory", "Failed to import records", e);
                }
            }
            imported = true;
        } catch (Exception e) {
            Logger.error("OperationsHistory", "Caught exception while importing operations history", e);
            imported = false;
        }
        return this;
    }

    public static class AuditRecord implements Serializable {
        protected final int id;
        protected final int operationCode;
        protected final String text;
        protected final long date;

        /**
         * Not final, and stays null when the record had no parameters object, which is why
         * getParameters is marked nullable.
         */
        protected Parameters parameters;

        protected AuditRecord(int id, int operationCode, String text, long date, JSONObject parameters) {
            this.id = id;
            this.operationCode = operationCode;
            this.text = text;
            this.date = date;
            if (parameters != null) {
                // "ssProcessedDocs" holds a JSON array serialized as a string
                String ssProcessedDocs = JsonUtils.getString(parameters, "ssProcessedDocs");
                JSONArray files;
                // An absent string and an unparsable one both give an empty array, so Parameters
                // gets a non-null files array from this constructor.
                if (ssProcessedDocs != null) {
                    try {
                        files = new JSONArray(ssProcessedDocs);
                    } catch (JSONException e) {
                        Logger.error("OperationsHistory", "Cannot parse ssProcessedDocs", e);
                        files = new JSONArray();
                    }
                } else {
                    files = new JSONArray();
                }
                this.parameters = new Parameters(JsonUtils.getString(parameters, "idpTransactionId"),
                        JsonUtils.getString(parameters, "ssOperationID"),
                        JsonUtils.getString(parameters, "certificateID"),
                        files);
            }
        }

        public int getId() {
            return id;
        }

        public int getOperationCode() {
            return operationCode;
        }

        @Nullable
        public String getText() {
            return text;
        }

        public long getDate() {
            return date;
        }

        @Nullable
        public Parameters getParameters() {
            return parameters;
        }
    }

    public static class Parameters implements Serializable {
        private final String transactionId, operationId, certificateId;
        private final List<DocumentInfo> documentInfo = new ArrayList<>();

        protected Parameters(String transactionId, String operationID, String certificateID, JSONArray files) {
            this.transactionId = transactionId;
            this.operationId = operationID;
            this.certificateId = certificateID;
            if (files != null) {
                // A bad element is logged and skipped, and the loop goes on. Three entries with
                // one non-object among them yield two DocumentInfo entries.
                for (int i = 0; i < files.length(); i++) {
                    try {
                        JSONObject file = files.getJSONObject(i);
                        this.documentInfo.add(new DocumentInfo(
                                JsonUtils.getString(file, "RefId"),
                                JsonUtils.getString(file, "ContentInfo"),
                                JsonUtils.getString(file, "OriginalRefId"),
                                JsonUtils.getString(file, "OriginalContentInfo")));
                    } catch (JSONException e) {
                        Logger.error("OperationsHistory", "Cannot parse documentInfo", e);
                    }
                }
            }
        }

        @NonNull
        public List<DocumentInfo> getDocumentInfo() {
            // Returns the internal list, which is never null but may be empty.
            return documentInfo;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getOperationID() {
            return operationId;
        }

        public String getCertificateID() {
            return certificateId;
        }
    }

    public static class DocumentInfo implements Serializable {

        private final String contentId, contentName;
        private final String originalContentId, originalContentName;

        /**
         * Maps the response keys RefId and ContentInfo, plus their Original counterparts, onto the
         * content id and name fields, storing each value as given without checks.
         */
        public DocumentInfo(String refId, String contentInfo, String originalRefId, String originalContentInfo) {
            this.contentId = refId;
            this.contentName = contentInfo;
            this.originalContentId = originalRefId;
            this.originalContentName = originalContentInfo;
        }

        public String getContentId() {
            return contentId;
        }

        public String getContentName() {
            return contentName;
        }

        public String getOriginalContentId() {
            return originalContentId;
        }

        public String getOriginalContentName() {
            return originalContentName;
        }
    }
}

package ru.altatro.ckey.sdk.v1;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.altatro.ckey.sdk.v1.utils.APIVersionsCallback;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;

/**
 * The OperationsManager class is a higher-level API for managing operations.
 */
public final class OperationsManager extends CallbackInvoker {

    /**
     * Enum defining type of operation to retrieve from server.
     */
    public enum OperationType {
        /**
         * Secondary auth for docs signature.
         */
        SecondaryAuthSignDocs,
        /**
         * Sign document.
         */
        SignDocument,
        /**
         * Decrypt document.
         */
        DecryptDocument,
        /**
         * Private key Access.
         */
        PrivateKeyAccess,
    }

    /**
     * Gets the list of operations of specified types for the {@code user}.
     *
     * @param user of whom the operations are needed.
     * @param operationType may be one of the following: {@link OperationType}
     * or null.
     * @param operationId operation UUID.
     * @param callback {@link OperationsNetworkCallback} that will be invoked on
     * finish to notify results and error.
     */
    public static void getOperationsList(@NonNull User user, @Nullable OperationType operationType, @Nullable String operationId, @Nullable OperationsNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "getOperationsList() for " + user);
        // Without an initialized SDK the callback receives NetworkError(113) and no request is
        // made.
        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        // operationType and operationId are optional filters. The clientId slot is passed as null.
        CKey.getInstance().core.networkManager.getOperations(user, operationType, operationId, null, callback);
    }

    /**
     * Gets the list of operations for the {@code user}.
     *
     * @param user of whom the operations are needed.
     * @param clientId client ID.
     * @param callback {@link OperationsNetworkCallback} that will be invoked on
     * finish to notify results and error.
     */
    public static void getOperationsList(@NonNull User user, @NonNull String clientId, @Nullable OperationsNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "getOperationsList() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        // Only clientId filters here, and type and operationId are null.
        CKey.getInstance().core.networkManager.getOperations(user, null, null, clientId, callback);
    }

    /**
     * Gets the information about operations.
     *
     * @param user of whom the operations are needed.
     * @param interval interval for the request.
     * @param operationId UUID
     * @param callback {@link OperationsInfoCallback} that will be invoked on finish to
     * notify results and error.
     */
    public static void getOperationsInfo(@NonNull User user, long interval, @Nullable String operationId, @Nullable OperationsInfoCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "getOperationsInfo() for " + user);

        // Same early failure as getOperationsList when the SDK is not initialized.
        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.getOperationsInfo(user, interval, operationId, callback);
    }

    /**
     * Confirms an operation with the given {@code approveRequest}.
     *
     * @param user who confirms the operation.
     * @param approveRequest request to confirm the operation.
     * @param callback {@link NetworkCallback} that will be invoked on finish to
     * notify results and error.
     */
    public static void confirmOperation(@NonNull User user, @NonNull ApproveRequest approveRequest, @Nullable NetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "confirmOperation() for " + user);
        // No SDK check is made here, and the call is delegated as is.
        OperationsManagerNonQual.confirmOperation(user, approveRequest, callback);
    }

    /**
     * Confirms an operation and passes the result of this operation to the
     * callback.
     *
     * @param user who is the signer of documents.
     * @param operation operation which is awaiting confirmation.
     * @param signMode online or offline sign mode.
     * @param isSelectionEnabled whether document selection is enabled.
     * @param skipSnippet whether the snippet is skipped.
     * @param callback {@link ApproveRequestNetworkCallback} that will be invoked on
     * finish to notify results and error.
     */
    public static void confirmOperation(@NonNull User user, @NonNull Operation operation, @Nullable SignMode signMode, boolean isSelectionEnabled, boolean skipSnippet, @Nullable ApproveRequestNetworkCallback callback) {
        // Same as the full overload with no parent activity and certificate checking off.
        confirmOperation(null, user, operation, signMode, isSelectionEnabled, skipSnippet, false, callback);
    }

    public static void confirmOperation(@NonNull User user, @NonNull Operation operation, @Nullable SignMode signMode, boolean isSelectionEnabled, boolean skipSnippet, boolean checkCertificate, @Nullable ApproveRequestNetworkCallback callback) {
        // Same as the full overload with no parent activity.
        confirmOperation(null, user, operation, signMode, isSelectionEnabled, skipSnippet, checkCertificate, callback);
    }

    public static void confirmOperation(
            @Nullable Activity parentActivity, @NonNull User user, @NonNull Operation operation, @Nullable SignMode signMode, boolean isSelectionEnabled, boolean skipSnippet, boolean checkCertificate, @Nullable ApproveRequestNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "confirmOperation() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            if (callback != null) {
                // This callback type receives an ApproveRequest. The error is wrapped in an empty
                // request whose timestamp stays 0, because the SDK is absent.
                callback.error(ApproveRequest.builder().withOfflineError(new Error(53)));
            }
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        // The coordinator reports the result only through this saved callback, so it must be
        // stored before the flow starts.
        core.coordinator.saveCallback(callback);
        // Document ids are passed in the same order as operation.getDocuments().
        String[] docs = new String[operation.getDocuments().length];
        for (int k = 0; k < docs.length; k++) {
            docs[k] = operation.getDocuments()[k].getId();
        }

        core.coordinator.confirmOperation(parentActivity, user, operation.operationId, docs, signMode, isSelectionEnabled, skipSnippet, checkCertificate);
    }

    public static void confirmOperation(@Nullable Activity parentActivity, @NonNull User user, @NonNull Operation operation, @Nullable SignMode signMode, boolean isSelectionEnabled, boolean skipSnippet, @Nullable ApproveRequestNetworkCallback callback) {
        // Same as the full overload with certificate checking off.
        confirmOperation(parentActivity, user, operation, signMode, isSelectionEnabled, skipSnippet, false, callback);
    }

    /**
     * Mode requested for signing: Online signs through the service, Offline produces an
     * ApproveRequest.
     */
    @SuppressWarnings("WeakerAccess")
    public enum SignMode {
        Online,
        Offline,
    }

    /**
     * Gets document description for specified {@code user}.
     *
     * @param user Users' document to get description.
     * @param documentId Document UUID.
     * @param callback {@link DocumentNetworkCallback} that will be invoked on finish to
     * notify results and error.
     */
    public static void getDocumentDescription(@NonNull User user, @NonNull String documentId, @Nullable DocumentNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "getDocumentDescription() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.getDocumentInfo(user, documentId, callback);

    }

    /**
     * Gets document binary data for specified {@code user}.
     *
     * @param user Users' document to get binary data.
     * @param docId Document UUID.
     * @param callback {@link GetDocumentBinaryDataCallback} that will be invoked on finish to
     * notify results and error.
     */
    public static void getDocumentBinaryData(@NonNull User user, @NonNull final String docId, @NonNull final GetDocumentBinaryDataCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "getDocumentBinaryData() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        final CKeyCore core = CKey.getInstance().core;

        // Downloading is only allowed when the service supports this API version
        final String supportedApiVersion = "1.2";
        // Document content is requested only after the service's API versions for the operations
        // endpoint are known.
        core.networkManager.getApiVersions(user.serviceUrl, CKey.Endpoint.operations,
                new APIVersionsCallback() {
                    @Override
                    public void success(String[] versions) {
                        boolean downloadDocument = false;
                        for (String version : versions) {
                            // Exact string match: "1.2" allows the download, while "1.2.0" or
                            // "1.20" do not.
                            if (version.equals(supportedApiVersion)) {
                                downloadDocument = true;
                                break;
                            }
                        }

                        Logger.info(OperationsManager.class.getSimpleName(),
                                downloadDocument ? "Allow to continue downloading" : "Deny to continue downloading");

                        // Called even when the version is unsupported. The flag tells the network
                        // layer whether to download, and the callback is answered from there in
                        // both cases.
                        core.networkManager.getDocumentContent(user, docId, downloadDocument, callback);
                    }

                    @Override
                    public void error(NetworkError error) {
                        Logger.error(OperationsManager.class.getSimpleName(), "Got an error while getting api versions: " + error.getMessage());
                        // A failed version lookup is passed to the caller and no content request
                        // is made. The callback is @NonNull here and is called directly.
                        callback.error(error);
                    }
                });
    }

    /**
     * Uploads document for specified {@code user}.
     *
     * @param user who wants upload the document.
     * @param title document title.
     * @param snippetTemplate template for document snippets.
     * @param previewTemplate template for document preview.
     * @param content binary data of the document to upload
     * @param callback {@link DocumentIdNetworkCallback} that will be invoked on finish to
     * notify results and error.
     */
    public static void uploadDocument(@NonNull User user, @NonNull String title, @Nullable String snippetTemplate, @Nullable String previewTemplate, @NonNull byte[] content, @Nullable DocumentIdNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "uploadDocument() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.uploadDocument(user, title, snippetTemplate, previewTemplate, content, callback);
    }

    /**
     * Signs documents with the given {@code approveRequest}.
     *
     * @param user who is the signer of documents.
     * @param approveRequest request to confirm the operation.
     * @param callback {@link SignResultNetworkCallback} that will be invoked on finish
     * to notify results and error.
     */
    public static void signDocuments(@NonNull User user, @NonNull ApproveRequest approveRequest, @Nullable SignResultNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "signDocuments() for " + user);
        OperationsManagerNonQual.signDocuments(user, approveRequest, callback);
    }

    /**
     * Signs documents online and returns the results to the callback.
     *
     * @param user who is the signer of documents.
     * @param documentIds which need to be signed.
     * @param params parameters for document signing.
     * @param callback {@link SignResultNetworkCallback} that will be invoked on finish
     * to notify results and error.
     */
    public static void signDocuments(@NonNull User user, @NonNull ArrayList<String> documentIds, @NonNull SignParams params, @Nullable SignResultNetworkCallback callback) {
        // Same as the overload below with no parent activity.
        signDocuments(null, user, documentIds, params, callback);
    }

    public static void signDocuments(@Nullable Activity parentActivity, @NonNull User user, @NonNull ArrayList<String> documentIds, @NonNull SignParams params, @Nullable SignResultNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "signDocuments() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            // This path reports Error(53) rather than the NetworkError(113) used by the
            // network-only methods.
            finishWithError(callback, new Error(53));
            return;
        }

        CKeyCore core = CKey.getInstance().core;

        // An empty id list fails with Error(34) and the callback is not saved with the
        // coordinator.
        if (!documentIds.isEmpty()) {
            core.coordinator.saveCallback(callback);
            // false selects online signing, and the result is delivered as SignResults.
            core.coordinator.signDocuments(parentActivity, user, documentIds, params, false);
        } else {
            finishWithError(callback, new Error(34));
        }
    }

    /**
     * Signs documents offline and returns the {@link ApproveRequest}
     * to the callback.
     *
     * @param user who is the signer of documents.
     * @param documentIds which need to be signed.
     * @param params parameters for document signing.
     * @param callback {@link ApproveRequestNetworkCallback} that will be invoked on finish
     * to notify results and error.
     */
    public static void signDocumentsOffline(@NonNull User user, @NonNull ArrayList<String> documentIds, @NonNull SignParams params, @Nullable ApproveRequestNetworkCallback callback) {
        // Same as the overload below with no parent activity.
        signDocumentsOffline(null, user, documentIds, params, callback);
    }

    public static void signDocumentsOffline(@Nullable Activity parentActivity, @NonNull User user, @NonNull ArrayList<String> documentIds, @NonNull SignParams params, @Nullable ApproveRequestNetworkCallback callback) {
        Logger.debug(OperationsManager.class.getSimpleName(), "signDocumentsOffline() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error(OperationsManager.class.getSimpleName(), "Sdk not initialized");
            if (callback != null) {
                callback.error(ApproveRequest.builder().withOfflineError(new Error(53)));
            }
            return;
        }

        CKeyCore core = CKey.getInstance().core;

        // Checked after the SDK check, so with no SDK an empty list reports Error(53), wrapped in
        // an ApproveRequest.
        if (documentIds.isEmpty()) {
            finishWithError(callback, new Error(34));
            return;
        }

        core.coordinator.saveCallback(callback);
        // true selects offline signing, and the callback receives an ApproveRequest instead of
        // sign results.
        core.coordinator.signDocuments(parentActivity, user, documentIds, params, true);
    }

    /**
     * Template and certificate chosen for signing. It also seeds the parameters object of an
     * ApproveRequest.
     */
    public static class SignParams implements Serializable {

        protected SignParams() {
        }

        /**
         * Constructs sign parameters.
         *
         * @param signTemplateId template ID used for the sign of documents.
         * @param certId certificate ID that will be used for the sign
         * operation.
         */
        public SignParams(@NonNull String signTemplateId, @NonNull String certId) {
            this.signTemplateId = signTemplateId;
            this.certId = certId;
        }

        /**
         * @return template ID used for the document
         */
        @NonNull
        public String getSignTemplateId() {
            return signTemplateId;
        }

        /**
         * @return certificate ID used for the sign operation
         */
        @NonNull
        public String getCertId() {
            return certId;
        }

        protected JSONObject toJSON() {

            JSONObject json = new JSONObject();
            try {
                json.put("signTemplateId", signTemplateId);
                json.put("certId", certId);
                // pinCode is always written by SignParams. An ApproveRequest parameter with the
                // same key replaces it.
                json.put("pinCode", "");
            } catch (Exception e) {
                Logger.error(OperationsManager.class.getSimpleName(), "Cannot construct JSON for SignParams", e);
            }
            return json;
        }

        private String signTemplateId;
        private String certId;

    }

    /**
     * A document accepted in an approval. id and documentHash are always set by the public
     * constructors, and the other fields stay null unless passed.
     */
    public static class ConfirmedDocument {
        protected ConfirmedDocument() {
        }

        public ConfirmedDocument(@NonNull String id) {
            this.id = id;
        }

        /**
         * @param id document ID that is retrieved from server.
         * @param documentHash hash of the document.
         */
        public ConfirmedDocument(@NonNull String id, @NonNull String documentHash) {
            this.id = id;
            this.documentHash = documentHash;
        }

        /**
         * @param id document ID that is retrieved from server.
         * @param documentHash hash of the document.
         * @param decryptedDocId ID of the decrypted document.
         */
        public ConfirmedDocument(@NonNull String id, @NonNull String documentHash, @NonNull String decryptedDocId) {
            this.id = id;
            this.documentHash = documentHash;
            this.decryptedDocId = decryptedDocId;
        }

        /**
         * @param id document ID that is retrieved from server.
         * @param documentHash hash of the document.
         * @param signedHash hash of the signed document.
         * @param signedDocId ID of the signed document.
         */
        public ConfirmedDocument(@NonNull String id, @NonNull String documentHash, @Nullable String signedHash, @Nullable String signedDocId) {
            this.id = id;
            this.documentHash = documentHash;
            this.signedHash = signedHash;
            this.signedDocId = signedDocId;
        }

        /**
         * @param id document ID that is retrieved from server.
         * @param documentHash hash of the document.
         * @param signedHash hash of the signed document.
         * @param signedDocId ID of the signed document.
         * @param dskClientPublicKey client public key.
         */
        public ConfirmedDocument(@NonNull String id, @NonNull String documentHash, @Nullable String signedHash, @Nullable String signedDocId, @Nullable String dskClientPublicKey) {
            this.id = id;
            this.documentHash = documentHash;
            this.signedHash = signedHash;
            this.signedDocId = signedDocId;
            this.dskClientPublicKey = dskClientPublicKey;
        }

        /**
         * @return document ID.
         */
        @NonNull
        public String getId() {
            return id;
        }

        /**
         * @return hash of the document.
         */
        @NonNull
        public String getHash() {
            return documentHash;
        }

        /**
         * @return hash of the signed document.
         */
        @Nullable
        public String getSignedHash() {
            return signedHash;
        }

        /**
         * @return id of the signed document.
         */
        @Nullable
        public String getSignedDocId() {
            return signedDocId;
        }

        @Nullable
        public String getDecryptedDocId() {
            return decryptedDocId;
        }

        /**
         * Converts the document to JSON.
         *
         * @return JSON of the document or null on failure
         */
        @Nullable
        protected JSONObject toJSON() {
            try {
                JSONObject doc = new JSONObject();
                doc.put("id", id);
                doc.put("documentHash", documentHash);
                // org.json's put with a null value removes the key, so unset optional fields are
                // absent from the JSON rather than sent as null.
                doc.put("signedHash", signedHash);
                doc.put("signedDocId", signedDocId);
                doc.put("decryptedDocId", decryptedDocId);
                doc.put("dskClientPublicKey", dskClientPublicKey);
                return doc;
            } catch (Exception e) {
                Logger.error(OperationsManager.class.getSimpleName(), "Failed to get JSON for document " + this, e);
                return null;
            }
        }

        protected String id;
        protected String documentHash;
        protected String signedHash;
        protected String signedDocId;
        protected String decryptedDocId;
        protected String dskClientPublicKey;
    }

    /**
     * A document refused in an approval. Only id and hash reach the JSON.
     */
    public static class DeclinedDocument {
        protected DeclinedDocument() {
        }

        public DeclinedDocument(@NonNull String id, @NonNull String hash) {
            this.id = id;
            this.documentHash = hash;
            // The decline reason is fixed here and is not written by toJSON(), so it is neither
            // sent nor part of the HMAC input.
            this.declineReason = "not authorized";
        }

        @NonNull
        public String getId() {
            return id;
        }

        @NonNull
        public String getHash() {
            return documentHash;
        }

        @NonNull
        public String getDeclineReason() {
            return declineReason;
        }

        /**
         * Converts the document to JSON.
         *
         * @return JSON of the document or null on failure
         */
        @Nullable
        protected JSONObject toJSON() {
            try {
                JSONObject doc = new JSONObject();
                doc.put("id", id);
                doc.put("documentHash", documentHash);

                return doc;
            } catch (Exception e) {
                Logger.error(OperationsManager.class.getSimpleName(), "Failed to get JSON for document " + this, e);
                return null;
            }
        }

        protected String id;
        protected String documentHash;
        protected String declineReason;
    }

    /**
     * The ApproveRequest class represents request to confirm an operation.
     */
    @SuppressWarnings("unused")
    public static class ApproveRequest {
        private ApproveRequest() {
        }

        @NonNull
        public static Builder builder() {
            return new Builder();
        }

        /**
         * Collects the fields of an ApproveRequest. build() also signs them for the given user.
         * Unset fields are left out of the JSON, except the timestamp.
         */
        public static final class Builder {

            private String operationId;
            private Operation.OperationDataType operationType;
            private SignParams signParams;
            private List<ConfirmedDocument> confirmedDocuments;
            private List<DeclinedDocument> declinedDocuments;
            private HashMap<String, String> parameters;
            private long timestamp;

            public Builder operationId(@NonNull String operationId) {
                this.operationId = operationId;
                return this;
            }

            public Builder operationType(@NonNull Operation.OperationDataType operationType) {
                this.operationType = operationType;
                return this;
            }

            public Builder signParams(@NonNull SignParams signParams) {
                this.signParams = signParams;
                return this;
            }

            public Builder confirmedDocuments(@NonNull List<Operation.Document> confirmedDocuments) {
                // Keeps only id and documentHash of each Operation.Document. The signed and
                // decrypted fields stay null and are left out of the JSON. A second call replaces
                // the earlier list.
                this.confirmedDocuments = new ArrayList<>();
                for (Operation.Document doc : confirmedDocuments) {
                    this.confirmedDocuments.add(new ConfirmedDocument(doc.id, doc.documentHash));
                }
                return this;
            }

            public Builder preparedConfirmedDocuments(@NonNull List<ConfirmedDocument> confirmedDocuments) {
                // The list is stored by reference. Later changes to it show up in the request and
                // in its HMAC input if made before build().
                this.confirmedDocuments = confirmedDocuments;
                return this;
            }

            public void declinedDocuments(@NonNull List<Operation.Document> declinedDocuments) {
                this.declinedDocuments = new ArrayList<>();
                for (Operation.Document doc : declinedDocuments) {
                    this.declinedDocuments.add(new DeclinedDocument(doc.id, doc.documentHash));
                }
            }

            public Builder parameters(@NonNull HashMap<String, String> parameters) {
                this.parameters = parameters;
                return this;
            }

            public Builder timestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            @NonNull
            public ApproveRequest build(@NonNull User user) {
                ApproveRequest approveRequest = createRequest();
                approveRequest.generateConfirmationCode(user);
                return approveRequest;
            }

            /**
             * Error-only result: no confirmation code is computed.
             */
            ApproveRequest withOfflineError(Error error) {
                ApproveRequest approveRequest = createRequest();
                approveRequest.offlineError = error;
                return approveRequest;
            }

            /**
             * Carries the outcome of an online confirmation, with no confirmation code computed.
             */
            ApproveRequest withOnlineResult(NetworkError onlineConfirmationResult) {
                ApproveRequest approveRequest = createRequest();
                approveRequest.onlineConfirmationResult = onlineConfirmationResult;
                return approveRequest;
            }

            private ApproveRequest createRequest() {
                ApproveRequest approveRequest = new ApproveRequest();

                approveRequest.operationId = operationId;
                approveRequest.operationType = operationType;
                approveRequest.signParams = signParams;
                approveRequest.confirmedDocuments = confirmedDocuments;
                approveRequest.declinedDocuments = declinedDocuments;
                approveRequest.parameters = parameters;
                // A timestamp of 0 means "not set" and is replaced by the core clock. With the SDK
                // not initialized it stays 0, as in the error results created in confirmOperation
                // and signDocumentsOffline.
                approveRequest.timestamp = timestamp != 0 ? timestamp : (CKey.getInstance() != null ? CKey.getInstance().core.getCurrentTime() : timestamp);

                return approveRequest;
            }

        }

        /**
         * Fills either confirmationCode or offlineError, never both. On any failure
         * confirmationCode stays null, so callers must check getOfflineError() first. The
         * readiness check runs before the SDK check, so a user not ready to sign yields Error(13)
         * even when the SDK is not initialized.
         */
        private void generateConfirmationCode(User user) {
            if (!user.isReadyToSign()) {
                offlineError = new Error(13);
                return;
            }
            if (CKey.getInstance() == null) {
                offlineError = new Error(53);
                return;
            }

            // The HMAC covers this exact text, and toRequestJSON() calls toJsonObject() again
            // later. Fields must not change between build() and toRequestJSON(), or the sent JSON
            // and the code diverge.
            String json = toJsonObject().toString();
            Logger.info(OperationsManager.class.getSimpleName(), "ApproveRequest json: " + json);

            // The signed input is ckeyId, then the fingerprint if one is set, then the JSON,
            // joined with no separators. Changing the order or adding a separator changes every
            // confirmation code produced.
            StringBuilder toHash = new StringBuilder(user.ckeyId);
            // The fingerprint takes part only when fingerprintSet is true. With no encrypted copy
            // stored, the current device fingerprint is used. Otherwise the stored copy is
            // decrypted with the key derived from the user.
            if (user.fingerprintSet) {
                if (user.encryptedFingerprint == null) {
                    toHash.append(CKey.getInstance().core.getDeviceFingerprint());
                } else {
                    byte[] decryptedFingerprint = CryptoUtils.decrypt(user.encryptedFingerprint, user.deriveKey());
                    // A failed decryption aborts with Error(11) instead of hashing without the
                    // fingerprint.
                    if (decryptedFingerprint == null) {
                        offlineError = new Error(11);
                        return;
                    } else {
                        toHash.append(new String(decryptedFingerprint));
                    }
                }
            }
            toHash.append(json);
            byte[] toGenerateHMAC = toHash.toString().getBytes(StandardCharsets.UTF_8);
            // A one-element array serves as an out-parameter for the native status. Any non-zero
            // status becomes Error(37, status) and no code is set.
            int[] result = new int[1];
            byte[] hmac = user.generateHMAC(AuthType.KEY_CONF, toGenerateHMAC, result);
            if (result[0] != 0) {
                offlineError = new Error(37, result[0]);
                return;
            }
            confirmationCode = BytesUtils.encodeBase64(hmac);
        }

        private JSONObject toJsonObject() {
            JSONObject json = new JSONObject();

            try {
                if (operationId != null)
                    json.put("id", operationId);
                if (operationType != null)
                    json.put("operationType", operationType.ordinal());

                if (signParams != null || parameters != null) {
                    // With signParams present, the map starts from signTemplateId, certId and
                    // pinCode. Otherwise it is a copy of the explicit parameters map.
                    JSONObject parameters = signParams != null ? signParams.toJSON() : new JSONObject(this.parameters);

                    // For example, parameters {"certId":"B"} with signParams certId "A" sends
                    // certId "B".
                    if (this.parameters != null && signParams != null) {
                        // Explicit parameters override values taken from signParams
                        for (String key : this.parameters.keySet()) {
                            parameters.put(key, this.parameters.get(key));
                        }
                    }

                    json.put("parameters", parameters);
                }

                if (confirmedDocuments != null) {
                    JSONArray documents = new JSONArray();
                    for (ConfirmedDocument doc : confirmedDocuments)
                        documents.put(doc.toJSON());
                    json.put("confirmedDocuments", documents);
                }

                if (declinedDocuments != null) {
                    JSONArray documents = new JSONArray();
                    for (DeclinedDocument doc : declinedDocuments)
                        documents.put(doc.toJSON());
                    json.put("declinedDocuments", documents);
                }

                // Always written, including 0 when no time source was available in
                // createRequest().
                json.put("timeStamp", timestamp);
            } catch (Exception e) {
                Logger.error(OperationsManager.class.getSimpleName(), "Cannot construct JSON for ApproveRequest", e);
            }
            return json;
        }

        /**
         * @return ID of the related operation.
         */
        @Nullable
        public String getOperationId() {
            return operationId;
        }

        /**
         * @return type of the related operation.
         */
        @Nullable
        public Operation.OperationDataType getOperationType() {
            return operationType;
        }

        /**
         * @return sign parameters for the related operation.
         */
        @Nullable
        public SignParams getSignParams() {
            return signParams;
        }

        /**
         * @return list of confirmed documents
         */
        @Nullable
        public List<ConfirmedDocument> getConfirmedDocuments() {
            return confirmedDocuments;
        }

        /**
         * @return list of declined documents
         */

        @Nullable
        public List<DeclinedDocument> getDeclinedDocuments() {
            return declinedDocuments;
        }

        /**
         * @return additional parameters for the related operation.
         */
        @Nullable
        public HashMap<String, String> getParameters() {
            return parameters;
        }

        /**
         * @return timestamp for the operation.
         */
        public long getTimestamp() {
            return timestamp;
        }

        /**
         * @return NetworkError object of the online confirmation or null.
         */
        @Nullable
        public NetworkError getOnlineConfirmationResult() {
            return onlineConfirmationResult;
        }

        /**
         * @return Error object of the offline confirmation or null.
         */
        @Nullable
        public Error getOfflineError() {
            return offlineError;
        }

        /**
         * @return the confirmation code generated for the request.
         */
        public String getConfirmationCode() {
            return confirmationCode;
        }

        @Override
        @NonNull
        public String toString() {
            return "ApproveRequest{" + "transactionId='" + operationId + '\'' + ", timestamp=" + timestamp + ", confirmationCode='" + confirmationCode + '\'' + '}';
        }

        @NonNull
        protected String toRequestJSON(boolean escape) {
            JSONObject mainJSON = new JSONObject();
            try {
                // With escape true, approvedOperation is the JSON text as a string value.
                // Otherwise it is a nested object. The hmac is the same in both cases.
                mainJSON.put("approvedOperation", escape ? toJsonObject().toString() : toJsonObject());
                mainJSON.put("hmac", confirmationCode);
            } catch (Exception e) {
                Logger.error(OperationsManager.class.getSimpleName(), "Caught exception while converting ApproveRequest to json", e);
            }
            return mainJSON.toString();
        }

        protected String operationId;
        protected Operation.OperationDataType operationType;
        protected SignParams signParams;
        protected List<ConfirmedDocument> confirmedDocuments;
        protected List<DeclinedDocument> declinedDocuments;
        protected HashMap<String, String> parameters;
        protected long timestamp;
        protected NetworkError onlineConfirmationResult;
        protected Error offlineError;
        protected String confirmationCode;

    }

    /**
     * The SignResults class represents a sign result of operation confirmation.
     */
    public static class SignResults extends AbstractImporter {

        protected SignResults() {
        }

        /**
         * @return reference id for the related operation.
         */
        public String getRefId() {
            return refId;
        }

        /**
         * @return original reference id for the related operation.
         */
        public String getOriginalRefId() {
            return originalRefId;
        }

        /**
         * @return status of the operation.
         */
        public String getStatus() {
            return status;
        }

        /**
         * @return error returned by the service
         */
        @Nullable
        public String getError() {
            return error;
        }

        /**
         * @return error description returned by the service
         */
        @Nullable
        public String getErrorDescription() {
            return errorDescription;
        }

        @Override
        @NonNull
        public String toString() {
            return "SignResults{" + "refId='" + refId + '\'' + ", originalRefId='" + originalRefId + '\'' + ", status='" + status + '\'' + ", error='" + error + '\'' + ", errorDescription='" + errorDescription + '\'' + '}';
        }

        /**
         * On a parse failure imported is false and this same object is returned. Fields set before
         * the failure keep their values.
         */
        @NonNull
        @Override
        protected SignResults importFromAPI(@NonNull String json) {
            try {
                JSONObject data = new JSONObject(json);
                refId = JsonUtils.getString(data, "refId");
                originalRefId = JsonUtils.getString(data, "originalRefId");
                status = JsonUtils.getString(data, "status");
                error = JsonUtils.getString(data, "error");
                errorDescription = JsonUtils.getString(data, "errorDescription");

                imported = true;
            } catch (Exception e) {
                Logger.error(OperationsManager.class.getSimpleName(), "Failed to import sign results", e);
                imported = false;
            }
            return this;
        }

        private String refId;
        private String originalRefId;
        private String status;
        private String error;
        private String errorDescription;
    }
}

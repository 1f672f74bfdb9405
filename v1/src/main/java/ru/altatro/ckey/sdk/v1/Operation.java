package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTO для представления деталей запроса выполнения операции подписи.
 */
public final class Operation extends AbstractImporter implements Serializable {
    /**
     * Идентификатор транзакции.
     */
    String operationId;

    /**
     * Описание операции в формате {@link OperationDescription}.
     */
    OperationDescription description;

    /**
     * Дата создания в Unix time.
     */
    long createdAt;

    /**
     * Дата окончания срока действия в Unix time.
     */
    long expiresAt;

    /**
     * Количество документов в запросе.
     */
    int documentCount;

    /**
     * Массив параментров запроса.
     */
    HashMap<String, String> parameters = new HashMap<>();

    /**
     * Массив документов в запросе, упорядоченный по номеру документа.
     */
    Document[] documents;

    /**
     * Флаг, уазывающий на то, что документ может быть подписан в мобильном приложении.
     */
    boolean clientSide;

    /**
     * Указывает на возможность аутентификации с помощью любой порции данных или с помощью хеша документа.
     */
    boolean fullDocRequired;

    /**
     * Идентификатор сертификата, который нужно использовать для подписи.
     */
    String certificateId;

    /**
     * Уровень автоматической аутентификации. Возможные варианты:
     *
     * Aware - Все типы аутентификации укачываются
     * Enabled - Разрешаются автоматические операции
     * Disabled - Запрещаются автоматические операции
     *
     */

    AutoSignState autoSignState;

    /**
     * Информация о клиенте и способе взаимодействия.
     */
    AppSystemInfo appSystemInfo;

    /**
     * Способ подтверждения данных при пакетной операции (во сколько этапов делается подтверждение паета или одного документа
     */
    PackageOperationConfirmationMode documentSelectionMode;

    /**
     * Fields keep their Java defaults until importFromAPI or the Builder fills them.
     */
    Operation() {
    }

    public enum OperationDataType {
        /**
         * Данные операции представлены в виде документа в формате pdf
         */
        pdf,

        /**
         * Данные операции представлены в виде текста в кодировке utf8
         */
        utf8,

        /**
         * Данные операции представлены в формате, догоовреным отдевльно с сервером - чаще это целарьрованные данные
         */
        other
    }


    public enum SignatureType {
        GOST3410,

        CMS,

        CAdES
    }

    public enum EncryptionType {
        CMS,

        XML
    }

    /**
     * AutoSignState: Уровень автоматической аутентификации.
     *
     */
    public enum AutoSignState {
        /**
         * Осведомленность. Все типы аутентификации должны быть поддержаны мобильным приложением.
         */
        Aware,

        /**
         * Включено. Мобильное приложение может выполнить автоматическую аутентификацю данных.
         */
        Enabled,

        /**
         * Отключено. Мобильное предложение должно предложить пользователю подтвердить аутентификацию путем
         * ввода защитного кода.
         */
        Disabled
    }

    protected static class Caption implements Serializable {
        /**
         * Заголовок для OperationDescription
         */
        private final String title;

        /**
         * Значение для OperationDescription
         */
        private final String value;

        protected Caption(String title, String value) {
            this.title = title;
            this.value = value;
        }

        /**
         * Возвращает заголовок.
         *
         * @return Заголовок. Никогда не будет null.
         */
        @NonNull
        protected String getTitle() {
            return title;
        }

        /**
         * Возвращает значение для OperationDescription.
         *
         * @return Значение. Никогда не будет null.
         */
        @NonNull
        protected String getValue() {
            return value;
        }
    }

    public static class OperationDescription implements Serializable {
        /**
         * Содежит тип операции. Типы можно разделить на две части - для документов или для простых транзакций.
         * Всегда имеет значение в следующем формате <resource>_<action>.
         *
         * <p>
         * Известные скалярные типы операций
         * <ul>
         * <li>{@code account_login} - Вход в аккаунт, без идентификации, не требует документов.</li>
         * <li>{@code order_payment} - Подтверждение покупки, практически идентично документу.</li>
         * </ul>
         * <p>
         * Известные типы операций с документами
         * <ul>
         * <li>{@code document_sign} - Стандартное подпись документа.</li>
         * </ul>
         */
        private String type;

        /**
         * Содержит описание типа в json.
         */
        private String caption;

        /**
         * Содержит описание операции в виде текста.
         */
        private String description;

        /**
         * Used by parseFromJSON. Fields stay null until they are filled there.
         */
        private OperationDescription() {
        }

        /**
         * Создает описание операции вручную.
         *
         * @param type        {@see {@link OperationDescription#getType()}}
         * @param caption     {@see {@link OperationDescription#getCaption()}}
         * @param description {@see {@link OperationDescription#getDescription()}}
         */
        @Deprecated
        public OperationDescription(@Nullable String type, @Nullable String caption, @Nullable String description) {
            this.type = type;
            this.caption = caption;
            this.description = description;
        }

        /**
         * Разбирает описание операции из JSON.
         *
         * @return Описание операции. Не будет null.
         */
        @NonNull
        protected static OperationDescription parseFromJSON(JSONObject jsonObject) {
            // Never returns null. A parse failure is only logged. Fields assigned before the
            // failure keep their values, and the rest stay null.
            OperationDescription operationDescription = new OperationDescription();
            try {
                operationDescription.caption = JsonUtils.getString(jsonObject, "caption");
                operationDescription.type = JsonUtils.getString(jsonObject, "type");
                operationDescription.description = JsonUtils.getString(jsonObject, "description");
            } catch (Exception e) {
                Logger.error("Operation", "Failed to parse description", e);
            }
            return operationDescription;
        }

        /**
         * Содежит тип операции. Типы можно разделить на две части - для документов или для простых транзакций.
         * Всегда имеет значение в следующем формате <resource>_<action>.
         *
         * <p>
         * Известные скалярные типы операций
         * <ul>
         * <li>{@code account_login} - Вход в аккаунт, без идентификации, не требует документов.</li>
         * <li>{@code order_payment} - Подтверждение покупки, практически идентично документу.</li>
         * </ul>
         * <p>
         * Известные типы операций с документами
         * <ul>
         * <li>{@code document_sign} - Стандартное подпись документа.</li>
         * </ul>
         *
         * @return {@code type}. Может быть null.
         */
        @Nullable
        public String getType() {
            return type;
        }

        /**
         * Содержит описание типа в json.
         *
         * @return {@code caption}. Может быть null.
         */
        @Nullable
        public String getCaption() {
            return caption;
        }


        /**
         * Содержит описание операции в виде текста.
         *
         * @return {@code description}. Может быть null.
         */
        @Nullable
        public String getDescription() {
            return description;
        }

        /**
         * Возвращает разобранное значение для заголовка.
         *
         * @return Список подзаголовков для данной операции. Может быть пустым.
         */
        @NonNull
        protected List<Caption> parseCaption() {
            // The caption JSON holds two objects with the same keys: "keys" gives titles and
            // "values" gives the matching values. For example,
            // {"keys":{"a":"Sum"},"values":{"a":"100"}} yields one Caption("Sum", "100").
            List<Caption> list = new ArrayList<>();

            if (caption == null) {
                return list;
            }

            // Malformed JSON, or a missing "keys" or "values" object, is caught below. The entries
            // added before the failure are still returned, so the list may be partial or empty.
            try {
                JSONObject jsonObject = new JSONObject(caption);
                JSONObject keys = jsonObject.getJSONObject("keys");
                JSONObject values = jsonObject.getJSONObject("values");

                Iterator<String> it = keys.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String title = JsonUtils.getString(keys, key);
                    String value = JsonUtils.getString(values, key);

                    // A key missing from either object, or mapped to an empty string, is skipped
                    // rather than producing a half-filled Caption.
                    if (title == null || value == null ||
                            title.isEmpty() || value.isEmpty()) {
                        Logger.info("Operation", "Failed to parse key " + key + " in caption");
                    } else {
                        list.add(new Caption(title, value));
                    }
                }
            } catch (Exception e) {
                Logger.warning("Operation", "Caption was not parsed correctly", e);
            }

            return list;
        }

    }

    public static class AppSystemInfo implements Serializable {

        /**
         * Даные о системе, на которой стоит мобильное приложение
         */

        private String clientId;
        private String title;
        private String description;


        /**
         * clientId is read with getString, which throws when the key is absent. An object without
         * it therefore yields null rather than an instance with a null id. Null input also gives
         * null.
         */
        @Nullable
        protected static AppSystemInfo parseFromJSON(@Nullable JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            AppSystemInfo appSystemInfo = new AppSystemInfo();
            try {
                appSystemInfo.clientId = jsonObject.getString("clientId");
                appSystemInfo.title = JsonUtils.getString(jsonObject, "title");
                appSystemInfo.description = JsonUtils.getString(jsonObject, "description");
                return appSystemInfo;
            } catch (JSONException e) {
                Logger.error("Operation", "Failed to parse description", e);
                return null;
            }

        }

        /**
         * Идентификатор клиента.
         */
        @NonNull
        public String getClientId() {
            return clientId;
        }

        /**
         * Описание клиета для пользователя.
         */
        @Nullable
        public String getDescription() {
            return description;
        }

        /**
         * Заголово клиента для пользователя.
         */
        @Nullable
        public String getTitle() {
            return title;
        }
    }

    /**
     * Различные способы подтверждения пакетной операции
     */
    public enum PackageOperationConfirmationMode {
        /**
         * Нет ограничений по выбору документов для пакетной операции
         */
        None,

        /**
         * Пользователь не может управлять процессом отбора меньшего чем весь пакет
         */
        ForcePartialPackageOperation,

        /**
         * Пользователь не может управлять процессом отбора и может работать только со всем пакетом
         */
        ForceEntirePacketOperation
    }


    /**
     * One document of an operation. Its identity is the id together with documentHash, as equals
     * defines.
     */
    public static class Document extends AbstractImporter implements Serializable {
        /**
         * Идентификатор документа.
         */
        protected String id;

        /**
         * Описательные доданные документов.
         */
        protected String documentInfo;

        /**
         * Хеш документа в формате hex.
         */
        protected String documentHash;

        /**
         * Краткое содержание документа в виде текста.
         */
        protected String snippet;

        /*
         * Хеш краткого содержание документа в виде текста.
         */
        protected String snippetHash;

        /**
         * Размер документа в байта.
         */
        protected long fileSize;

        /**
         * Просмотр документа, подготовленного для печати.
         */
        protected boolean printableViewAvailable;

        /**
         * Просмотр «сырых» данных документа.
         */
        protected boolean rawViewAvailable;

        /**
         * Просмотр краткого содержания.
         */
        protected boolean snippetViewAvailable;

        /**
         * Номер документа в списке.
         */
        protected int order;

        /**
         * Хеш документа с признаком предподписи в формате hex.
         */
        protected String documentPreSignedHash;

        /**
         * Только для пакетной операции
         * XML Encrypted Key Data
         */
        protected byte[] xmlEncryptedKey;

        /**
         * Только для пакетной операции
         * Идентификатор данных предподписи
         */
        protected String documentPreDataId;

        /**
         * Только для пакетной операции
         * DSK Server Public Key
         */
        protected String dskServerPublicKey;

        /**
         * Только для пакетной операции
         * UKM для согласования ключей
         */
        protected byte[] agreeKeyUkm;

        /**
         * Только для пакетной операции
         * Public Key For Agreement
         */
        protected byte[] agreeKeyPublicKey;

        /**
         * Только для пакетной операции
         * VKO Algorithm Identifier
         */
        protected int agreeKeyVkoAlgId;

        /**
         * Данные документа.
         */
        protected byte[] data;

        protected Document() {
        }

        /**
         * Возвращает идентификатор документа.
         */
        @Nullable
        public String getId() {
            return id;
        }

        /**
         * Возвращает строку с описанием документа заданную отправителем.
         */
        @Nullable
        public String getDocumentInfo() {
            return documentInfo;
        }

        /**
         * Возвращает хеш документа в hex формате.
         */
        @NonNull
        public String getDocumentHash() {
            return documentHash;
        }

        /**
         * Краткое содержание документа в виде текста в сыром формате.
         */
        @Nullable
        public String getSnippet() {
            return snippet;
        }

        /**
         * Возвращает хеш краткого содержания в hex формате.
         */
        @NonNull
        public String getSnippetHash() {
            return snippetHash;
        }

        /**
         * Размер документа.
         */
        public long getFileSize() {
            return fileSize;
        }

        /**
         * Флаг наличия документа, подготовленного для печати, которое можно показать пользователю.
         */
        public boolean isPrintableViewAvailable() {
            return printableViewAvailable;
        }

        /**
         * Флаг наличия исходного документа.
         */
        public boolean isRawViewAvailable() {
            return rawViewAvailable;
        }

        /**
         * Флаг наличия краткого содержания документа, которое можно показать пользователю для подтверждения.
         */
        public boolean isSnippetViewAvailable() {
            return snippetViewAvailable;
        }

        /**
         * Хеш документа с признаком предподписи в hex формате.
         */
        @Nullable
        public String getDocumentPreSignedHash() {
            return documentPreSignedHash;
        }

        /**
         * Данные документа.
         */
        @Nullable
        public byte[] getData() {
            return data;
        }

        /**
         * Номер документа в списке.
         */
        public int getOrder() {
            return order;
        }

        @NonNull
        @Override
        public String toString() {
            return "Document{" +
                    "id='" + id + '\'' +
                    ", documentInfo='" + documentInfo + '\'' +
                    ", documentHash='" + documentHash + '\'' +
                    ", snippet='" + snippet + '\'' +
                    ", snippetHash='" + snippetHash + '\'' +
                    ", fileSize=" + fileSize +
                    ", isPrintableViewAvailable=" + printableViewAvailable +
                    ", isRawViewAvailable=" + rawViewAvailable +
                    ", isSnippetViewAvailable=" + snippetViewAvailable +
                    ", order=" + order +
                    '}';
        }

        /**
         * Two documents are equal when id and documentHash match, whatever their other fields
         * hold. hashCode uses the same pair, so equal documents hash alike.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            Document document = (Document) o;
            return Objects.equals(id, document.id) &&
                    Objects.equals(documentHash, document.documentHash);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, documentHash);
        }

        @NonNull
        @Override
        protected Document importFromAPI(@NonNull String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                id = JsonUtils.getString(jsonObject, "id");
                documentInfo = JsonUtils.getString(jsonObject, "documentInfo");
                documentHash = jsonObject.getString("documentHash");
                snippet = JsonUtils.getString(jsonObject, "snippet");
                snippetHash = jsonObject.getString("snippetHash");
                fileSize = JsonUtils.getLong(jsonObject, "fileSize");
                printableViewAvailable = JsonUtils.getBoolean(jsonObject, "isPrintableViewAvailable");
                rawViewAvailable = JsonUtils.getBoolean(jsonObject, "isRawViewAvailable");
                snippetViewAvailable = JsonUtils.getBoolean(jsonObject, "isSnippetViewAvailable");
                documentPreSignedHash = JsonUtils.getString(jsonObject, "documentPreSignedHash");
                xmlEncryptedKey = BytesUtils.hexToBytes(JsonUtils.getString(jsonObject, "xmlEncryptedKey"));
                documentPreDataId = JsonUtils.getString(jsonObject, "documentPreDataId");
                dskServerPublicKey = JsonUtils.getString(jsonObject, "dskServerPublicKey");
                agreeKeyUkm = BytesUtils.hexToBytes(JsonUtils.getString(jsonObject, "agreeKeyUkm"));
                agreeKeyPublicKey = BytesUtils.hexToBytes(JsonUtils.getString(jsonObject, "agreeKeyPublicKey"));
                agreeKeyVkoAlgId = JsonUtils.getInt(jsonObject, "agreeKeyVkoAlgId");
                order = JsonUtils.getInt(jsonObject, "order");
                // Set last, so true means every read above completed.
                imported = true;
            } catch (Exception e) {
                Logger.error("Operation", "Failed to import Document", e);
                imported = false;
            }
            return this;
        }

        /**
         * build() copies the collected fields into a new Document without validating them.
         */
        @Deprecated
        public static final class Builder {
            String id;
            String documentInfo;
            String documentHash;
            String snippet;
            String snippetHash;
            long fileSize;
            boolean printableViewAvailable;
            boolean rawViewAvailable;
            boolean snippetViewAvailable;
            String documentPreSignedHash;
            byte[] xmlEncryptedKey;
            String documentPreDataId;
            byte[] data;

            public Builder id(String id) {
                this.id = id;
                return this;
            }

            public Builder documentHash(String documentHash) {
                this.documentHash = documentHash;
                return this;
            }

            public Builder documentInfo(String documentInfo) {
                this.documentInfo = documentInfo;
                return this;
            }

            public Builder snippet(String snippet) {
                this.snippet = snippet;
                return this;
            }

            public Builder snippetHash(String snippetHash) {
                this.snippetHash = snippetHash;
                return this;
            }

            public Builder printableViewAvailable(boolean printableViewAvailable) {
                this.printableViewAvailable = printableViewAvailable;
                return this;
            }

            public Builder rawViewAvailable(boolean rawViewAvailable) {
                this.rawViewAvailable = rawViewAvailable;
                return this;
            }

            public Builder snippetViewAvailable(boolean snippetViewAvailable) {
                this.snippetViewAvailable = snippetViewAvailable;
                return this;
            }

            public Builder fileSize(long fileSize) {
                this.fileSize = fileSize;
                return this;
            }

            public Builder data(byte[] data) {
                this.data = data;
                return this;
            }

            @NonNull
            public Document build() {
                Document document = new Document();
                document.id = this.id;
                document.documentInfo = this.documentInfo;
                document.documentHash = this.documentHash;
                document.snippet = this.snippet;
                document.snippetHash = this.snippetHash;
                document.fileSize = this.fileSize;
                document.printableViewAvailable = this.printableViewAvailable;
                document.rawViewAvailable = this.rawViewAvailable;
                document.snippetViewAvailable = this.snippetViewAvailable;
                document.documentPreSignedHash = this.documentPreSignedHash;
                document.xmlEncryptedKey = this.xmlEncryptedKey;
                document.documentPreDataId = this.documentPreDataId;
                document.data = this.data;
                return document;
            }
        }
    }

    // Methods
    @Deprecated
    @NonNull
    public static Builder builder() {
        return new Builder();
    }

    // Getters
    @NonNull
    public String getOperationId() {
        return operationId;
    }

    @Nullable
    public OperationDescription getDescription() {
        return description;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    @NonNull
    public HashMap<String, String> getParameters() {
        // The Builder can store null, so an empty map is created on first access. The stored map
        // itself is returned, so changes made by the caller change this operation.
        if (parameters == null) {
            parameters = new HashMap<>();
        }
        return parameters;
    }

    @NonNull
    public Document[] getDocuments() {
        // Never null but may be empty. The stored array itself is returned.
        if (documents == null) {
            documents = new Document[0];
        }
        return documents;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public boolean isFullDocRequired() {
        return fullDocRequired;
    }

    @Nullable
    public String getCertificateId() {
        return certificateId;
    }

    @Nullable
    public AutoSignState getAutoSignState() {
        return autoSignState;
    }

    @Nullable
    public AppSystemInfo getAppSystemInfo() {
        return appSystemInfo;
    }

    @Nullable
    public PackageOperationConfirmationMode getDocumentSelectionMode() {
        return documentSelectionMode;
    }

    /**
     * Fills this object from API JSON and always returns it, so callers must check imported. Only
     * an unparsable string or a missing "transactionId" reaches the outer catch. Each optional
     * section below has its own try block, so a failure there is logged and affects only that
     * field.
     */
    @NonNull
    @Override
    protected Operation importFromAPI(@NonNull String json) {
        try {
            JSONObject baseObject = new JSONObject(json);
            // The API names this field "transactionId". It is read with getString, which throws
            // when the key is absent, and so marks the whole operation not imported.
            operationId = baseObject.getString("transactionId");
            createdAt = JsonUtils.getLong(baseObject, "createdAt");
            expiresAt = JsonUtils.getLong(baseObject, "expiresAt");
            // Kept as sent. Documents dropped below do not change this count.
            documentCount = JsonUtils.getInt(baseObject, "documentCount");
            clientSide = JsonUtils.getBoolean(baseObject, "isClientSide");
            fullDocRequired = JsonUtils.getBoolean(baseObject, "isFullDocRequired");
            certificateId = JsonUtils.getString(baseObject, "certificateId");

            try {
                // Assigned only when present, so a value from an earlier import on this object
                // survives a payload without a description.
                if (baseObject.has("description") && !baseObject.isNull("description")) {
                    description = OperationDescription.parseFromJSON(baseObject.getJSONObject("description"));
                }
            } catch (Exception e) {
                Logger.warning("Operation", "Failed to parse operation description", e);
            }

            try {
                // Entries are added to the existing map, so importing twice into one object merges
                // keys, with later values winning. If reading one value throws, entries added
                // before it remain.
                if (baseObject.has("parameters") && !baseObject.isNull("parameters")) {
                    JSONObject parametersJSON = baseObject.getJSONObject("parameters");
                    Iterator<String> iter = parametersJSON.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        parameters.put(key, parametersJSON.getString(key));
                    }
                }
            } catch (Exception e) {
                Logger.warning("Operation", "Failed to parse operation parameters", e);
            }

            try {
                // A document whose own import fails is logged and left out; it does not fail the
                // operation.
                if (baseObject.has("documents") && !baseObject.isNull("documents")) {
                    JSONArray documentsJSON = baseObject.getJSONArray("documents");
                    List<Document> list = new ArrayList<>();
                    for (int i = 0; i < documentsJSON.length(); i++) {
                        // Each element is turned back into text because Document.importFromAPI
                        // takes raw JSON. An element that is not an object throws here and aborts
                        // the whole documents section, leaving documents as it was.
                        String documentString = documentsJSON.getJSONObject(i).toString();
                        Document document = new Document().importFromAPI(documentString);
                        if (document.imported) {
                            list.add(document);
                        } else {
                            Logger.info("Operation", "Failed to import document from " + documentString);
                        }
                    }
                    // Documents are sorted by their "order" field, so orders 3, 1, 2 come out as
                    // 1, 2, 3. List.sort is stable, so equal orders keep their arrival order.
                    list.sort(Comparator.comparingInt(a -> a.order));
                    documents = new Document[list.size()];
                    list.toArray(documents);
                }
            } catch (Exception e) {
                Logger.warning("Operation", "Failed to parse documents", e);
            }

            try {
                // Matched case-insensitively against the enum names, so "enabled" and "ENABLED"
                // both map to Enabled. An unknown string, a missing key or a read error all give
                // null.
                if (baseObject.has("autoSignState") && !baseObject.isNull("autoSignState")) {
                    String autoSignStateString = baseObject.getString("autoSignState");
                    if (autoSignStateString.equalsIgnoreCase(AutoSignState.Aware.name())) {
                        autoSignState = AutoSignState.Aware;
                    } else if (autoSignStateString.equalsIgnoreCase(AutoSignState.Enabled.name())) {
                        autoSignState = AutoSignState.Enabled;
                    } else if (autoSignStateString.equalsIgnoreCase(AutoSignState.Disabled.name())) {
                        autoSignState = AutoSignState.Disabled;
                    } else {
                        Logger.info("Operation", "Unknown autoSignState: " + autoSignStateString);
                        autoSignState = null;
                    }
                } else {
                    autoSignState = null;
                }
            } catch (JSONException e) {
                Logger.warning("Operation", "Failed to get autoSignState", e);
                autoSignState = null;
            }

            try {
                // A present but unreadable object gives null through parseFromJSON. An absent
                // object also gives null.
                if (baseObject.has("appSystemInfo") && !baseObject.isNull("appSystemInfo")) {
                    appSystemInfo = AppSystemInfo.parseFromJSON(baseObject.getJSONObject("appSystemInfo"));
                } else {
                    appSystemInfo = null;
                }
            } catch (JSONException e) {
                Logger.warning("Operation", "Failed to get appSystemInfo", e);
                appSystemInfo = null;
            }

            try {
                // valueOf needs the exact enum name, case included, unlike autoSignState. "none"
                // throws IllegalArgumentException, which is caught and gives null, as does a
                // missing key.
                if (baseObject.has("documentSelectionMode") && !baseObject.isNull("documentSelectionMode")) {
                    documentSelectionMode = PackageOperationConfirmationMode.valueOf(baseObject.getString("documentSelectionMode"));
                } else {
                    documentSelectionMode = null;
                }
            } catch (JSONException | IllegalArgumentException e) {
                Logger.warning("Operation", "Failed to get documentSelectionMode", e);
                documentSelectionMode = null;
            }

            // Set only after every step above has run without escaping to the outer catch.
            // Optional sections that failed and were logged still count as imported.
            imported = true;
        } catch (Exception e) {
            Logger.error("Operation", "Failed to import Operation", e);
            imported = false;
        }
        return this;
    }

    /**
     * Builds an Operation without any checks. Fields it does not cover, such as autoSignState,
     * appSystemInfo and documentSelectionMode, stay null.
     */
    @Deprecated
    public static final class Builder {
        String operationId;
        OperationDescription description;
        long expiresAt;
        long createdAt;
        int documentCount;
        Document[] documents;
        boolean isClientSide;
        boolean isFullDocRequired;
        String certificateId;
        HashMap<String, String> parameters;

        Builder() {
        }

        @NonNull
        public Builder operationId(@NonNull String operationId) {
            this.operationId = operationId;
            return this;
        }

        @NonNull
        public Builder description(@Nullable OperationDescription description) {
            this.description = description;
            return this;
        }

        @NonNull
        public Builder expiresAt(long expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        @NonNull
        public Builder createdAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        @NonNull
        public Builder documentCount(int documentCount) {
            this.documentCount = documentCount;
            return this;
        }

        @NonNull
        public Builder documents(@NonNull Document[] documents) {
            this.documents = documents;
            return this;
        }

        @NonNull
        public Builder isClientSide(boolean isClientSide) {
            this.isClientSide = isClientSide;
            return this;
        }

        @NonNull
        public Builder isFullDocRequired(boolean isFullDocRequired) {
            this.isFullDocRequired = isFullDocRequired;
            return this;
        }

        @NonNull
        public Builder certificateId(@Nullable String certificateId) {
            this.certificateId = certificateId;
            return this;
        }

        @NonNull
        public Builder parameters(@Nullable HashMap<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        @NonNull
        public Operation build() {
            Operation operation = new Operation();
            operation.operationId = this.operationId;
            operation.description = this.description;
            operation.expiresAt = this.expiresAt;
            operation.createdAt = this.createdAt;
            operation.documentCount = this.documentCount;
            operation.documents = this.documents;
            operation.clientSide = this.isClientSide;
            operation.fullDocRequired = this.isFullDocRequired;
            operation.certificateId = this.certificateId;
            // The given map and array are stored by reference, so later changes to them show in
            // the built operation.
            operation.parameters = this.parameters;

            return operation;
        }
    }
}

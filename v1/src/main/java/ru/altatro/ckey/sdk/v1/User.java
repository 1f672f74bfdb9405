/*
 * Holds one user's key record: its identifiers, validity period, flags, activation and device
 * status, key blobs and locally encrypted counters. The record is filled from a server JSON reply
 * by importFromAPI, refreshed by updateFromDevice, and moved to and from a storage JSONObject by
 * exportToStorage and importFromStorage, which use the same StorageManager.Fields keys. Signing,
 * HMAC, activation, key import/export and reset are passed on to the AuthProtocol held in
 * protocol, which receives this User as its first argument. Fields such as
 * encryptedWrongAttemptsCount and encryptedPasswordPolicy are encrypted with a key from deriveKey,
 * so userId and ckeyId must be set before those fields are written or read.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/** Данные пользователя и ключах */
public final class User extends AbstractImporter implements Serializable {
    /**
     * The protocol is fixed at construction. Only a ProtocolSdk instance turns
     * biometryEnabledByProtocol on here; for any other protocol it stays at the int default 0, and
     * isDenyStoreWithOSProtection then returns true.
     */
    User(AuthProtocol protocol) {
        this.protocol = protocol;
        if (protocol instanceof ProtocolSdk) {
            this.biometryEnabledByProtocol = 1;
        }
    }

    /**
     * Rebuilds a User from a stored record and returns null if any step throws. Keys read with
     * o.getString, getInt or getLong throw JSONException when absent, so a missing UUID, name, id,
     * dates, flags or activation state loses the whole record, not just one field.
     */
    static User importFromStorage(JSONObject o) {
        try {
            AuthKeyType authKeyType = null;
            // A missing or JSON-null key type leaves authKeyType null for AuthProtocol.create. A
            // number that fromValue does not know falls back to AuthKeyType.sdk.
            if (!o.isNull(StorageManager.Fields.AUTH_KEY_TYPE.key)) {
                authKeyType = AuthKeyType.fromValue(o.getInt(StorageManager.Fields.AUTH_KEY_TYPE.key))
                        .orElse(AuthKeyType.sdk);
            }

            AuthProtocol protocol = AuthProtocol.create(authKeyType, o.getString(StorageManager.Fields.UUID.key), false);

            // The constructor may have set biometryEnabledByProtocol to 1 for ProtocolSdk. The
            // stored value read later overwrites it, and that read defaults to 1 when the key is
            // absent.
            User ret = new User(protocol);

            Logger.debug(TAG, "Importing User from storage");

            ret.authKeyBlob = new KeyBlob(o, StorageManager.Fields.KEY_AUTH.key);
            ret.confirmKeyBlob = new KeyBlob(o, StorageManager.Fields.KEY_CONF.key);
            ret.authKeyFlags = o.getInt(StorageManager.Fields.AUTH_KEY_FLAGS.key);
            ret.confirmKeyFlags = o.getInt(StorageManager.Fields.CONFIRM_KEY_FLAGS.key);
            ret.name = o.getString(StorageManager.Fields.KEY_NAME.key);
            ret.recordId = o.getString(StorageManager.Fields.ID.key);
            ret.notAfter = o.getLong(StorageManager.Fields.NOT_AFTER.key);
            ret.notBefore = o.getLong(StorageManager.Fields.NOT_BEFORE.key);
            ret.ckeyId = o.getString(StorageManager.Fields.KID.key);
            ret.userId = o.getString(StorageManager.Fields.USER_ID.key);
            ret.serviceUrl = o.getString(StorageManager.Fields.SERVICE_URL.key);
            // The state is stored as an enum ordinal by exportToStorage, so reordering or
            // inserting ActivationState constants changes how existing records are read. An
            // out-of-range index throws, and the outer catch then returns null.
            ret.activationState = ActivationState.values()[o.getInt(StorageManager.Fields.ACTIVATION_STATE_ORDINAL.key)];
            // Status failure is caught on its own so that a record without a status still loads,
            // with status left null. exportToStorage writes a null status as JSON null;
            // JSONObject.put with null removes the key, so getString throws here and the record is
            // kept.
            try {
                ret.status = Device.DeviceStatus.valueOf(o.getString(StorageManager.Fields.STATUS.key));
            } catch (Exception e) {
                Logger.warning(TAG, "Failed to parse status, it must be acquired via updateStatus()", e);
            }
            ret.codeExpirationInterval = JsonUtils.getInt(o, StorageManager.Fields.CODE_EXPIRATION_INTERVAL.key);
            ret.fingerprintSet = JsonUtils.getInt(o, StorageManager.Fields.IS_FINGERPRINT_SET.key) == 1;
            ret.alias = JsonUtils.getString(o, StorageManager.Fields.KEY_ALIAS.key);
            ret.deviceToken = JsonUtils.getString(o, StorageManager.Fields.DEVICE_TOKEN.key);
            ret.mfmSecurityToken = JsonUtils.getString(o, StorageManager.Fields.MFM_SECURITY_TOKEN.key);
            ret.profile = JsonUtils.getString(o, StorageManager.Fields.PROFILE.key);
            ret.nonceRequired = JsonUtils.getBoolean(o, StorageManager.Fields.IS_NONCE_REQUIRED.key);
            ret.externalId = JsonUtils.getString(o, StorageManager.Fields.EXTERNAL_ID.key);
            ret.qrCode = JsonUtils.getString(o, StorageManager.Fields.QR_CODE.key);
            ret.userName = JsonUtils.getString(o, StorageManager.Fields.USER_NAME.key);
            ret.encryptedFingerprint = BytesUtils.hexToBytes(JsonUtils.getString(o, StorageManager.Fields.ENCRYPTED_FINGERPRINT.key));
            ret.rawFingerprintLength = JsonUtils.getInt(o, StorageManager.Fields.RAW_FINGERPRINT_LENGTH.key);
            ret.biometryEnabledByProtocol = JsonUtils.getIntOrDefault(o, StorageManager.Fields.IS_BIOMETRY_ENABLED_BY_PROTOCOL.key, 1);
            ret.wasRestored = JsonUtils.getBoolean(o, StorageManager.Fields.WAS_RESTORED.key);
            ret.encryptedPasswordPolicy = BytesUtils.hexToBytes(JsonUtils.getString(o, StorageManager.Fields.ENCRYPTED_PASSWORD_POLICY.key));
            ret.encryptedWrongAttemptsCount = BytesUtils.hexToBytes(JsonUtils.getString(o, StorageManager.Fields.ENCRYPTED_WRONG_ATTEMPTS_COUNT.key));
            ret.encryptedLastWrongAttemptTime = BytesUtils.hexToBytes(JsonUtils.getString(o, StorageManager.Fields.ENCRYPTED_LAST_WRONG_ATTEMPT_TIME.key));
            ret.encryptedLastPasswordChange = BytesUtils.hexToBytes(JsonUtils.getString(o, StorageManager.Fields.ENCRYPTED_LAST_PASSWORD_CHANGE.key));
            ret.encryptedPasswordAttemptsLeft = BytesUtils.hexToBytes(JsonUtils.getString(o, StorageManager.Fields.ENCRYPTED_PASSWORD_ATTEMPTS_LEFT.key));
            ret.encryptedLockoutTimeout = BytesUtils.hexToBytes(JsonUtils.getString(o, StorageManager.Fields.ENCRYPTED_LOCKOUT_TIMEOUT.key));
            ret.protectionVersion = JsonUtils.getInt(o, StorageManager.Fields.PROTECTION_VERSION.key);

            // Reaching this point means every required key parsed; the optional fields above may
            // still be null or zero.
            return ret;
        } catch (Exception e) {
            Logger.error(TAG, "Failed to import user from storage", e);
            return null;
        }
    }

    /**
     * Метод для генерации электронной подписи
     * @param body Тело запроса
     * @param callback Коллбек для получения данных
     * @return Текст электронной подписи
     */
    public String getAuth(@Nullable String body, @NonNull RequestMethod method, @Nullable byte[] imposedNonce, @Nullable AnyCallback callback) {
        // Builds the signed request text through the protocol. The second argument is always null
        // here, and imposedNonce is passed through unchanged.
        return protocol.buildRequest(this, null, body, method, imposedNonce, callback);
    }

    /**
     * Метод для генерации электронной подписи
     * @param body Тело запроса
     * @param callback Коллбек для получения данных
     * @return Текст электронной подписи
     */
    public String getAuth(@Nullable String body, @NonNull RequestMethod method, @Nullable AnyCallback callback) {
        // Same as the four-argument form with imposedNonce set to null, leaving nonce handling to
        // the protocol.
        return protocol.buildRequest(this, null, body, method, null, callback);
    }

    /**
     * Prepares local state before the protocol processes activation params. Alias is only filled
     * when absent, so an alias already received from the API is kept over limitedAlias.
     */
    int startActivation(Params p, String id, String limitedAlias) {
        this.fingerprintSet = p.fingerprint.enabled;
        this.externalId = id;
        if (this.alias == null) {
            this.alias = limitedAlias;
        }

        // Resets the wrong-attempt counter to an encrypted 0. deriveKey returns null until both
        // userId and ckeyId are set, so this call must come after importFromAPI has filled them.
        encryptedWrongAttemptsCount = CryptoUtils.encrypt(BytesUtils.intToBytes(0), deriveKey());
        // The int returned by the protocol is passed back to the caller unchanged as the
        // activation result code.
        return protocol.processParams(this, p);
    }

    /**
     * Метод для вычисления HMAC
     * @param data данные по которым вычисляется HMAC
     * @param result массив, в первый элемент которого записывается дополнительный результат вычисления
     * @return HMAC
     */
    public byte[] generateHMAC(AuthType authType, byte[] data, int[] result) {
        // The protocol picks the key handle for this user and authType. The handle is a long
        // passed to generateHmac, not key bytes.
        long hmacKey = protocol.getHmacKey(this, authType);
        int[] errorCode = new int[1];
        // generateHmac reports its status through a one-element array; that code is copied into
        // the caller's result[0], so result must have length of at least 1.
        byte[] hmac = protocol.generateHmac(hmacKey, data, errorCode);
        result[0] = errorCode[0];
        return hmac;
    }

    /**
     * Первичная активация ключа
     * @return Результат активации
     */
    public ru.altatro.ckey.sdk.v1.utils.Error firstActivate() {
        // Runs the protocol's first activation step for this user and returns its Error unchanged.
        return protocol.activate(this);
    }

    /**
     * Метод для установки ключа конфиденциальности.
     * @param hwDecryptedKConf Ключ конфиденциальности
     */
    public void importEncryptedKConf(byte[] hwDecryptedKConf, String password, UserCallback callback) {
        // Passes the decrypted confidentiality key and password to the protocol. The outcome
        // reaches the caller through callback, not through a return value.
        protocol.importEncryptedKConf(this, hwDecryptedKConf, password, callback);
    }

    /**
     * Извлечение ключей для проведения операций вне рамок SDK
     * @param storePassword Пароль
     * @param isPasswordUpdate Запрос идет при смене пароля
     */
    public void exportKeys(String storePassword, boolean isPasswordUpdate, UserCallback callback) {
        // isPasswordUpdate tells the protocol the export is part of a password change; the result
        // is delivered through callback.
        protocol.exportKeys(this, storePassword, isPasswordUpdate, callback);
    }

    /**
     * Recomputes the stored checksums of both key blobs. Both authKeyBlob and confirmKeyBlob must
     * be non-null, or this throws NullPointerException.
     */
    public void saveChecksum() {
        authKeyBlob.updateChecksum();
        confirmKeyBlob.updateChecksum();
    }

    /**
     * Альяс ключа
     * @return Удобочитаемое имя ключа
     */
    @Nullable
    public String getAlias() {
        return alias;
    }

    /**
     * @return Флаги авторизационного ключа
     */
    public int getAuthKeyFlags() {
        return authKeyFlags;
    }

    /**
     * Интервал существования активационного кода
     * @return Время жизни активационного кода в секундах
     */
    public int getCodeExpirationInterval() {
        return codeExpirationInterval;
    }

    /**
     * @return Флаги ключа конфиденциальности
     */
    public int getConfirmKeyFlags() {
        return confirmKeyFlags;
    }

    /**
     * Идентификатор пользователя
     * @return ИД пользователя
     */
    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * Внешний идентификатор пользователя
     * @return Внешний ИД
     */
    @Nullable
    public String getExternalId() {
        return this.externalId;
    }


    /**
     * ИД ключа из ЦКИС
     * @return ИД ключа
     */
    @NonNull
    public String getCKeyID() {
        return this.ckeyId;
    }

    /**
     * @return Имя ключа
     */
    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Конец срока действия
     * @return Конец срока действия
     */
    public long getNotAfter() {
        return this.notAfter;
    }

    /**
     * Начало срока действия
     * @return Начало срока действия
     */
    public long getNotBefore() {
        return notBefore;
    }

    /**
     * Профиль, под которым вошел пользователь
     * @return Профиль
     */
    @Nullable
    public String getProfile() {
        return profile;
    }

    /**
     * Токен пуш-уведомлений, зарегистрированный для данного ключа
     * @return Токен пуш-уведомлений
     */
    @Nullable
    public String getRegisteredPushToken() {
        return deviceToken;
    }

    /**
     * URL проекта, где авторизовался пользователь
     * @return URL
     */
    @NonNull
    public String getServiceUrl() {
        return serviceUrl;
    }

    /**
     * Последний статус устройтва (ключа) пользователя из ЦКИС
     * @return Статус
     */
    @NonNull
    public Device.DeviceStatus getStatus() {
        return status;
    }

    /**
     * Имя пользователя
     * @return Имя пользователя
     */
    @Nullable
    public String getUserName() {
        return userName;
    }

    /**
     * Возвращает статус, указывающий, требуется ли QR-верификация
     * @return Требуется ли QR-верификация
     */
    public boolean qRVerificationRequired() {
        // True only when status is NotVerified and a nonce is required. This and
        // verificationRequired never both return true, and both return false for any other status,
        // including null.
        return status == Device.DeviceStatus.NotVerified && nonceRequired;
    }

    /**
     * Возвращает статус, указывающий, требуется ли мобильная верификация
     * @return Требуется ли мобильная верификация
     */
    public boolean verificationRequired() {
        // Example: status NotVerified with nonceRequired false gives true here and false from
        // qRVerificationRequired.
        return status == Device.DeviceStatus.NotVerified && !nonceRequired;
    }

    /**
     * Возвращает статус, указывающий, готов ли ключ к подписи
     * @return готов / не готов
     */
    public boolean isReadyToSign() {
        // Readiness is decided by the protocol, so its checks depend on the protocol type chosen
        // when the User was built.
        return protocol.isReadyToSign(this);
    }

    /**
     * Требуется ли проверка отпечатка для доступа к ключу
     * @return да / нет
     */
    public boolean isWithFingerPrint() {
        // Tests bit 0 of confirmKeyFlags; for example, flags 0x81 give true and 0x80 gives false.
        return (confirmKeyFlags & 1) != 0;
    }

    public boolean isWeakness() {
        // Tests bit 9 (value 512) of confirmKeyFlags; for example, flags 0x201 give true and 0x001
        // give false.
        return (confirmKeyFlags & 512) != 0;
    }

    /**
     * Decrypts encryptedPasswordPolicy with the same derived key used in startActivation and reads
     * the bytes back as an int.
     */
    int readPasswordPolicy() {
        return BytesUtils.bytesToInt(CryptoUtils.decrypt(encryptedPasswordPolicy, deriveKey()));
    }

    /**
     * Означает, что пользователю запрещено сохранять PIN-код с использованием штатных средств ОС
     *
     * @return Состояние параметра
     */
    public boolean isDenyStoreWithOSProtection() {
        // True if the protocol does not enable biometry (value 0) or bit 7 (value 128) of
        // confirmKeyFlags is set. For example, biometryEnabledByProtocol 1 with flags 0x80 gives
        // true, and with flags 0x01 gives false.
        return biometryEnabledByProtocol == 0 || (confirmKeyFlags & 128) != 0;
    }

    /**
     * Определяет, активировано ли устройство
     * @return Возвращает true, если устройство активировано
     */
    public boolean isActivated() {
        // Only ACTIVATED counts. INIT and NOT_ACTIVATED both return false.
        return activationState == ActivationState.ACTIVATED;
    }

    /**
     * @return Тип ключа авторизации
     */
    public AuthKeyType getAuthKeyType() {
        return protocol.getAuthKeyType();
    }

    /**
     * Сброс состояния ключа
     * @return Результат сброса
     */
    public int reset() {
        return protocol.reset(this);
    }

    /** Возвращает результат валидации ключей. Набор проверок зависит от выбранного протокола */
    ru.altatro.ckey.sdk.v1.utils.Error validateKeys() {
        // Validation is the protocol's decryption of the encrypted blobs, so a failed decryption
        // shows up as the returned Error.
        return protocol.decryptEncryptedBlobs(this);
    }

    void activateByCode(String code, UserCallback callback) {
        // Passes the activation code to the protocol; completion is reported through callback.
        protocol.activateUser(this, code, callback);
    }

    /**
     * Writes the same keys that importFromStorage reads, so adding a persisted field needs a
     * matching change in both methods. Any exception is logged and null is returned instead of a
     * partial object.
     */
    JSONObject exportToStorage() {
        try {
            JSONObject o = new JSONObject();
            o.put(StorageManager.Fields.AUTH_KEY_TYPE.key, protocol.getAuthKeyType().getValue());
            o.put(StorageManager.Fields.KEY_AUTH.key, authKeyBlob.toJson());
            o.put(StorageManager.Fields.KEY_CONF.key, confirmKeyBlob.toJson());
            o.put(StorageManager.Fields.AUTH_KEY_FLAGS.key, authKeyFlags);
            o.put(StorageManager.Fields.CONFIRM_KEY_FLAGS.key, confirmKeyFlags);
            o.put(StorageManager.Fields.ID.key, recordId);
            o.put(StorageManager.Fields.KEY_NAME.key, name);
            // The protocol's UUID is stored so that importFromStorage can rebuild the same
            // protocol through AuthProtocol.create.
            o.put(StorageManager.Fields.UUID.key, protocol.getUuid());
            o.put(StorageManager.Fields.NOT_AFTER.key, notAfter);
            o.put(StorageManager.Fields.NOT_BEFORE.key, notBefore);
            o.put(StorageManager.Fields.KID.key, ckeyId);
            o.put(StorageManager.Fields.USER_ID.key, userId);
            o.put(StorageManager.Fields.SERVICE_URL.key, serviceUrl);
            // The ordinal, not the name, is stored; this ties stored records to the current order
            // of ActivationState.
            o.put(StorageManager.Fields.ACTIVATION_STATE_ORDINAL.key, activationState.ordinal());
            // A null status becomes JSON null, which removes the key; importFromStorage then logs
            // a warning and leaves status null.
            o.put(StorageManager.Fields.STATUS.key, status == null ? null : status.name());
            o.put(StorageManager.Fields.CODE_EXPIRATION_INTERVAL.key, codeExpirationInterval);
            o.put(StorageManager.Fields.IS_FINGERPRINT_SET.key, fingerprintSet ? 1 : 0);
            o.put(StorageManager.Fields.KEY_ALIAS.key, alias);
            o.put(StorageManager.Fields.DEVICE_TOKEN.key, deviceToken);
            o.put(StorageManager.Fields.MFM_SECURITY_TOKEN.key, mfmSecurityToken);
            o.put(StorageManager.Fields.PROFILE.key, profile);
            o.put(StorageManager.Fields.IS_NONCE_REQUIRED.key, nonceRequired);
            o.put(StorageManager.Fields.EXTERNAL_ID.key, externalId);
            o.put(StorageManager.Fields.QR_CODE.key, qrCode);
            o.put(StorageManager.Fields.USER_NAME.key, userName);
            // The fingerprint is written only when present; when it is absent, importFromStorage
            // reads nothing for this key.
            if (encryptedFingerprint != null) {
                o.put(StorageManager.Fields.ENCRYPTED_FINGERPRINT.key, BytesUtils.toHexString(encryptedFingerprint));
            }
            o.put(StorageManager.Fields.IS_BIOMETRY_ENABLED_BY_PROTOCOL.key, biometryEnabledByProtocol);
            o.put(StorageManager.Fields.WAS_RESTORED.key, wasRestored);
            // The encrypted byte arrays are stored as hex strings, and importFromStorage decodes
            // them with hexToBytes.
            o.put(StorageManager.Fields.ENCRYPTED_PASSWORD_POLICY.key, BytesUtils.toHexString(encryptedPasswordPolicy));
            o.put(StorageManager.Fields.ENCRYPTED_WRONG_ATTEMPTS_COUNT.key, BytesUtils.toHexString(encryptedWrongAttemptsCount));
            o.put(StorageManager.Fields.ENCRYPTED_LAST_WRONG_ATTEMPT_TIME.key, BytesUtils.toHexString(encryptedLastWrongAttemptTime));
            o.put(StorageManager.Fields.ENCRYPTED_LAST_PASSWORD_CHANGE.key, BytesUtils.toHexString(encryptedLastPasswordChange));
            o.put(StorageManager.Fields.ENCRYPTED_PASSWORD_ATTEMPTS_LEFT.key, BytesUtils.toHexString(encryptedPasswordAttemptsLeft));
            o.put(StorageManager.Fields.ENCRYPTED_LOCKOUT_TIMEOUT.key, BytesUtils.toHexString(encryptedLockoutTimeout));
            o.put(StorageManager.Fields.PROTECTION_VERSION.key, protectionVersion);

            Logger.debug(TAG, "User has been exported");
            return o;
        } catch (Exception e) {
            Logger.error(TAG, "Cannot export user", e);
            return null;
        }
    }

    /**
     * Pairs a public key with the error code from the operation that produced it.
     */
    protected static class PublicKeyInfo {
        byte[] publicKey;
        int errorCode;
    }

    /**
     * INIT is the default for a new User. importFromAPI sets NOT_ACTIVATED when the server reports
     * that activation is required, and isActivated is true only for ACTIVATED.
     */
    protected enum ActivationState {
        INIT,
        NOT_ACTIVATED,
        ACTIVATED
    }

    /**
     * Identifies a key by id and type. Only keyId and keyType are set by the constructor; counter,
     * flags and createdAt start at zero.
     */
    static class StoredKey implements Serializable {
        final String keyId;
        final AuthKeyType keyType;
        int counter;
        int flags;
        long createdAt;

        StoredKey(String keyId, AuthKeyType keyType) {
            this.keyId = keyId;
            this.keyType = keyType;
        }
    }

    String userId;
    KeyBlob authKeyBlob;
    KeyBlob confirmKeyBlob;
    int authKeyFlags;
    int confirmKeyFlags;
    String name;
    String serviceUrl;
    String ckeyId;
    String userName;
    String seed;
    String publicKey;
    String recordId;
    /**
     * Stored by ordinal in exportToStorage, so its position in the enum matters.
     */
    ActivationState activationState = ActivationState.INIT;
    Device.DeviceStatus status;
    long notAfter;
    long notBefore;
    AuthProtocol protocol;
    String alias;
    String encryptedBlobs;
    String externalId;
    /**
     * Lifetime of an activation code in seconds; 180 is used until a stored or copied value
     * replaces it.
     */
    int codeExpirationInterval = 180;
    boolean nonceRequired;
    boolean fingerprintSet;
    String mfmSecurityToken;
    String qrCode;
    String profile;
    byte[] encryptedFingerprint;
    String deviceToken;
    /**
     * Cache for deriveKey. It is never stored or copied, so each User instance recomputes it on
     * first use.
     */
    private byte[] derivedKey;
    int rawFingerprintLength;
    int biometryEnabledByProtocol;
    boolean wasRestored;
    byte[] encryptedPasswordPolicy;
    byte[] encryptedWrongAttemptsCount;
    byte[] encryptedLastWrongAttemptTime;
    byte[] encryptedLastPasswordChange;
    byte[] encryptedPasswordAttemptsLeft;
    byte[] encryptedLockoutTimeout;
    /**
     * Starts at 1 for new users; stored records overwrite it in importFromStorage.
     */
    int protectionVersion = 1;

    private static final String TAG = "User";

    /** Ключ для локальных зашифрованных полей: первая половина хеша идентификатора ключа */
    byte[] deriveKey() {
        // Computed once and then cached. Returns null without caching while userId or ckeyId is
        // missing, so a later call retries after they are set.
        if (derivedKey == null) {
            if (userId == null || ckeyId == null) {
                return null;
            }

            // Only ckeyId feeds the hash; userId is just checked for presence. If sha256 returns
            // null, derivedKey stays null and null is returned.
            byte[] passHash = CryptoHelper.sha256(ckeyId.getBytes(StandardCharsets.UTF_8));
            if (passHash != null) {
                // Keeps the first half of the hash; for a 32-byte digest that gives a 16-byte key.
                derivedKey = new byte[passHash.length / 2];
                System.arraycopy(passHash, 0, derivedKey, 0, passHash.length / 2);
            }
        }

        return derivedKey;
    }

    /**
     * Copies field references, not contents: the KeyBlob objects and encrypted arrays become
     * shared with source. recordId, qrCode, encryptedFingerprint, wasRestored,
     * rawFingerprintLength and the cached derivedKey are not copied, so this object keeps its own
     * values for them.
     */
    void copyFrom(User source) {
        this.protocol = source.protocol;

        this.authKeyBlob = source.authKeyBlob;
        this.confirmKeyBlob = source.confirmKeyBlob;
        this.authKeyFlags = source.authKeyFlags;
        this.confirmKeyFlags = source.confirmKeyFlags;
        this.name = source.name;
        this.notAfter = source.notAfter;
        this.notBefore = source.notBefore;
        this.ckeyId = source.ckeyId;
        this.userId = source.userId;
        this.serviceUrl = source.serviceUrl;
        this.activationState = source.activationState;
        this.fingerprintSet = source.fingerprintSet;
        this.externalId = source.externalId;
        this.userName = source.userName;
        this.codeExpirationInterval = source.codeExpirationInterval;
        this.encryptedBlobs = source.encryptedBlobs;
        this.alias = source.alias;
        this.seed = source.seed;
        this.publicKey = source.publicKey;
        this.profile = source.profile;
        this.nonceRequired = source.nonceRequired;
        this.status = source.status;
        this.deviceToken = source.deviceToken;
        this.mfmSecurityToken = source.mfmSecurityToken;
        this.encryptedPasswordPolicy = source.encryptedPasswordPolicy;
        this.encryptedWrongAttemptsCount = source.encryptedWrongAttemptsCount;
        this.encryptedLastWrongAttemptTime = source.encryptedLastWrongAttemptTime;
        this.encryptedLastPasswordChange = source.encryptedLastPasswordChange;
        this.encryptedPasswordAttemptsLeft = source.encryptedPasswordAttemptsLeft;
        this.encryptedLockoutTimeout = source.encryptedLockoutTimeout;
        this.protectionVersion = source.protectionVersion;
        this.biometryEnabledByProtocol = source.biometryEnabledByProtocol;
    }

    boolean updateFromDevice(Device d) {
        // These fields are assigned before the SDK check, so the object is updated in memory even
        // when the method later returns false.
        this.profile = d.profile;
        this.nonceRequired = d.nonceRequired;
        this.userId = d.userId;
        this.userName = d.userName;
        this.status = d.status;
        this.qrCode = d.qrCode;

        // Without an initialized CKey there is no storage manager to write through, so false is
        // returned.
        if (CKey.getInstance() == null) {
            Logger.error(TAG, "Sdk not initialized");
            return false;
        }

        // A null alias from the device does not erase the local one.
        if (d.alias != null) {
            this.alias = d.alias;
        }

        // Only a user that already has a storage record id is written back; a user not yet stored
        // gets true without any write.
        if (recordId != null) {
            return CKey.getInstance().core.storageManager.updateUser(this);
        }

        return true;
    }

    @Override
    protected @NonNull User importFromAPI(String resp) {
        JSONObject o;
        try {
            o = new JSONObject(resp);

            // uid and kid are read with getString and throw when absent, so they are required;
            // every other field goes through JsonUtils.
            this.userId = o.getString("uid");
            this.ckeyId = o.getString("kid");
            this.seed = JsonUtils.getString(o, "seed");
            this.alias = JsonUtils.getString(o, "alias");
            this.notAfter = JsonUtils.getLong(o, "notAfter");
            this.notBefore = JsonUtils.getLong(o, "notBefore");
            this.publicKey = JsonUtils.getString(o, "publicKey");
            this.userName = JsonUtils.getString(o, "userName");
            this.serviceUrl = JsonUtils.getString(o, "serviceUrl");
            // Example: activationRequired true gives NOT_ACTIVATED; false or missing gives INIT.
            this.activationState = JsonUtils.getBoolean(o, "activationRequired") ? ActivationState.NOT_ACTIVATED : ActivationState.INIT;
            this.qrCode = JsonUtils.getString(o, "qrCode");

            // An unknown status name is logged and skipped, leaving the previous status in place
            // instead of failing the import.
            String statusStr = JsonUtils.getString(o, "state");
            if (statusStr != null) {
                try {
                    this.status = Device.DeviceStatus.valueOf(statusStr);
                } catch (Exception e) {
                    Logger.warning(TAG, "Failed to parse device status", e);
                }
            }

            // Each key blob arrives Base64-encoded and is replaced only when present in the reply.
            String auth = JsonUtils.getString(o, "authKeyBlob");
            if (auth != null) {
                authKeyBlob = new KeyBlob(BytesUtils.decodeBase64(auth));
            }

            String conf = JsonUtils.getString(o, "confirmKeyBlob");
            if (conf != null) {
                confirmKeyBlob = new KeyBlob(BytesUtils.decodeBase64(conf));
            }

            this.encryptedBlobs = JsonUtils.getString(o, "encryptedBlobs");
        } catch (Exception e) {
            Logger.error(TAG, "Failed to import user from API", e);
            imported = false;
            return this;
        }

        // Set only after every step above finished without an exception.
        imported = true;
        return this;
    }

    @Override
    public @NonNull String toString() {
        // Includes only userId, ckeyId and name; key blobs, tokens and encrypted fields are not
        // part of the text.
        return "User{" + "UserId='" + userId + '\'' + ", myKeyID='" + ckeyId + '\'' + ", name='" + name + '\'' + '}';
    }
}

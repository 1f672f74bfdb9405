/*
 * Defines the common base for authentication-key protocols, whose subclasses supply request
 * building, HMAC generation, key import and export, activation and reset. The static create
 * factory returns a ProtocolCryptoKey only for the cryptokey type and a ProtocolSdk for null or
 * any other type. It then assigns the uuid through the overridable updateUuid. The base class also
 * supplies a shared hash used as a handle-registry key, a no-op transport-key step that reports
 * success, and an overload adapting RequestMethod to HttpMethod.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Протокол работы с ключами пользователя: общая часть протоколов SDK и CryptoKey.
 */
abstract class AuthProtocol extends CallbackInvoker implements Serializable {
    User.StoredKey keyInit;
    protected int protocolState;
    private String uuid;

    /**
     * Создаёт протокол нужного типа.
     *
     * @param type  Тип ключа авторизации (null означает протокол SDK).
     * @param uuid  Идентификатор протокола.
     * @param isNew true для нового ключа (протокол настройки), false для сохранённого.
     * @return Протокол.
     */
    static AuthProtocol create(@Nullable AuthKeyType type, @NonNull String uuid, boolean isNew) {
        // isNew only matters in the cryptokey branch, where true picks the key-setup protocol
        // constant and false the key-usage one; ProtocolSdk ignores it.
        AuthProtocol protocol = type == AuthKeyType.cryptokey ? new ProtocolCryptoKey(isNew ? NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_AUTH_KEY_SETUP : NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_KEY_USAGE) : new ProtocolSdk();
        // Uses updateUuid rather than setUuid so a subclass override runs, and it runs after the
        // constructor has finished, so the override sees initialized subclass fields.
        protocol.updateUuid(uuid);
        return protocol;
    }

    String getUuid() {
        return uuid;
    }

    protected void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Subclass hook; the base version only stores the value.
     */
    protected void updateUuid(@NonNull String uuid) {
        setUuid(uuid);
    }

    /**
     * Ключ реестра хендлов для значения и типа.
     */
    long computeHash(@NonNull String value, byte type) {
        // Hashes the UTF-8 bytes of value followed by one type byte. For example, value "ab" with
        // type 2 hashes the three bytes 0x61 0x62 0x02, so the same string under different types
        // gives different inputs.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, data, 0, bytes.length);
        data[bytes.length] = type;
        // getLong reads the first 8 bytes of the digest in ByteBuffer's default big-endian order,
        // so the digest must be at least 8 bytes long; only 64 bits are kept.
        return ByteBuffer.wrap(CryptoHelper.sha256(data)).getLong();
    }

    /**
     * Готовит транспортный ключ.
     *
     * @return 0 при успехе, иначе код ошибки.
     */
    protected int initTransportKey() {
        // Default for protocols without a transport key: nothing is prepared and 0 means success.
        return 0;
    }

    abstract User.PublicKeyInfo getPublicKeyInfo();

    public abstract AuthKeyType getAuthKeyType();

    public abstract String buildRequest(@Nullable User user, User.StoredKey keyInit, String body, HttpMethod method, byte[] nonce, AnyCallback callback);

    public String buildRequest(@Nullable User user, User.StoredKey keyInit, String body, RequestMethod method, byte[] nonce, AnyCallback callback) {
        // The cast throws ClassCastException unless the RequestMethod passed is also an
        // HttpMethod.
        return buildRequest(user, keyInit, body, (HttpMethod) method, nonce, callback);
    }

    String buildRequestDefault(@Nullable User user, User.StoredKey keyInit, String body, HttpMethod method, AnyCallback callback) {
        // Always forwards a null nonce; what a null nonce means is left to the subclass's
        // buildRequest.
        return buildRequest(user, keyInit, body, method, null, callback);
    }

    public abstract byte[] generateHmac(long typeResponse, byte[] data, int[] errorCode);

    public abstract Error decryptEncryptedBlobs(@NonNull User user);

    public abstract int processParams(@NonNull User user, Params params);

    public abstract long getHmacKey(@NonNull User user, @NonNull AuthType type);

    public abstract Error importEncryptedKInit(byte[] signedKey, @NonNull String password, @NonNull String kid);

    public abstract int reset(@NonNull User user);

    public abstract boolean isReadyToSign(@NonNull User user);

    public abstract void exportKeys(@NonNull User user, @NonNull String password, boolean isPasswordUpdate, @NonNull UserCallback callback);

    protected abstract boolean meetsPasswordPolicy(@NonNull String password, int policy);

    /**
     * Разблокирует ключ конфиденциальности паролем.
     */
    public abstract void importEncryptedKConf(@NonNull User user, @NonNull byte[] encryptedKey, @NonNull String password, @NonNull UserCallback callback);

    /**
     * Активирует ключ кодом активации.
     */
    public abstract void activateUser(@NonNull User user, @NonNull String activationCode, @NonNull UserCallback callback);

    /**
     * Первичная активация без кода.
     */
    public abstract Error activate(@NonNull User user);
}

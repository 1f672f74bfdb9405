/*
 * Implements the cryptokey AuthProtocol by driving a native library through NativeLibraryWrapper.
 * Each operation creates or looks up a native context, sets parameters on it, calls
 * CryptoKeyPerform and reads results with CryptoKeyGetParam, checking the status after every call,
 * where 0 means success. The handle field is a key into HandleRegistry, which maps it to a
 * SessionHandle wrapping the native pointer. Most methods fetch that pointer with
 * getPointerOrZero(handle), so handle must first be set by updateUuid, getOrCreateHandle or
 * reinitAfterPasswordChange. Key setup and key usage run a two-step SSK exchange: the native
 * clientA value goes to NetworkManager.startSskFirstStep, and the server's serverB is fed back to
 * yield the key blobs stored on the User.
 */
package ru.altatro.ckey.sdk.v1;

import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.ErrorsHandler;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

@SuppressWarnings("SpellCheckingInspection")
final class ProtocolCryptoKey extends AuthProtocol {
    /**
     * This is a registry key derived from the UUID, not a native pointer. A value of 0 means no
     * context is registered.
     */
    long handle;
    /**
     * Holds the native protocol type of the current context. It is set to -1 whenever the context
     * is released through this class.
     */
    int protocolType;

    /**
     * Конструктор.
     *
     * @param type Тип протокола.
     */
    protected ProtocolCryptoKey(int type) {
        this.protocolType = type;
    }

    /**
     * Установка идентификатора ключа.
     *
     * @param handle Хендл.
     * @param kid    Идентификатор ключа.
     * @return Возвращаемое значение.
     */
    private int setKid(long handle, @NonNull String kid) {
        Logger.debug("CryptoKeyProtocol", "Setting param for kid = ".concat(kid));
        // The kid is passed as UTF-8 bytes, with its length given explicitly. The native status is
        // returned unchanged.
        return NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_KID, kid.getBytes(StandardCharsets.UTF_8), kid.getBytes(StandardCharsets.UTF_8).length);
    }

    private boolean isSskFinalized() {
        // If the registry has no entry for handle, the native query below is made with a pointer
        // of 0.
        long nativeData = 0;
        SessionHandle sessionHandle = (SessionHandle) HandleRegistry.getHandle(handle);
        if (sessionHandle != null) {
            // The session clock comes from CKey's core when an instance exists, otherwise from the
            // system clock. An expired session counts as not finalized, and no native call is
            // made.
            long currentTime = CKey.getInstance() == null ?
                    System.currentTimeMillis() : CKey.getInstance().core.getCurrentTime();
            if (!sessionHandle.isSessionValid(currentTime)) {
                Logger.debug("CryptoKeyProtocol", "Session expired");
                return false;
            }

            nativeData = sessionHandle.getPointer();
        }

        int[] result = new int[1];
        byte[] resultBytes = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_IS_SSK_FINALIZED, result);
        // A non-zero native status means the SSK state is treated as not finalized.
        if (result[0] != 0) {
            return false;
        }

        // The SSK is finalized only when the returned bytes decode to the integer 1.
        boolean isFinalized = (BytesUtils.bytesToInt(resultBytes) == 1);
        Log.w("CryptoKeyProtocol", isFinalized ? "Ssk finalized" : "Ssk not finalized");
        return isFinalized;
    }

    @Override
    protected void updateUuid(@NonNull String uuid) {
        super.updateUuid(uuid);

        // The handle is derived from the UUID by computeHash with the argument 6.
        // getOrCreateHandle and reinitAfterPasswordChange use the same derivation, so all three
        // address the same registry entry for a given UUID.
        long hashed = computeHash(uuid, (byte) 6);
        handle = hashed;

        long nativeData = HandleRegistry.getPointerOrZero(hashed);
        if (nativeData == 0) {
            // A key-usage context is not created here, because it needs the decrypted kAuth.
            // getOrCreateHandle and importEncryptedKConf create it instead.
            if (protocolType == NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_KEY_USAGE) {
                return;
            }

            long[] structPointer = new long[1];
            // A failure is recorded in protocolState. handle stays set, but nothing is registered
            // under it.
            protocolState = NativeLibraryWrapper.CryptoKeyInitContext(structPointer, protocolType);
            if (protocolState != 0) {
                return;
            }

            // Logging is switched on by passing the integer 1. If that fails, the new context is
            // released so it is not left unowned.
            protocolState = NativeLibraryWrapper.CryptoKeySetParam(structPointer[0], NativeLibraryWrapper.CRYPTOKEY_LOGGING, BytesUtils.intToBytes(1), BytesUtils.intToBytes(1).length);
            if (protocolState != 0) {
                NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
                return;
            }

            SessionHandle sessionHandle = new SessionHandle(structPointer[0]);
            HandleRegistry.addHandle(handle, sessionHandle);

            Logger.debug("CryptoKeyProtocol", "Protocol uuid = " + uuid + ", " +
                    "handleContext: 0x" + BytesUtils.longToHex(handle) + ", not exist cryprocontext, " +
                    "created new: 0x" + BytesUtils.longToHex(structPointer[0]));

        } else {
            Logger.debug("CryptoKeyProtocol", "Protocol uuid = " + uuid + ", " +
                    "handleContext: 0x" + BytesUtils.longToHex(handle) + ", cryprocontext exist: 0x" +
                    BytesUtils.longToHex(nativeData));
        }
    }

    @Override
    protected int initTransportKey() {
        long nativeData = HandleRegistry.getPointerOrZero(handle);
        // A failed perform releases the context, removes the registry entry, clears handle and
        // protocolType, and returns 37. Any later call then sees a pointer of 0.
        int result = NativeLibraryWrapper.CryptoKeyPerform(nativeData);
        if (result != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(nativeData);
            HandleRegistry.removeHandle(handle);
            handle = 0;
            protocolType = -1;
            return 37;
        }

        return 0;
    }

    @Override
    User.PublicKeyInfo getPublicKeyInfo() {
        Logger.debug("CryptoKeyProtocol", " --- getPublicKeyInfo");
        long nativeData = HandleRegistry.getPointerOrZero(handle);
        User.PublicKeyInfo pki = new User.PublicKeyInfo();
        int[] result = new int[1];
        // The client transport key is read from the context. A null key also tears down the
        // context, and the native status is always copied into pki.errorCode for the caller to
        // check.
        pki.publicKey = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_CLIENT_TRANSPORT_KEY, result);

        if (pki.publicKey == null) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(nativeData);
            HandleRegistry.removeHandle(handle);
            handle = 0;
            protocolType = -1;
            Logger.error("CryptoKeyProtocol", "Error in getPublicKeyInfo, result is " + result[0]);
        }
        pki.errorCode = result[0];
        return pki;
    }

    @NonNull
    @Override
    public AuthKeyType getAuthKeyType() {
        return AuthKeyType.cryptokey;
    }

    /**
     * Получение типа HMAC для метода запроса.
     *
     * @param httpMethod Метод запроса.
     * @return Возвращаемое значение.
     */
    public int getResponseType(@NonNull HttpMethod httpMethod) {
        // The auth type selects which native HMAC output parameter to read. Any auth type other
        // than the three listed gives 0.
        int typeResponse = 0;
        if (httpMethod.authType == AuthType.KEY_AUTH) {
            typeResponse = NativeLibraryWrapper.CRYPTOKEY_KAUTH_RESPONSE;
            Logger.warning("CryptoKeyProtocol", "Type response is kAuth");
        } else if (httpMethod.authType == AuthType.KEY_CONF) {
            typeResponse = NativeLibraryWrapper.CRYPTOKEY_KCONF_RESPONSE;
            Logger.warning("CryptoKeyProtocol", "Type response is kConf");
        } else if (httpMethod.authType == AuthType.KEY_INIT) {
            typeResponse = NativeLibraryWrapper.CRYPTOKEY_QR_INIT_RESPONSE;
            Logger.warning("CryptoKeyProtocol", "Type response is qrInit");
        }
        return typeResponse;
    }

    @Override
    @SuppressWarnings("unused")
    public String buildRequest(@Nullable User user, @NonNull User.StoredKey keyInit, String body, @NonNull HttpMethod httpMethod, byte[] nonce, @NonNull AnyCallback callbacks) {
        Logger.verbose("CryptoKeyProtocol", "Calculating HMAC");
        int typeResponse = getResponseType(httpMethod);

        long nativeData;


        boolean isFailed = false;
        // Each auth type requires a different key to exist before signing. KEY_AUTH needs a
        // key-usage context, which is created from kAuth if absent. KEY_CONF needs
        // user.isReadyToSign(). KEY_INIT needs keyInit.createdAt to be non-zero, which
        // importEncryptedKInit sets. Other auth types skip this check.
        if (httpMethod.authType == AuthType.KEY_AUTH) {
            // getOrCreateHandle also stores the handle in the field, and the pointer lookup below
            // reads that field.
            long handle = getOrCreateHandle(user);
            isFailed = !HandleRegistry.containsHandle(handle);

        } else if (httpMethod.authType == AuthType.KEY_CONF) {
            isFailed = !user.isReadyToSign();
        } else if (httpMethod.authType == AuthType.KEY_INIT) {
            isFailed = keyInit.createdAt == 0L;
        }

        if (isFailed) {
            Logger.error("CryptoKeyProtocol", "Required key for calculating HMAC is not available");
            // The failure is reported through the callbacks with NetworkError 5, and null is
            // returned, so a null result means the error has already been delivered.
            CallbackInvoker.finishWithError(callbacks, new NetworkError(5));
            return null;
        }

        nativeData = HandleRegistry.getPointerOrZero(handle);

        return buildAuthString(nativeData, typeResponse, user, keyInit, body, nonce, callbacks);
    }

    String buildAuthString(long nativeData, int typeResponse, @Nullable User user, @NonNull User.StoredKey keyInit, String body, byte[] nonce, @NonNull AnyCallback callbacks) {
        CKey ckey = CKey.getInstance();
        // The CKey instance is needed for the current time and the device fingerprint.
        if (ckey == null) {
            CallbackInvoker.finishWithError(callbacks, new Error(53));
            return null;
        }

        // A nonce supplied by the caller is used as is; otherwise it is taken from the native
        // context.
        if (nonce == null) {
            int[] errorCode = new int[1];
            nonce = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_NONCE, errorCode);

            Logger.debug("CryptoKeyProtocol", "nonce = " + Arrays.toString(nonce));

            if (errorCode[0] != 0) {
                Logger.error("CryptoKeyProtocol", "Failed to acquire nonce");
                CallbackInvoker.finishWithError(callbacks, new NetworkError(107));
                return null;
            }
            Logger.debug("CryptoKeyProtocol", "Got nonce successfully");
        }
        StringBuilder requestBuilder = new StringBuilder();

        // The signed data begins with the kid in hex: user.ckeyId, or keyInit.keyId when there is
        // no user, as in a key-init request.
        requestBuilder.append(BytesUtils.toHexString(
                (user == null ? keyInit.keyId : user.ckeyId).getBytes(StandardCharsets.UTF_8)
        ));
        Logger.verbose("CryptoKeyProtocol", "kid hex = " + BytesUtils.toHexString(
                        (user == null ? keyInit.keyId : user.ckeyId).getBytes(StandardCharsets.UTF_8)
                )
        );

        // The fingerprint is included only when the user has one set. It is decrypted from
        // encryptedFingerprint with the user's derived key, or taken directly from the device
        // fingerprint when no encrypted copy is stored.
        if (user != null && user.fingerprintSet) {
            byte[] devPrint = user.encryptedFingerprint == null ?
                    ckey.core.getDeviceFingerprint().getBytes(StandardCharsets.UTF_8) :
                    CryptoUtils.decrypt(user.encryptedFingerprint, user.deriveKey());

            if (devPrint == null) {
                Logger.error("CryptoKeyProtocol", "Failed to decode device fingerprint");
                CallbackInvoker.finishWithError(callbacks, new NetworkError(34));
                return null;

            } else {
                String fingerPrintHex = BytesUtils.toHexString(devPrint);
                Logger.verbose("CryptoKeyProtocol", "Device fingerprint appended");
                requestBuilder.append(fingerPrintHex);
            }
        }

        // The body is skipped when it is null or exactly "{}". A differently spaced empty object
        // such as "{ }" is still included.
        if (body != null && !body.equals("{}")) {
            String bodyHex = BytesUtils.toHexString(body.getBytes(StandardCharsets.UTF_8));
            Logger.verbose("CryptoKeyProtocol", "Body hex = " + bodyHex);
            requestBuilder.append(bodyHex);
        }

        String nonceHex = BytesUtils.toHexString(nonce);
        Logger.verbose("CryptoKeyProtocol", "Nonce hex = " + nonceHex);
        requestBuilder.append(nonceHex);
        // The time component is whole periods since the epoch. For example, 1,700,000,000,000 ms
        // gives 1,700,000,000 s, and dividing by 180 with integer division gives 9444444. Its
        // decimal digits are hex-encoded as "39343434343434". A codeExpirationInterval of 0 makes
        // this division throw ArithmeticException.
        long timeInterval = ckey.core.getCurrentTime() / 1000L / (user == null ?
                180 :
                user.codeExpirationInterval);
        Logger.verbose("CryptoKeyProtocol", "Calculated time interval: " + timeInterval);
        String timeHex = BytesUtils.toHexString(("" + timeInterval).getBytes(StandardCharsets.UTF_8));
        Logger.verbose("CryptoKeyProtocol", "Time hex = " + timeHex);
        requestBuilder.append(timeHex);

        // Every part above is hex-encoded and then decoded back, so the HMAC input is the plain
        // concatenation of kid, fingerprint, body, nonce and time-digit bytes.
        String request = requestBuilder.toString();
        Logger.verbose("CryptoKeyProtocol", "Request hex length = " + request.length());

        int[] resultCode = new int[1];
        byte[] hmac = performHmac(nativeData, typeResponse, BytesUtils.hexToBytes(request), resultCode);
        if (resultCode[0] != 0) {
            Logger.error("CryptoKeyProtocol", "HMAC is null, error code = " + resultCode[0]);
            CallbackInvoker.finishWithError(callbacks, new NetworkError(107));
            return null;
        }

        // The result has the form "CpKey <kid>:<Base64 HMAC>:<Base64 nonce>", using the same kid
        // as the signed data.
        String auth = String.format("CpKey %1$s:%2$s:%3$s",
                user == null ? keyInit.keyId : user.ckeyId,
                BytesUtils.encodeBase64(hmac),
                BytesUtils.encodeBase64(nonce));
        Logger.verbose("CryptoKeyProtocol", "auth string calculated");

        return auth;
    }

    @Nullable
    @Override
    public byte[] generateHmac(long typeResponse, byte[] requestData, int[] errorCode) {
        Logger.debug("CryptoKeyProtocol", "   --- generateHMAC for type = " + typeResponse);

        // The HMAC is computed with this protocol's own registered context.
        long nativeData = HandleRegistry.getPointerOrZero(handle);
        return performHmac(nativeData, typeResponse, requestData, errorCode);
    }

    @Nullable
    public byte[] performHmac(long nativeData, long typeResponse, byte[] hashString, int[] errorCode) {
        // The data is first set as the auth request, and the HMAC is then read back as the
        // parameter named by typeResponse. errorCode[0] is written only on failure, so callers
        // must start it at 0.
        int setParamResult = NativeLibraryWrapper.CryptoKeySetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_AUTH_REQUEST, hashString, hashString.length);
        if (setParamResult != 0) {
            Logger.error("CryptoKeyProtocol", "Failed set param go generate HMAC with result " + setParamResult);
            errorCode[0] = setParamResult;
            return null;
        }

        int[] calculationError = new int[1];
        byte[] hmacResult = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, (int) typeResponse, calculationError);

        if (calculationError[0] != 0) {
            Logger.error("CryptoKeyProtocol", "Failed get param go generate HMAC with result " + calculationError[0]);
            errorCode[0] = calculationError[0];
            return null;
        }

        Logger.debug("CryptoKeyProtocol", "Generated HMAC");

        return hmacResult;
    }


    @NonNull
    @Override
    public Error decryptEncryptedBlobs(@NonNull User user) {
        // The server transport key must be set before the encrypted auth keys, and a perform then
        // decrypts them inside the native context. The first non-zero status is returned as Error
        // 37 together with that status.
        long nativeData = HandleRegistry.getPointerOrZero(handle);

        Logger.debug("CryptoKeyProtocol", "Setting param for base64 presentation of PublicKey = " + user.publicKey);
        int result = NativeLibraryWrapper.CryptoKeySetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_SERVER_TRANSPORT_KEY, BytesUtils.decodeBase64(user.publicKey), BytesUtils.decodeBase64(user.publicKey).length);
        if (result != 0) {
            return new Error(37, result);
        }

        result = NativeLibraryWrapper.CryptoKeySetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_ENCRYPTED_AUTH_KEYS, BytesUtils.decodeBase64(user.encryptedBlobs), BytesUtils.decodeBase64(user.encryptedBlobs).length);

        if (result != 0) {
            return new Error(37, result);
        }

        result = NativeLibraryWrapper.CryptoKeyPerform(nativeData);
        if (result != 0) {
            return new Error(37, result);
        }

        return new Error(0);
    }

    @Override
    public int processParams(@NonNull User user, Params params) {
        int[] result = new int[1];

        long nativeData = HandleRegistry.getPointerOrZero(handle);
        // The kid is set first, then the password policy and the biometric flag are read from the
        // context. Any non-zero status is returned as is.
        result[0] = setKid(nativeData, user.ckeyId);
        if (result[0] != 0) {
            return result[0];
        }

        byte[] passwordPolicyBytes = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_PASSWORD_POLICY, result);
        int passwordPolicy = (int) BytesUtils.bytesToUnsignedInt(passwordPolicyBytes);
        if (result[0] != 0) {
            return result[0];
        }

        Logger.debug("CryptoKeyProtocol", "Received password policy: " + passwordPolicy);
        // The policy is stored on the user encrypted with the user's derived key. If encryption
        // fails, this is only logged and the previous encrypted value is kept.
        byte[] encryptedPasswordPolicyBytes = CryptoUtils.encrypt(BytesUtils.intToBytes(passwordPolicy), user.deriveKey());
        if (encryptedPasswordPolicyBytes != null) {
            user.encryptedPasswordPolicy = encryptedPasswordPolicyBytes;
        } else {
            Logger.error("CryptoKeyProtocol", "Failed to set encrypted password policy");
        }

        byte[] biometryEnabledByProtocolBytes = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_IS_BIOMETRIC_ENABLED, result);
        int biometryEnabledByProtocol = (int) BytesUtils.bytesToUnsignedInt(biometryEnabledByProtocolBytes);
        if (result[0] != 0) {
            return result[0];
        }
        Logger.debug("CryptoKeyProtocol", "Biometry enabled (>0 means Yes): " + biometryEnabledByProtocol);
        // Any value above 0 is treated as enabled.
        user.biometryEnabledByProtocol = biometryEnabledByProtocol;

        return 0;
    }

    @Override
    public long getHmacKey(@NonNull User user, @NonNull AuthType type) {
        // Unlike getResponseType, KEY_INIT is not mapped here and gives 0.
        switch (type) {
            case KEY_AUTH:
                return NativeLibraryWrapper.CRYPTOKEY_KAUTH_RESPONSE;
            case KEY_CONF:
                return NativeLibraryWrapper.CRYPTOKEY_KCONF_RESPONSE;
            default:
                return 0;
        }
    }

    @NonNull
    @Override
    public Error importEncryptedKInit(byte[] signedKey, @NonNull String password, @NonNull String kid) {
        Logger.info("CryptoKeyProtocol", "Importing encrypted KInit");
        // Any earlier keyInit is replaced by a new one for this kid.
        keyInit = new User.StoredKey(kid, getAuthKeyType());

        long nativeData = HandleRegistry.getPointerOrZero(handle);
        setKid(nativeData, kid);

        // The signed QR key is set before its password, and each failure returns Error 37 with the
        // status.
        protocolState = NativeLibraryWrapper.CryptoKeySetParam(
                nativeData, NativeLibraryWrapper.CRYPTOKEY_QR_INIT,
                signedKey, signedKey.length
        );
        if (protocolState != 0) {
            return new Error(37, protocolState);
        }

        protocolState = NativeLibraryWrapper.CryptoKeySetParam(
                nativeData, NativeLibraryWrapper.CRYPTOKEY_QR_PASSWORD,
                password.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8).length
        );
        if (protocolState != 0) {
            return new Error(37, protocolState);
        }

        // createdAt is set to the native pointer, which buildRequest checks for non-zero before
        // signing a KEY_INIT request.
        keyInit.createdAt = nativeData;
        return new Error(0);
    }

    @Override
    public void importEncryptedKConf(@NonNull User user, @NonNull byte[] signedData,
                            @NonNull String password, @NonNull UserCallback callbacks) {
        Logger.info("CryptoKeyProtocol", "-- importEncryptedKConf");
        // The user is reset and the protocol is switched to key usage before updateUuid runs, so
        // updateUuid only computes handle and returns without creating a context. The context is
        // created below.
        user.reset();

        protocolType = NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_KEY_USAGE;
        updateUuid(getUuid());

        // Init context

        final long[] cryptoContextHolder = new long[1];
        protocolState = NativeLibraryWrapper.CryptoKeyInitContext(cryptoContextHolder, protocolType);
        if (protocolState != 0) {
            callbacks.error(new Error(37, protocolState));
            return;
        }
        protocolState = NativeLibraryWrapper.CryptoKeySetParam(
                cryptoContextHolder[0], NativeLibraryWrapper.CRYPTOKEY_LOGGING,
                BytesUtils.intToBytes(1), BytesUtils.intToBytes(1).length);
        if (protocolState != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(cryptoContextHolder[0]);
            callbacks.error(new Error(37, protocolState));
            return;
        }
        SessionHandle sessionHandle = new SessionHandle(cryptoContextHolder[0]);
        // The new context is registered under the handle that updateUuid just computed.
        HandleRegistry.addHandle(handle, sessionHandle);
        Logger.debug("CryptoKeyProtocol", "Protocol uuid = " + getUuid() + ", " +
                "handleContext: 0x" + BytesUtils.longToHex(handle) + ", not exist cryprocontext, " +
                "created new: 0x" + BytesUtils.longToHex(cryptoContextHolder[0]));
        long nativeData = HandleRegistry.getPointerOrZero(handle);

        setKid(nativeData, user.ckeyId);

        // KAuth decryption
        byte[] decrypted = user.authKeyBlob.decrypt(user.deriveKey());
        // If the decrypted kAuth fails its checksum, Error 11 is reported and nothing more is set
        // on the context.
        if (!user.authKeyBlob.verifyChecksum(decrypted)) {
            Logger.error("CryptoKeyProtocol", "Checksums don't match for KAuth after hardware decryption");
            callbacks.error(new Error(11));
            return;
        }
        Logger.debug("CryptoKeyProtocol", "Set param for KAuth blob");
        int result = NativeLibraryWrapper.CryptoKeySetParam(
                nativeData, NativeLibraryWrapper.CRYPTOKEY_AUTH_KEY_BLOB, decrypted,
                decrypted.length);
        if (result != 0) {
            callbacks.error(new Error(37, result));
            return;
        }

        // Setup context
        Logger.debug("CryptoKeyProtocol", "Set param for KConf blob");
        // The kConf blob and its password are set after kAuth, and a single perform then produces
        // clientA.
        result = NativeLibraryWrapper.CryptoKeySetParam(
                nativeData, NativeLibraryWrapper.CRYPTOKEY_CONF_KEY_BLOB, signedData,
                signedData.length);
        if (result != 0) {
            callbacks.error(new Error(37, result));
            return;
        }
        Logger.debug("CryptoKeyProtocol", "Set param for KConf password");
        result = NativeLibraryWrapper.CryptoKeySetParam(
                nativeData, NativeLibraryWrapper.CRYPTOKEY_KCONF_PASSWORD,
                password.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8).length);
        if (result != 0) {
            callbacks.error(new Error(37, result));
            return;
        }

        // Perform
        Logger.debug("CryptoKeyProtocol", "Perform");
        result = NativeLibraryWrapper.CryptoKeyPerform(nativeData);
        if (result != 0) {
            callbacks.error(new Error(37, result));
            return;
        }

        // Get second step payload
        int[] errorCode = new int[1];
        Logger.debug("CryptoKeyProtocol", "Get param for ssk clientA");
        byte[] clientA = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_SSK_CLIENT_A, errorCode);

        if (errorCode[0] != 0) {
            callbacks.error(new Error(37, errorCode[0]));
            return;
        }
        Log.w("CryptoKeyProtocol", "Got param clientA");

        // Start SSK exchange

        CKey ckey = CKey.getInstance();
        if (ckey == null) {
            Logger.error("CryptoKeyProtocol", "CKey not initialize");
            callbacks.error(new Error(53));
            return;
        }
        final NetworkManager networkManager = ckey.core.networkManager;
        // KeyPerformStep receives the native pointer and clientA so it can continue the exchange
        // when the server answers. The secondary handle is 0 for this flow.
        networkManager.startSskFirstStep(KeyOperation.KEY_USAGE, new KeyPerformStep(this, user, 0L, clientA, nativeData, callbacks, networkManager, errorCode));
    }

    @NonNull
    @Override
    public Error activate(@NonNull User user) {
        // Activation here only changes the user's state; no native call is made.
        user.activationState = User.ActivationState.ACTIVATED;
        return new Error(0);
    }

    public interface SSKResponseCallback extends ErrorsHandler {
        void success(@NonNull SskResponse response);
    }

    /**
     * The user, secondary handle and clientA are kept so that success handlers and fictitiousStep
     * can reuse them.
     */
    public static abstract class SskFirstStepCallback implements SSKResponseCallback {
        public final User user;
        public final long secondaryHandle;
        public final byte[] clientA;

        SskFirstStepCallback(User user, long secondaryHandle, byte[] clientA) {
            this.user = user;
            this.secondaryHandle = secondaryHandle;
            this.clientA = clientA;
        }

        /**
         * Повторяет первый шаг SSK и передаёт результат в callback.
         *
         * @param networkManager Менеджер сети.
         * @param callback       Коллбек.
         */
        public void fictitiousStep(NetworkManager networkManager, final SSKResponseCallback callback) {
            Logger.info("CryptoKeyProtocol", "Fictitious step");
            // A fresh first-step request is sent with the same data, and success and both error
            // kinds are forwarded unchanged to the given callback.
            networkManager.startSskFirstStep(KeyOperation.KEY_USAGE, new SskFirstStepCallback(user, secondaryHandle, clientA) {
                @Override
                public void success(@NonNull SskResponse response) {
                    callback.success(response);
                }

                @Override
                public void error(@NonNull Error error) {
                    callback.error(error);
                }

                @Override
                public void error(@NonNull NetworkError error) {
                    callback.error(error);
                }
            });
        }
    }

    public interface DskGenKeyCallback extends ErrorsHandler {
        void success(@NonNull final GenKeyResponse response);
    }

    public interface PreSignRequestCallback extends ErrorsHandler {
        void success(@NonNull final PreSignRequestResponse response);
    }

    @Override
    protected boolean meetsPasswordPolicy(@NonNull String pwd, int policy) {
        // Each policy requires a minimum length, and any password that is too short falls through
        // to return false. For example, a 7-character password always fails policies 2 and 3,
        // whatever it contains. Policy 1 needs at least one digit, lowercase or uppercase
        // character. Policy 2 needs one of each, and policy 3 also needs a special character. An
        // unknown policy is logged and rejected.
        switch (policy) {
            case 0: // No password policy required
                return true;

            case 1: // At least 6 chars
                if (pwd.length() >= 6) {
                    return PasswordChecks.hasDigit(pwd) ||
                            PasswordChecks.hasLowercase(pwd) ||
                            PasswordChecks.hasUppercase(pwd);
                }
                break;

            case 2: // At least 8 chars, at least 1 lowercase, uppercase, digit
                if (pwd.length() >= 8) {
                    return PasswordChecks.hasDigit(pwd) &&
                            PasswordChecks.hasLowercase(pwd) &&
                            PasswordChecks.hasUppercase(pwd);
                }
                break;

            case 3: // At least 8 chars, at least 1 lowercase, uppercase, digit, symbol
                if (pwd.length() >= 8) {
                    return PasswordChecks.hasDigit(pwd) &&
                            PasswordChecks.hasLowercase(pwd) &&
                            PasswordChecks.hasUppercase(pwd) &&
                            PasswordChecks.hasSpecialChar(pwd);
                }
                break;

            default:
                Logger.error("CryptoKeyProtocol",
                        "Undefined password policy: " + policy);
        }

        return false;
    }

    @Override
    @SuppressWarnings({"SpellCheckingInspection", "HardCodedStringLiteral", "UnusedAssignment"})
    public void exportKeys(@NonNull User user, @NonNull String storePassword, boolean isPasswordUpdate, @NonNull final UserCallback callback) {
        long nativeData = HandleRegistry.getPointerOrZero(handle);

        int[] errorCode = new int[1];

        Log.d("CryptoKeyProtocol", "Setting CRYPTOKEY_KCONF_PASSWORD...");
        // The store password is set as the kConf password, and a perform then produces clientA for
        // a KEY_SETUP exchange.
        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_KCONF_PASSWORD, storePassword.getBytes(StandardCharsets.UTF_8), storePassword.getBytes(StandardCharsets.UTF_8).length);
        if (errorCode[0] != 0) {
            callback.error(new Error(37, errorCode[0]));
            return;
        }

        Log.d("CryptoKeyProtocol", "Performing...");
        errorCode[0] = NativeLibraryWrapper.CryptoKeyPerform(nativeData);
        if (errorCode[0] != 0) {
            callback.error(new Error(37, errorCode[0]));
            return;
        }

        Log.d("CryptoKeyProtocol", "Setting CRYPTOKEY_SSK_CLIENT_A...");
        byte[] clientA = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_SSK_CLIENT_A, errorCode);
        if (errorCode[0] != 0) {
            callback.error(new Error(37, errorCode[0]));
            return;
        }
        Log.d("CryptoKeyProtocol", "Got param clientA");

        CKey ckey = CKey.getInstance();
        if (ckey == null) {
            Logger.error("CryptoKeyProtocol", "CKey not initialize");
            callback.error(new Error(53));
            return;
        }

        final NetworkManager networkManager = ckey.core.networkManager;
        // The success handler keeps using nativeData from this scope, so the context must still be
        // registered and alive when the server responds.
        networkManager.startSskFirstStep(KeyOperation.KEY_SETUP, new SskFirstStepCallback(user, 0L, clientA) {

            @Override
            public void success(@NonNull SskResponse response) {
                int[] _errorCode = new int[1];
                // serverB from the server completes the exchange. After a second perform, the auth
                // and confirm key blobs are read and wrapped as KeyBlob on the user.
                _errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_SSK_SERVER_B, response.serverB, response.serverB.length);
                if (_errorCode[0] != 0) {
                    callback.error(new Error(37, _errorCode[0]));
                    return;
                }

                _errorCode[0] = NativeLibraryWrapper.CryptoKeyPerform(nativeData);
                if (_errorCode[0] != 0) {
                    callback.error(new Error(37, _errorCode[0]));
                    return;
                }

                Logger.debug("CryptoKeyProtocol", "Perform");

                byte[] authKeyBlob = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_AUTH_KEY_BLOB, errorCode);
                if (errorCode[0] != 0) {
                    callback.error(new Error(37, errorCode[0]));
                    return;
                }

                Log.w("CryptoKeyProtocol", "Got param for authkeyBlob result = " + errorCode[0]);

                byte[] confKeyBlob = NativeLibraryWrapper.CryptoKeyGetParam(nativeData, NativeLibraryWrapper.CRYPTOKEY_CONF_KEY_BLOB, errorCode);
                if (errorCode[0] != 0) {
                    callback.error(new Error(37, errorCode[0]));
                    return;
                }

                Log.w("CryptoKeyProtocol", "Got param for confkeyBlob result = " + errorCode[0]);

                user.authKeyBlob = new KeyBlob(authKeyBlob);
                user.confirmKeyBlob = new KeyBlob(confKeyBlob);

                Log.w("CryptoKeyProtocol", "User.kAuth and User.kConf updated");

                callback.success(user);
            }

            @Override
            public void error(@NonNull Error error) {
                // Failures from the network step go through CallbackInvoker.finishWithError, while
                // native failures before the request call callback.error directly.
                CallbackInvoker.finishWithError(callback, error);
            }

            @Override
            public void error(@NonNull NetworkError error) {
                CallbackInvoker.finishWithError(callback, error);
            }
        });
    }

    @Override
    public boolean isReadyToSign(@NonNull User user) {
        Logger.verbose("CryptoKeyProtocol", "isReadyToSign() for " + user);

        Logger.debug("CryptoKeyProtocol", "type = " + protocolType);

        // getOrCreateHandle runs first and can create a key-usage context, setting protocolType to
        // key usage. The type test therefore sees the updated value and then depends on
        // isSskFinalized.
        return HandleRegistry.containsHandle(getOrCreateHandle(user)) &&
                (protocolType == NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_AUTH_KEY_SETUP ||
                        isSskFinalized());
    }

    @Override
    public int reset(@NonNull User user) {
        Log.w("CryptoKeyProtocol", "-- reset");
        // The native context is released. The QR code is kept only while the device is waiting for
        // approval.
        releaseContext();

        if (user.status != Device.DeviceStatus.ApproveRequired) {
            user.qrCode = null;
        }

        return 0;
    }

    /**
     * Очищает контекст и освобождает нативную память.
     */
    void releaseContext() {
        long nativeData = HandleRegistry.getPointerOrZero(handle);
        Logger.debug("CryptoKeyProtocol", "Protocol uuid = " + getUuid() + "handleContext = " + "0x" + BytesUtils.longToHex(handle) + ", cryprocontext " + "0x" + BytesUtils.longToHex(nativeData));

        // The release happens only when both the handle and its pointer are non-zero; otherwise
        // handle and protocolType are left untouched.
        if (handle != 0 && nativeData != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(nativeData);
            HandleRegistry.removeHandle(handle);
            handle = 0x00;
            protocolType = -1;
        }
    }

    protected long getOrCreateHandle(@Nullable User user) {
        Logger.debug("CryptoKeyProtocol", "Current protocol handle: 0x" + BytesUtils.longToHex(handle));
        long nativeData = 0;

        // An existing registry entry is reused as is. A new key-usage context is built only when
        // handle is 0 or maps to no pointer.
        if (handle != 0) {
            nativeData = HandleRegistry.getPointerOrZero(handle);
            Logger.debug("CryptoKeyProtocol", "Got handle for cryptokey context: 0x" + BytesUtils.longToHex(handle));
        }

        if (handle == 0 || nativeData == 0) {
            // Decrypting KAuth blob to obtain unencrypted value required for CryptoKeyInitContext param
            if (user.authKeyBlob == null) {
                Logger.warning("CryptoKeyProtocol", "kAuth is null, handle won't be calculated");
                return 0;
            }

            // A missing checksum is only logged; verifyChecksum below decides whether the
            // decrypted kAuth is accepted.
            if (user.authKeyBlob.getChecksum() == null) {
                Logger.warning("CryptoKeyProtocol", "Checksum for kAuth is null, probably it has not been exported yet");
            }

            byte[] dec = user.authKeyBlob.decrypt(user.deriveKey());

            if (!user.authKeyBlob.verifyChecksum(dec)) {
                Logger.error("CryptoKeyProtocol", "Checksums don't match for KAuth after hardware decryption");
                return 0;
            }

            long[] handleHolder = new long[1];

            Logger.debug("CryptoKeyProtocol", "User status: " + user.status);

            // Initialize context
            protocolType = NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_KEY_USAGE;
            // protocolType is set to key usage before the native init, so a failed init still
            // leaves it at that value.
            protocolState = NativeLibraryWrapper.CryptoKeyInitContext(handleHolder, NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_KEY_USAGE);
            if (protocolState != 0) {
                Logger.error("CryptoKeyProtocol", "Init context failed with result: " + protocolState);
                return 0;
            }

            // Enable logging
            protocolState = NativeLibraryWrapper.CryptoKeySetParam(
                    handleHolder[0], NativeLibraryWrapper.CRYPTOKEY_LOGGING,
                    BytesUtils.intToBytes(1), BytesUtils.intToBytes(1).length
            );
            if (protocolState != 0) {
                Logger.error("CryptoKeyProtocol", "Set logging failed with result: " + protocolState);
                NativeLibraryWrapper.CryptoKeyReleaseContext(handleHolder[0]);
                return 0;
            }

            // Set kid
            protocolState = NativeLibraryWrapper.CryptoKeySetParam(
                    handleHolder[0], NativeLibraryWrapper.CRYPTOKEY_KID,
                    user.ckeyId.getBytes(), user.ckeyId.getBytes().length
            );
            if (protocolState != 0) {
                Logger.error("CryptoKeyProtocol", "Set kid failed with result: " + protocolState);
                NativeLibraryWrapper.CryptoKeyReleaseContext(handleHolder[0]);
                return 0;
            }

            // Set kAuth
            protocolState = NativeLibraryWrapper.CryptoKeySetParam(
                    handleHolder[0], NativeLibraryWrapper.CRYPTOKEY_AUTH_KEY_BLOB, dec,
                    dec.length
            );
            if (protocolState != 0) {
                Logger.error("CryptoKeyProtocol", "Set kAuth failed with result: " + protocolState);
                NativeLibraryWrapper.CryptoKeyReleaseContext(handleHolder[0]);
                return 0;
            }

            // The handle is computed and registered only after every parameter is set, so a
            // failure leaves no registry entry and returns 0.
            handle = computeHash(getUuid(), (byte) 6);
            HandleRegistry.addHandle(handle, new SessionHandle(handleHolder[0]));
        }

        return handle;
    }

    /**
     * Creates a separate context of the given type, links it to the current key-usage context
     * through CRYPTOKEY_AUTH_CONTEXT, and performs it. It returns the new pointer, which is not
     * added to HandleRegistry, or 0 with the status in errorCode[0].
     */
    public long createContext(int type, int[] errorCode) {
        // Инициализация в нативном слое
        long nativeStructSecondAuth = HandleRegistry.getPointerOrZero(handle);

        long[] nativeStructPointerCreateDeviceRequest = new long[1];
        Logger.debug("CryptoKeyProtocol", "Init context for " + ((NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_SIGN == type) ? "protocol sign" : "protocol " +
                "create request"));
        int result = NativeLibraryWrapper.CryptoKeyInitContext(nativeStructPointerCreateDeviceRequest, type);
        if (result != 0) {
            errorCode[0] = result;
            return 0;
        }

        Logger.debug("CryptoKeyProtocol", "Set logging for protocol..");
        result = NativeLibraryWrapper.CryptoKeySetParam(nativeStructPointerCreateDeviceRequest[0],
                NativeLibraryWrapper.CRYPTOKEY_LOGGING, BytesUtils.intToBytes(1), BytesUtils.intToBytes(1).length);
        if (result != 0) {
            errorCode[0] = result;
            NativeLibraryWrapper.CryptoKeyReleaseContext(nativeStructPointerCreateDeviceRequest[0]);
            return 0;
        }

        Logger.debug("CryptoKeyProtocol", "Set auth context for protocol..");
        result = NativeLibraryWrapper.CryptoKeySetParam(nativeStructPointerCreateDeviceRequest[0],
                NativeLibraryWrapper.CRYPTOKEY_AUTH_CONTEXT, nativeStructSecondAuth);

        if (result != 0) {
            errorCode[0] = result;
            NativeLibraryWrapper.CryptoKeyReleaseContext(nativeStructPointerCreateDeviceRequest[0]);
            return 0;
        }

        Logger.debug("CryptoKeyProtocol", "Perform for protocol..");
        result = NativeLibraryWrapper.CryptoKeyPerform(nativeStructPointerCreateDeviceRequest[0]);
        if (result != 0) {
            errorCode[0] = result;
            NativeLibraryWrapper.CryptoKeyReleaseContext(nativeStructPointerCreateDeviceRequest[0]);
            return 0;
        }

        return nativeStructPointerCreateDeviceRequest[0];
    }

    /**
     * Builds a change-PIN context loaded with the decrypted kAuth, the decrypted kConf and the
     * kid, in that order. Every failure after the init releases the context and returns 0 with an
     * error: Error 11 for decryption or checksum problems, and Error 37 with the status for native
     * problems.
     */
    public Pair<Long, Error> createChangePasswordContext(@NonNull User user) {
        Logger.verbose("CryptoKeyProtocol", "createChangePasswordContext() for " + user);

        long[] structPointer = new long[1];
        int[] errorCode = new int[1];

        errorCode[0] = NativeLibraryWrapper.CryptoKeyInitContext(structPointer, NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_CHANGE_PIN);
        if (errorCode[0] != 0) {
            return new Pair<>(0L, new Error(37, errorCode[0]));
        }

        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(
                structPointer[0], NativeLibraryWrapper.CRYPTOKEY_LOGGING,
                BytesUtils.intToBytes(1), BytesUtils.intToBytes(1).length);
        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            return new Pair<>(0L, new Error(37, errorCode[0]));
        }

        // Decrypt kAuth using hardware
        byte[] decrypted = user.authKeyBlob.decrypt(user.deriveKey());
        if (!user.authKeyBlob.verifyChecksum(decrypted)) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            Logger.error("CryptoKeyProtocol", "Checksums don't match for KAuth after hardware decryption");
            return new Pair<>(0L, new Error(11));
        }

        Logger.debug("CryptoKeyProtocol", "Set param for KAuth blob");
        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(
                structPointer[0], NativeLibraryWrapper.CRYPTOKEY_AUTH_KEY_BLOB, decrypted,
                decrypted.length);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            return new Pair<>(0L, new Error(37, errorCode[0]));
        }

        // Decrypt kConf using hardware
        byte[] decryptedConf = user.confirmKeyBlob.decrypt(user.deriveKey());

        if (decryptedConf == null) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            Logger.error("CryptoKeyProtocol", "Hardware decryption failed");
            return new Pair<>(0L, new Error(11));
        }

        if (!user.confirmKeyBlob.verifyChecksum(decryptedConf)) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            Logger.error("CryptoKeyProtocol", "Checksums do not match");
            return new Pair<>(0L, new Error(11));
        }

        Logger.debug("CryptoKeyProtocol", "Set param for KConf blob");
        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(
                structPointer[0], NativeLibraryWrapper.CRYPTOKEY_CONF_KEY_BLOB,
                decryptedConf, decryptedConf.length);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            return new Pair<>(0L, new Error(37, errorCode[0]));
        }

        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(
                structPointer[0], NativeLibraryWrapper.CRYPTOKEY_KID,
                user.ckeyId.getBytes(StandardCharsets.UTF_8),
                user.ckeyId.getBytes(StandardCharsets.UTF_8).length);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            return new Pair<>(0L, new Error(37, errorCode[0]));
        }

        return new Pair<>(structPointer[0], new Error(0));

    }

    @Override
    public void activateUser(@NonNull User user, @NonNull String activationCode, @NonNull final UserCallback _callback) {

        CKey ckey = CKey.getInstance();
        if (ckey == null) {
            _callback.error(new Error(53));
            return;
        }

        // Activation reuses the currently registered context and sets the activation code as its
        // kConf password.
        long nativeStructSetupDeviceRequest = HandleRegistry.getPointerOrZero(handle);

        int result;

        int[] resultCode = new int[1];
        result = NativeLibraryWrapper.CryptoKeySetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_KCONF_PASSWORD, activationCode.getBytes(StandardCharsets.UTF_8), activationCode.getBytes(StandardCharsets.UTF_8).length);

        if (result != 0) {
            _callback.error(new Error(37, result));
            return;
        }

        result = NativeLibraryWrapper.CryptoKeyPerform(nativeStructSetupDeviceRequest);
        if (result != 0) {
            _callback.error(new Error(37, result));
            return;
        }

        Log.w("CryptoKeyProtocol", "Perform");

        byte[] clientA = NativeLibraryWrapper.CryptoKeyGetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_SSK_CLIENT_A, resultCode);
        if (resultCode[0] != 0) {
            _callback.error(new Error(37, resultCode[0]));
            return;
        }

        Log.w("CryptoKeyProtocol", "Got param clientA");

        // The SSK request body built from clientA is hashed into the signed data in the same
        // layout as buildAuthString: kid, optional fingerprint, body, nonce and time digits.
        String request = RequestBuilder.buildDeviceSskRequest(clientA, KeyOperation.KEY_SETUP);

        byte[] nonce = NativeLibraryWrapper.CryptoKeyGetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_NONCE, resultCode);
        if (resultCode[0] != 0) {
            _callback.error(new Error(37, resultCode[0]));
            return;
        }

        // The nonce is read as an integer here only for the log line.
        int nonceValue = BytesUtils.bytesToInt(nonce);
        Log.w("CryptoKeyProtocol", "Got nonce = " + nonceValue);

        StringBuilder requestBuilder = new StringBuilder();
        requestBuilder.append(BytesUtils.toHexString(user.ckeyId.getBytes(StandardCharsets.UTF_8)));
        Logger.verbose("CryptoKeyProtocol", "kid hex = " + BytesUtils.toHexString(
                user.ckeyId.getBytes(StandardCharsets.UTF_8))
        );

        // Unlike buildAuthString, the fingerprint here is always the raw device fingerprint, never
        // a decrypted stored copy.
        if (user.fingerprintSet) {
            String devPrintHex = BytesUtils.toHexString(ckey.core.getDeviceFingerprint().getBytes(StandardCharsets.UTF_8));
            Logger.verbose("CryptoKeyProtocol", "Device fingerprint appended");
            requestBuilder.append(devPrintHex);
        }
        if (!request.equals("{}")) {
            String requestHex = BytesUtils.toHexString(request.getBytes(StandardCharsets.UTF_8));
            Logger.verbose("CryptoKeyProtocol", "Body hex = " + requestHex);
            requestBuilder.append(requestHex);
        }

        String nonceHex = BytesUtils.toHexString(nonce);
        Logger.verbose("CryptoKeyProtocol", "Nonce hex = " + nonceHex);
        requestBuilder.append(nonceHex);
        // There is no fallback period here, so a codeExpirationInterval of 0 throws
        // ArithmeticException.
        long timeInterval = ckey.core.getCurrentTime() / 1000L / user.codeExpirationInterval;
        Logger.verbose("CryptoKeyProtocol", "Calculated time interval: " + timeInterval);
        String timeHex = BytesUtils.toHexString(("" + timeInterval).getBytes(StandardCharsets.UTF_8));
        Logger.verbose("CryptoKeyProtocol", "Time hex = " + timeHex);
        requestBuilder.append(timeHex);
        request = requestBuilder.toString();
        Logger.verbose("CryptoKeyProtocol", "Request hex length = " + request.length());

        byte[] hashString = BytesUtils.hexToBytes(request);
        result = NativeLibraryWrapper.CryptoKeySetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_AUTH_REQUEST, hashString, hashString.length);
        if (result != 0) {
            _callback.error(new Error(37, result));
            return;
        }

        // The HMAC is read as the KAuth response from the same context that produced clientA.
        byte[] hmac = NativeLibraryWrapper.CryptoKeyGetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_KAUTH_RESPONSE, resultCode);
        if (resultCode[0] != 0) {
            _callback.error(new Error(37, resultCode[0]));
            return;
        }
        // The string has the form "my <kid>:<Base64 HMAC>:<Base64 nonce>".
        String auth = String.format("my %1$s:%2$s:%3$s", user.ckeyId, BytesUtils.encodeBase64(hmac), BytesUtils.encodeBase64(nonce));
        Log.w("CryptoKeyProtocol", "auth string calculated");

        // Start SSK exchange
        ckey.core.networkManager.startSskFirstStep(KeyOperation.KEY_SETUP, new SskFirstStepCallback(user, 0L, clientA) {
            @Override
            public void success(@NonNull SskResponse response) {
                int[] _errorCode = new int[1];
                // serverB is fed back and performed, and the resulting auth and confirm blobs
                // replace the user's key blobs.
                _errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_SSK_SERVER_B, response.serverB, response.serverB.length);
                if (_errorCode[0] != 0) {
                    _callback.error(new Error(37, _errorCode[0]));
                    return;
                }

                _errorCode[0] = NativeLibraryWrapper.CryptoKeyPerform(nativeStructSetupDeviceRequest);
                if (_errorCode[0] != 0) {
                    _callback.error(new Error(37, _errorCode[0]));
                    return;
                }

                Logger.debug("CryptoKeyProtocol", "Perform");

                byte[] authKeyBlob = NativeLibraryWrapper.CryptoKeyGetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_AUTH_KEY_BLOB, resultCode);
                if (resultCode[0] != 0) {
                    _callback.error(new Error(37, resultCode[0]));
                    return;
                }

                Log.w("CryptoKeyProtocol", "Got param for authkeyBlob result = " + resultCode[0]);

                byte[] confKeyBlob = NativeLibraryWrapper.CryptoKeyGetParam(nativeStructSetupDeviceRequest, NativeLibraryWrapper.CRYPTOKEY_CONF_KEY_BLOB, resultCode);
                if (resultCode[0] != 0) {
                    _callback.error(new Error(37, resultCode[0]));
                    return;
                }

                Log.w("CryptoKeyProtocol", "Got param for confkeyBlob result = " + resultCode[0]);

                user.authKeyBlob = new KeyBlob(authKeyBlob);
                user.confirmKeyBlob = new KeyBlob(confKeyBlob);

                _callback.success(user);
            }

            @Override
            public void error(@NonNull Error error) {
                CallbackInvoker.finishWithError(_callback, error);
            }

            @Override
            public void error(@NonNull NetworkError error) {
                CallbackInvoker.finishWithError(_callback, error);
            }
        });

    }

    public int reinitAfterPasswordChange(@NonNull final String uuid, final long secondAuthCtx, long
            sessionExpiresAt) {

        Logger.debug("CryptoKeyProtocol", "Reinit context for key usage protocol after change password");
        Logger.debug("CryptoKeyProtocol", "Reset current key usage handle");
        // The old key-usage context is released before the UUID changes, so its registry entry is
        // dropped under the old handle.
        releaseContext();
        super.setUuid(uuid);

        handle = computeHash(uuid, (byte) 6);
        Logger.debug("CryptoKeyProtocol", "Calculate new handleContext:" + BytesUtils.longToHex(handle));

        int[] errorCode = new int[1];
        long[] structPointer = new long[1];

        // On any failure the native status is returned. The old context is already gone, and the
        // new one is released, so nothing is registered.
        errorCode[0] = NativeLibraryWrapper.CryptoKeyInitContext(structPointer, NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_KEY_USAGE);
        if (errorCode[0] != 0) {
            return errorCode[0];
        }

        Logger.debug("CryptoKeyProtocol", "Set logging for protocol..");
        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(structPointer[0], NativeLibraryWrapper.CRYPTOKEY_LOGGING, BytesUtils.intToBytes(1), BytesUtils.intToBytes(1).length);
        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            return errorCode[0];
        }

        Logger.debug("CryptoKeyProtocol", "Set auth context for protocol..");
        // The new key-usage context is linked to the context passed in from the password change,
        // and a perform completes the link.
        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(structPointer[0], NativeLibraryWrapper.CRYPTOKEY_AUTH_CONTEXT, secondAuthCtx);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            return errorCode[0];
        }

        Logger.debug("CryptoKeyProtocol", "Perform for protocol..");
        errorCode[0] = NativeLibraryWrapper.CryptoKeyPerform(structPointer[0]);
        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(structPointer[0]);
            return errorCode[0];
        }

        protocolType = NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_KEY_USAGE;
        handle = computeHash(getUuid(), (byte) 6);
        Logger.debug("CryptoKeyProtocol", "Setup session expires for protocol key usage at: " + sessionExpiresAt);
        // The session expiry is stored with the pointer, and isSskFinalized later checks it
        // against the current time.
        HandleRegistry.addHandle(handle, new SessionHandle(structPointer[0], sessionExpiresAt));

        return 0;
    }

    /**
     * Стартовый шаг смены пароля.
     *
     * @param changePasswordCtx Контекст
     * @param oldPassword       Старый пароль
     * @param networkManager    Менеджер сети
     * @param _callback         Коллбек
     */
    public void startPasswordChange(long changePasswordCtx, String oldPassword,
                                    NetworkManager networkManager, @NonNull User user,
                                    @NonNull final SSKResponseCallback _callback) {
        int[] errorCode = new int[1];

        // The old password unlocks the change context. Every failure below releases
        // changePasswordCtx, so the caller must not use it after an error.
        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(changePasswordCtx, NativeLibraryWrapper.CRYPTOKEY_KCONF_PASSWORD,
                oldPassword.getBytes(StandardCharsets.UTF_8), oldPassword.getBytes(StandardCharsets.UTF_8).length);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(changePasswordCtx);
            _callback.error(new Error(37, errorCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Perform");

        errorCode[0] = NativeLibraryWrapper.CryptoKeyPerform(changePasswordCtx);
        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(changePasswordCtx);
            _callback.error(new Error(37, errorCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Get param for ssk clientA");
        byte[] clientA = NativeLibraryWrapper.CryptoKeyGetParam(changePasswordCtx, NativeLibraryWrapper.CRYPTOKEY_SSK_CLIENT_A, errorCode);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(changePasswordCtx);
            _callback.error(new Error(37, errorCode[0]));
            return;
        }

        // ReleasingKeyPerformStep is given the change context twice, once as the secondary handle
        // and once as the context to release.
        networkManager.startSskFirstStep(KeyOperation.KEY_USAGE, new ReleasingKeyPerformStep(this, user, changePasswordCtx, clientA, errorCode, changePasswordCtx, _callback, networkManager));
    }

    /**
     * Финальный шаг смены пароля.
     *
     * @param changePasswordCtx Контекст
     * @param user              пользователь
     * @param password          строка с паролем
     * @param networkManager    менеджер работы с сетью
     * @param _callback         коллбек
     */
    public void finishPasswordChange(long changePasswordCtx, @NonNull User user,
                                     @NonNull String password,
                                     NetworkManager networkManager, @NonNull final UserCallback _callback) {
        int[] errorCode = new int[1];

        // The new password is set and performed, and the new clientA is sent through
        // changeSskPassword. KeyConfRefreshCallback continues from there with the same context.
        errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(changePasswordCtx, NativeLibraryWrapper.CRYPTOKEY_KCONF_NEW_PASSWORD,
                password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8).length);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(changePasswordCtx);
            _callback.error(new Error(37, errorCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Perform");

        errorCode[0] = NativeLibraryWrapper.CryptoKeyPerform(changePasswordCtx);
        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(changePasswordCtx);
            _callback.error(new Error(37, errorCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Get param for ssk clientA");
        byte[] clientA = NativeLibraryWrapper.CryptoKeyGetParam(changePasswordCtx, NativeLibraryWrapper.CRYPTOKEY_SSK_NEW_CLIENT_A, errorCode);

        if (errorCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(changePasswordCtx);
            _callback.error(new Error(37, errorCode[0]));
            return;
        }

        networkManager.changeSskPassword(user, changePasswordCtx, clientA, new
                KeyConfRefreshCallback(this, errorCode, changePasswordCtx, _callback, user,
                        networkManager));
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public String toString() {
        // The printed value is the native pointer looked up through handle, or 0 when none is
        // registered, not the handle itself.
        return "ProtocolCryptoKey{" +
                "handle = 0x" + BytesUtils.longToHex(HandleRegistry.getPointerOrZero(handle)) +
                ", type=" + protocolType +
                '}';
    }
}

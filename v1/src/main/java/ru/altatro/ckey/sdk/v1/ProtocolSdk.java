/*
 * Implements the SDK variant of the authentication protocol on top of native key-store calls. It
 * imports and exports the kAuth and kConf keys, keeps their handles, and signs requests with an
 * HMAC over hex-joined request fields. Native handles live in HandleRegistry under long ids, and
 * authHandle and confHandle hold those ids, which each use resolves through getPointerOrZero. Keys
 * reach the registry through importKey, either during activation with an activation code, or
 * lazily through getAuthHandle and ensureConfHandle. Those two decrypt the stored KeyBlob with the
 * user's derived key and import it with the fixed default password. exportKeys writes live keys
 * back into the user's blobs, and reset frees them.
 */
package ru.altatro.ckey.sdk.v1;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Every status is reported as an Error built from a bare code, or as a raw int code. Callers
 * compare getType() with 0 for success and with 5 for a wrong password from importKey.
 */
final class ProtocolSdk extends AuthProtocol {

    private static final String TAG = "SDKProtocol";

    /**
     * Registry id of the imported kAuth, not a native pointer; 0 means none is held. importKey
     * sets it and reset clears it.
     */
    long authHandle;
    /**
     * Registry id of the imported kConf, handled like authHandle; ensureConfHandle may also fill
     * it from the derived id of getKeyHandle.
     */
    long confHandle;

    protected ProtocolSdk() {
    }

    /**
     * Registers the native transport key under computeHash("", 4), the same id that
     * getPublicKeyInfo and decryptEncryptedBlobs recompute to find it. If the native call fails,
     * it returns 37 and registers nothing.
     */
    @Override
    protected int initTransportKey() {
        long[] handle = new long[1];
        int result = NativeLibraryWrapper.getTransportKey(handle);
        if (result != 0) {
            return 37;
        }
        HandleRegistry.addHandle(
                this.computeHash("", (byte) 4),
                new BasicHandle(handle[0])
        );
        return 0;
    }

    @Override
    protected User.PublicKeyInfo getPublicKeyInfo() {

        Logger.debug(TAG, " --- getPublicKeyInfo");

        User.PublicKeyInfo publicKeyInfo = new User.PublicKeyInfo();
        long transportKeyHandle = this.computeHash("", (byte) 4);

        // One-slot out-parameter through which the native call reports its status code.
        int[] result = new int[1];

        // If no transport key is registered, getPointerOrZero passes 0 to the native call.
        // errorCode always carries the native status, and publicKey is null on failure.
        publicKeyInfo.publicKey = NativeLibraryWrapper.getPublicKeyInfo(
                HandleRegistry.getPointerOrZero(transportKeyHandle),
                result
        );

        if(publicKeyInfo.publicKey == null) {
            Logger.error(TAG, "Error in getPublicKeyInfo, result is " + result[0]);
        }

        publicKeyInfo.errorCode = result[0];

        return publicKeyInfo;
    }

    @Override
    public AuthKeyType getAuthKeyType() {
        return AuthKeyType.sdk;
    }

    /**
     * Builds request header
     * @param user A user for which headers are built
     * @param keyInit KInit if it is available in storage
     * @param jsonBody Request body as a string in JSON format
     * @param method HTTP method to build request header for
     * @param nonce Nonce or null if nonce have to be generated
     * @param callback Callback which is called on error
     * @return Header value (null if failed)
     */
    @Override
    public String buildRequest(User user, User.StoredKey keyInit, String jsonBody, HttpMethod method, byte[] nonce, AnyCallback callback) {

        Logger.verbose(TAG, "Calculating HMAC");

        // Every later branch reads CKey.getInstance().core, so a missing instance must stop the
        // call here with error 53.
        if (CKey.getInstance() == null) {
            finishWithError(callback, new Error(53));
            return null;
        }

        boolean requiredKeyIsAvailade = true;
        long handle = 0;
        // KEY_AUTH calls getAuthHandle first, which may import kAuth and set authHandle, so the
        // following getPointerOrZero sees the new id. KEY_INIT uses keyInit.createdAt, which
        // importEncryptedKInit fills with the native handle. Any other auth type keeps handle 0
        // and counts as available.
        if (method.authType == AuthType.KEY_AUTH) {
            requiredKeyIsAvailade = HandleRegistry.containsHandle(this.getAuthHandle(user));
            handle = HandleRegistry.getPointerOrZero(authHandle);
        } else if (method.authType == AuthType.KEY_CONF) {
            requiredKeyIsAvailade = user.isReadyToSign();
            handle = HandleRegistry.getPointerOrZero(confHandle);
        } else if (method.authType == AuthType.KEY_INIT) {
            handle = keyInit.createdAt;
            requiredKeyIsAvailade = (handle != 0);
        }

        if (!requiredKeyIsAvailade) {
            Logger.error(TAG, "Required key for calculating HMAC is not available");
            CallbackInvoker.finishWithError(callback, new NetworkError(5));
            return null;
        }

        // Only a null nonce is generated, as 32 native random bytes. A nonce given by the caller
        // is used as is and is sent back in the header.
        if (nonce == null) {
            nonce = new byte[32];
            int result = NativeLibraryWrapper.genNonce(nonce);
            if (result != 0) {
                Logger.error(TAG, "Failed to acquire nonce");
                CallbackInvoker.finishWithError(callback, new NetworkError(107));
                return null;
            }
        }

        // The signed message is one hex string, decoded back to bytes before signing. It holds, in
        // order: key id, device fingerprint, body, nonce and time window. The HMAC therefore
        // covers the raw bytes of these parts joined in that order.
        StringBuilder sb = new StringBuilder();
        // Without a user, the KInit key id is signed, which is the KEY_INIT case.
        String keyid = (user == null ? keyInit.keyId : user.ckeyId);
        String hexCkeyId = BytesUtils.toHexString(keyid.getBytes(StandardCharsets.UTF_8));
        Logger.verbose(TAG, "kid hex = " + hexCkeyId);
        sb.append(hexCkeyId);

        // The fingerprint is taken straight from core when no encrypted copy is stored. Otherwise
        // it is decrypted with the user's derived key, and failure to decrypt ends the call with
        // network error 34.
        if (user != null && user.fingerprintSet) {
            byte[] fingerprint = null;
            if (user.encryptedFingerprint == null) {
                fingerprint = CKey.getInstance().core.getDeviceFingerprint().getBytes(StandardCharsets.UTF_8);
            } else {
                fingerprint = CryptoUtils.decrypt(user.encryptedFingerprint, user.deriveKey());
                if (fingerprint == null) {
                    Logger.error(TAG, "Failed to decode device fingerprint");
                    CallbackInvoker.finishWithError(callback, new NetworkError(34));
                    return null;
                }
            }
            String fingerprintEnc = BytesUtils.toHexString(fingerprint);
            Logger.verbose(TAG, "Device fingerprint hex = " + fingerprintEnc);
            sb.append(fingerprintEnc);
        }

        // A null body and the empty object "{}" add nothing, so both produce the same digest.
        if (jsonBody != null && !jsonBody.equals("{}")) {
            String hexJsonBody = BytesUtils.toHexString(jsonBody.getBytes(StandardCharsets.UTF_8));
            Logger.verbose(TAG, "Body hex = " + hexJsonBody);
            sb.append(hexJsonBody);
        }

        String hexNonce = BytesUtils.toHexString(nonce);
        Logger.verbose(TAG, "Nonce hex = " + hexNonce);
        sb.append(hexNonce);

        // Current time is divided by 1000 and then by the window length, which is 180 with no
        // user. For example, 1000000000 / 1000 / 180 = 5555 by integer division. That number is
        // signed as its decimal text "5555", hex "35353535", so every request within one window
        // gets the same value.
        long timeInterval = CKey.getInstance().core.getCurrentTime() / 1000L / (user == null ? 180 : user.codeExpirationInterval);

        Logger.verbose(TAG, "Calculated time interval: " + timeInterval);

        String hexTimeInterval = BytesUtils.toHexString((timeInterval + "").getBytes(StandardCharsets.UTF_8));
        Logger.verbose(TAG, "Time hex = " + hexTimeInterval);
        sb.append(hexTimeInterval);
        String digestString = sb.toString();
        Logger.verbose(TAG, "Request hex = " + digestString);

        int[] error = new int[1];

        byte[] hmacBytes = generateHmac(
                handle,
                BytesUtils.hexToBytes(digestString),
                error
        );

        // Failure is detected through the error slot, which generateHmac sets only when the native
        // call fails; the array starts zeroed.
        if (error[0] != 0) {
            Logger.error(TAG, "HMAC is null, error code = " + error[0]);
            CallbackInvoker.finishWithError(callback, new NetworkError(107));
            return null;
        }

        // Header shape is "myDSS <keyId>:<base64 HMAC>:<base64 nonce>". The key id appears here as
        // plain text, not hex.
        return String.format(
                "myDSS %1$s:%2$s:%3$s",
                (user == null ? keyInit.keyId : user.ckeyId),
                BytesUtils.encodeBase64(hmacBytes),
                BytesUtils.encodeBase64(nonce)
        );
    }

    /**
     * Fills a 32-byte buffer through the native HMAC call with the given native key pointer. On a
     * nonzero status it writes that status to error[0] and returns null; on success it leaves
     * error untouched.
     */
    @Override
    public byte[] generateHmac(long keyHandle, byte[] message, int[] error) {
        Logger.debug(TAG, "   --- generateHMAC");
        byte[] hmacBytes = new byte[32];
        Arrays.fill(hmacBytes, (byte) 0);
        int result = NativeLibraryWrapper.generateHMAC(
                keyHandle,
                message,
                message.length,
                0,
                hmacBytes
        );
        if (result != 0) {
            Logger.error(TAG, "Failed go generate HMAC with result " + result);
            error[0] = result;
            return null;
        }

        Logger.debug(TAG, "Generated HMAC: " + BytesUtils.toHexString(hmacBytes));
        return hmacBytes;
    }

    /**
     * Decrypts the user's encrypted key blobs with the transport key and stores kAuth and kConf blobs
     * @param user A user whose blobs are decrypted
     * @return Result of decryption as error
     */
    @Override
    public Error decryptEncryptedBlobs(User user) {
        final String CONTEXT = "decryptEncryptedKey";
        Logger.debug(TAG, " --- " + CONTEXT);

        // When a seed is stored, it is base64-decoded and added to the native entropy pool before
        // decryption; failure returns error 37 with the native code.
        if (null != user.seed && !user.seed.isEmpty()) {
            int result = NativeLibraryWrapper.addEntropy(BytesUtils.decodeBase64(user.seed));
            Logger.debug(TAG, "Added entropy with result: " + result);
            if (result != 0) {
                Logger.error(TAG, "Failed to add entropy");
                return new Error(37, result);
            }
        }

        // Recomputes the transport key id used by initTransportKey. If that key was never
        // registered, pointer 0 reaches the native decrypt.
        long keyTransHandle = HandleRegistry.getPointerOrZero(
                user.protocol.computeHash("", (byte) 4)
        );

        byte[] encryptionKey = BytesUtils.decodeBase64(user.publicKey);
        byte[] encryptedKey = BytesUtils.decodeBase64(user.encryptedBlobs);

        int[] error = new int[1];

        byte[] blob = NativeLibraryWrapper.decryptEncryptedKey(
                keyTransHandle,
                encryptionKey,
                encryptionKey.length,
                encryptedKey,
                encryptedKey.length,
                error
        );

        if(null == blob) {
            Logger.error(TAG, "Error in " + CONTEXT + ", result is " + error[0]);
            return new Error(37, error[0]);
        }

        Logger.debug(TAG, "Got blobs with length of " + blob.length + " bytes");

        // The decrypted blob is split in half: the first half becomes kAuth and the second kConf.
        // For example, 200 bytes give 0..99 and 100..199; with an odd length, kConf gets the extra
        // byte.
        user.authKeyBlob = new KeyBlob(Arrays.copyOfRange(blob, 0, blob.length / 2));
        user.confirmKeyBlob = new KeyBlob(Arrays.copyOfRange(blob, blob.length / 2, blob.length));

        return new Error(0);
    }

    @Override
    public int processParams(User user, Params params) {

        // Stores the password policy as an int encrypted with the user's derived key. If
        // encryption fails, the previous value stays and only a log line results, since the method
        // returns 0 on every path.
        byte[] encPasswPolicy = CryptoUtils.encrypt(
                BytesUtils.intToBytes(params.keyProtectionFlags.passwordPolicy),
                user.deriveKey()
        );

        if (encPasswPolicy != null) {
            user.encryptedPasswordPolicy = encPasswPolicy;
        } else {
            Logger.error(TAG, "Failed to set encrypted password policy");
        }
        return 0;
    }

    @Override
    public long getHmacKey(User user, AuthType authType) {
        // Resolves a registry id to a native pointer, giving 0 for other auth types or
        // unregistered ids. Unlike getAuthHandle, it never imports a key lazily.
        switch (authType) {
            case KEY_AUTH:
                return HandleRegistry.getPointerOrZero(authHandle);
            case KEY_CONF:
                return HandleRegistry.getPointerOrZero(confHandle);
            default:
                return 0L;
        }
    }

    /**
     * Imports encrypted KInit
     * @param blob An encrypted KInit blob
     * @param passw A password for the blob
     * @param kid KID for the blob
     * @return Result of import as error
     */
    @Override
    public Error importEncryptedKInit(byte[] blob, String passw, String kid) {
        Logger.info(TAG, "Importing encrypted KInit");
        // Each call replaces keyInit with a new StoredKey, whose flags field doubles as the error
        // code returned.
        keyInit = new User.StoredKey(
                kid,
                getAuthKeyType()
        );
        long[] handlePtr = new long[1];
        byte[] flags = new byte[4];
        byte[] kidBytes = kid.getBytes(StandardCharsets.UTF_8);
        byte[] passwBytes = passw.getBytes(StandardCharsets.UTF_8);
        int result = NativeLibraryWrapper.importEncryptedKey(
                kidBytes,
                kidBytes.length,
                blob,
                passwBytes,
                passwBytes.length,
                handlePtr,
                flags
        );

        if(result != 0) {
            Logger.error(TAG, "Error in importEncryptedKey, result is " + result);
            // A wrong password maps to 5 and any other native failure to 37.
            keyInit.flags = (result == NativeLibraryWrapper.ERROR_INVALID_PASSWORD ? 5 : 37);
        }
        // createdAt takes the native handle, which buildRequest later uses as the KEY_INIT signing
        // key. counter takes the four imported flag bytes as an int.
        keyInit.createdAt = handlePtr[0];
        keyInit.counter = BytesUtils.bytesToInt(flags);
        Logger.debug(TAG, "Imported flags: " + keyInit.counter);
        return new Error(keyInit.flags);
    }

    @Override
    public void importEncryptedKConf(User user, byte[] encryptedKey, String activationCodeOrPassword, UserCallback callback) {

        // A non-activation import of kConf, so a wrong user password counts as a failed attempt
        // inside importKey. The callback runs synchronously.
        Error error = importKey(user, encryptedKey, activationCodeOrPassword, 1, false);

        if (error.getType() == 0) {
            callback.success(user);
        } else {
            callback.error(error);
        }
    }

    @Override
    public Error activate(User user) {
        final boolean useDefaultActivation = true;

        Logger.info(TAG, "Activating User. Default activation code is used: " + useDefaultActivation);

        final Error[] resultingError = new Error[1];
        // Uses the fixed default activation code. activateUser invokes the callback synchronously
        // and only through its Error overloads, so resultingError is set before the return.
        activateUser(
                user,
                "11111111",
                new UserCallback() {
                    @Override
                    public void success(User user) {
                        resultingError[0] = new Error(0);
                    }

                    @Override
                    public void error(Error error) {
                        resultingError[0] = error;
                    }

                    @Override
                    public void error(NetworkError error) {
                    }
                }
        );

        return resultingError[0];
    }
    /**
     * Activate new user
     * @param user A user to activate
     * @param activationCode An activation code
     * @param callback Result of activation as Callback
     */
    @Override
    public void activateUser(User user, String activationCode, UserCallback callback) {

        // Checks run in a fixed order: empty code gives 2, an already activated user gives
        // Error(0) through the error callback, and a key already usable gives 15.
        if (null == activationCode || activationCode.isEmpty()) {
            callback.error(new Error(2));
            return;
        }

        final User.ActivationState ACTIVATED = User.ActivationState.ACTIVATED;
        if (user.activationState == ACTIVATED) {
            Logger.warning(TAG, "No need for activation");
            callback.error(new Error(0));
            return;
        }

        if (user.authKeyBlob.getChecksum() != null && user.isReadyToSign()) {
            callback.error(new Error(15));
            return;
        }

        // kConf is imported before kAuth, both as activating imports, so wrong codes are not
        // counted as password attempts. A wrong-password result of 5 is reported as 10.
        Error kConfError = importKey(user, user.confirmKeyBlob.blob, activationCode, 1, true);

        Logger.info(TAG, "Imported encrypted kConf with result " + kConfError.getType());

        if (kConfError.getType() == 5) {
            callback.error(new Error(10));
            return;
        }

        if(kConfError.getType() != 0) {
            callback.error(kConfError);
            return;
        }

        Error kAuthError = importKey(user, user.authKeyBlob.blob, activationCode, 2, true);

        Logger.info(TAG, "Imported encrypted kAuth with result " + kAuthError.getType());

        if (kAuthError.getType() == 5) {
            callback.error(new Error(10));
            return;
        }

        if (kAuthError.getType() != 0) {
            callback.error(kAuthError);
            return;
        }

        Logger.debug(TAG, "Checking key flags");

        int authKeyFlags = user.authKeyFlags;
        int confKeyFlags = user.confirmKeyFlags;
        // The two keys must agree on bits 7, 9 and 0, and kAuth must have neither bit 5 nor bit 6
        // set; otherwise the result is 14. For example, auth 0x81 with conf 0x01 differ in bit 7,
        // and auth 0x20 has bit 5 set.
        if (
                ((authKeyFlags & (1 << 7)) != (confKeyFlags & (1 << 7)))
                        || ((authKeyFlags & (1 << 9)) != (confKeyFlags & (1 << 9)))
                        || ((authKeyFlags & 1) != (confKeyFlags & 1))
                        || ((authKeyFlags & ((1 << 5) | (1 << 6))) != 0)
                ) {
            callback.error(new Error(14));
            return;
        }

        user.activationState = ACTIVATED;
        callback.success(user);
    }

    @Override
    public int reset(User user) {

        // kAuth is freed only when its id still resolves to a nonzero native pointer, and then its
        // registry entry and id are removed.
        if (authHandle != 0 && HandleRegistry.getPointerOrZero(authHandle) != 0) {
            NativeLibraryWrapper.freeHandle(HandleRegistry.getPointerOrZero(authHandle));
            HandleRegistry.removeHandle(authHandle);
            authHandle = 0;
        }

        // ensureConfHandle may first import kConf from its blob, so a true result means a
        // registered handle now exists to free.
        if (ensureConfHandle(user)) {
            NativeLibraryWrapper.freeHandle(HandleRegistry.getPointerOrZero(confHandle));
            HandleRegistry.removeHandle(confHandle);
            confHandle = 0;
        }

        // The QR code is kept only while the device status is ApproveRequired.
        if (user.status != Device.DeviceStatus.ApproveRequired) {
            user.qrCode = null;
        }

        return 0;
    }

    @Override
    public boolean isReadyToSign(User user) {
        Logger.verbose(TAG, "isReadyToSign()");
        // Both checks may import keys from the stored blobs, so this query can change authHandle,
        // confHandle and the registry.
        return HandleRegistry.containsHandle(this.getAuthHandle(user)) && ensureConfHandle(user);
    }

    /**
     * Returns the kAuth registry id, not a pointer. When none resolves, it rebuilds kAuth from the
     * stored blob and returns the id that importKey set, or 0 on any failure.
     */
    protected long getAuthHandle(User user) {
        Logger.debug(TAG, "Current handle for kAuth: " + authHandle);
        long authHandlePtr = 0;
        if (0 != authHandle) {
            authHandlePtr = HandleRegistry.getPointerOrZero(authHandle);
            Logger.debug(TAG, "Got  handle for kAuth: " + authHandlePtr);
        }
        if (authHandle == 0 || authHandlePtr == 0) {
            if (user.authKeyBlob == null) {
                Logger.warning(TAG, "kAuth is null, handle won't be calculated");
                return 0;
            }
            // A missing checksum only logs a warning; verifyChecksum on the next steps still
            // decides.
            if (user.authKeyBlob.getChecksum() == null) {
                Logger.warning(TAG, "Checksum for kAuth is null, probably it has not been exported yet");
            }
            byte[] rightPart = user.authKeyBlob.decrypt(user.deriveKey());
            if (!user.authKeyBlob.verifyChecksum(rightPart)) {
                Logger.error(TAG, "Checksums don't match for KAuth after hardware decryption");
                return 0;
            }
            // A blob taken from the user's storage is imported with the fixed default password,
            // matching the password exportKeys uses for kAuth.
            Error importError = importKey(user, rightPart, "KrB+DDJh,.),7R5V", 2, false);
            if (importError.getType() != 0) {
                Logger.error(TAG, "Decoding KAuth with default password failed with result: " + importError.getMessage());
                return 0;
            }
        }
        return authHandle;
    }

    /**
     * Exports key auth and key conf
     * @param user A user whose keys are exported
     * @param password A password of the user: if kConf handle is set, kConf is exported with this
     *                 password; then (if previous one was successful) kAuth is exported with
     *                 default password
     * @param isNewPasswordInstalled Flag which shows new password (NOT last one) was installed
     * @param callback Callback that is called on success or error
     */
    @Override
    public void exportKeys(User user, String password, boolean isNewPasswordInstalled, UserCallback callback) {

        // kConf is exported only when an id is already set, and with the user's password. An error
        // stops the call before kAuth.
        if (confHandle != 0) {
            Error exportResult = exportKey(user, password, 1);
            if (exportResult.getType() != 0) {
                callback.error(exportResult);
                return;
            }
            Logger.debug(TAG, "KConf exported successfully");
        }

        // getAuthHandle may import kAuth first, so a kAuth that exists only as a blob is exported
        // again with the default password.
        long authKey = getAuthHandle(user);

        if (authKey != 0) {
            Error exportResult = exportKey(user, "KrB+DDJh,.),7R5V", 2);
            if (exportResult.getType() != 0) {
                callback.error(exportResult);
                return;
            }
            Logger.debug(TAG, "KAuth exported successfully");
        }

        callback.success(user);
    }

    @Override
    protected boolean meetsPasswordPolicy(String passw, int passwordPolicy) {
            // The policy int is used as an ordinal of PasswordPolicy. NoPolicy, Weak and Medium
            // need only 6 characters. Strong needs 8 plus an upper case letter, a lower case
            // letter and a digit, so "Abcdefg1" passes and "abcdefg1" fails.
            switch (PasswordPolicy.values()[passwordPolicy]) {
                case NoPolicy:
                case Weak:
                case Medium:
                    return (passw.length() >= 6);
                case Strong:
                    return (passw.length() >= 8)
                            && PasswordChecks.hasUppercase(passw)
                            && PasswordChecks.hasLowercase(passw)
                            && PasswordChecks.hasDigit(passw);
                default:
                    return false;
            }
    }

    /**
     * Type 2 means kAuth and type 1 means kConf; any other type always takes the derived id.
     */
    long getKeyHandle(byte keyType) {
        long keyHandle = 0L;

        switch (keyType) {
            case 2:
                keyHandle = authHandle;
                break;
            case 1:
                keyHandle = confHandle;
                break;
        }

        // With no current id, a deterministic id is derived from the hex of
        // sha256OfPassword(getUuid() + keyType), reduced by String.hashCode to int range. The same
        // uuid and type always give the same id. This lets ensureConfHandle find a kConf
        // registered earlier even after confHandle was cleared.
        if (keyHandle == 0L) {
            keyHandle = BytesUtils.toHexString(
                    CryptoHelper.sha256OfPassword(getUuid() + "" + keyType)
            ).hashCode();
        }

        Logger.verbose(TAG, "Handle of type " + keyType + ": " + keyHandle);

        return keyHandle;
    }

    /**
     * Checks if handle for kConf is availible. If it's not, tries to get blob (decrypt it) to import
     * and set handle for kConf
     * @param user A user for which handle has to be checked/set
     * @return false if blob can't be obtained and decrypted
     */
    private boolean ensureConfHandle(User user) {
        boolean confHandleIsAvailavle = false;

        // When confHandle is 0, the derived id is tried before falling back to the blob.
        if (confHandle == 0) {
            long possibleHandle = getKeyHandle((byte) 1);
            if (HandleRegistry.containsHandle(possibleHandle)) {
                confHandle = possibleHandle;
                confHandleIsAvailavle = true;
            }
        } else {
            confHandleIsAvailavle = HandleRegistry.containsHandle(confHandle);
        }
        if (!confHandleIsAvailavle) {
            if (user.confirmKeyBlob == null) {
                Logger.warning(TAG, "kConf is null, handle won't be calculated");
                return false;
            }
            byte[] rightPart = user.confirmKeyBlob.decrypt(user.deriveKey());
            if (!user.confirmKeyBlob.verifyChecksum(rightPart)) {
                Logger.error(TAG, "Checksums don't match for kConf after hardware decryption");
                return false;
            }

            // Only the default password is tried here. A kConf exported by exportKeys with the
            // user's password therefore fails to import, and the method returns false.
            Error importError = importKey(user, rightPart, "KrB+DDJh,.),7R5V", 1, false);

            if (importError.getType() != 0) {
                Logger.debug(TAG, "Decoding kHMAC with default password failed (result " + importError.getMessage() + "), probably it was encoded with user-defined password");
                return false;
            } else {
                Logger.debug(TAG, "kHMAC was decoded with default password");
            }
            return true;
        } else {
            Logger.debug(TAG, "handleHMac is correct");
            return true;
        }
    }

    private Error importKey(User user, byte[] userBlob, String password, int keyType, boolean isActivating) {
        Logger.info(TAG, "Importing encrypted " + (keyType == 1 ? "KConf" : "KAuth"));
        long[] handlePtr = new long[1];
        byte[] flags = new byte[4];
        // Imports the blob natively, bound to the user's ckeyId. The id and password bytes come
        // from getBytes() with no charset, unlike exportKey, which encodes them as UTF-8.
        int result = NativeLibraryWrapper.importEncryptedKey(
                user.ckeyId.getBytes(),
                user.ckeyId.getBytes().length,
                userBlob,
                password.getBytes(),
                password.getBytes().length,
                handlePtr,
                flags
        );
        if (result != 0) {
            Error returnedError;
            // Every wrong-password result returns 5. Only a user-typed password for kConf, outside
            // activation, is counted; the default activation code, the default kConf password and
            // kAuth imports only log.
            if (result == NativeLibraryWrapper.ERROR_INVALID_PASSWORD) {
                returnedError = new Error(5);
                if (isActivating && "11111111".equals(password)) {
                    Logger.info(TAG, (keyType == 1 ? "KConf" : "KAuth") + " was not decrypted with default activation code");
                } else if (keyType == 1 && "KrB+DDJh,.),7R5V".equals(password)) {
                    Logger.info(TAG, "KConf was not decrypted with default password");
                } else {
                    Logger.warning(TAG, (isActivating ? "Activation code" : "Password") + " is wrong for " + (keyType == 1 ? "KConf" : "KAuth"));
                    // Count unsuccessful attempts to enter the user-defined password for kConf
                    if (keyType == 1 && !isActivating) {
                        // The stored attempt count is decrypted, raised by one (2 becomes 3) and
                        // re-encrypted. The failure time is stored the same way, and the user is
                        // saved through storageManager.
                        int wrongAttemptsCount = BytesUtils.bytesToInt(
                                CryptoUtils.decrypt(user.encryptedWrongAttemptsCount, user.deriveKey())
                        ) + 1;
                        long lastWrongPasswordTime = CKey.getInstance().core.getCurrentTime();
                        byte[] reserveBytes = CryptoUtils.encrypt(
                                BytesUtils.intToBytes(wrongAttemptsCount),
                                user.deriveKey()
                        );
                        // Each failed encryption keeps the previous stored value and only logs.
                        if (reserveBytes == null) {
                            Logger.error(TAG, "Failed to encrypt number of unsuccessful attempts to enter password");
                        } else {
                            user.encryptedWrongAttemptsCount = reserveBytes;
                        }
                        reserveBytes = CryptoUtils.encrypt(
                                BytesUtils.longToBytes(lastWrongPasswordTime),
                                user.deriveKey()
                        );

                        if (reserveBytes == null) {
                            Logger.error(TAG, "Failed to encrypt time of last unsuccessful attempt to enter password");
                        } else {
                            user.encryptedLastWrongAttemptTime = reserveBytes;
                        }

                        CKey.getInstance().core.storageManager.updateUser(user);
                    }
                }
            } else {
                Logger.error(TAG, "Error in importEncryptedKey, result is " + result);
                returnedError = new Error(37, result);
            }
            return returnedError;
        }
        int importedFlags = BytesUtils.bytesToInt(flags);
        Logger.debug(TAG, "Imported flags: " + importedFlags);

        // A successful import reuses the current id for its type, or the derived id when it is 0,
        // and registers the new native handle under it.
        switch (keyType) {
            case 2:
                authHandle = getKeyHandle((byte) 2);
                HandleRegistry.addHandle(authHandle, new BasicHandle(handlePtr[0]));
                user.authKeyFlags = importedFlags;
                break;
            case 1:
                confHandle = getKeyHandle((byte) 1);
                HandleRegistry.addHandle(confHandle, new BasicHandle(handlePtr[0]));
                user.confirmKeyFlags = importedFlags;
                // A successful password entry resets the unsuccessful attempts counter
                if(BytesUtils.bytesToInt(
                        CryptoUtils.decrypt(user.encryptedWrongAttemptsCount, user.deriveKey())
                ) != 0 && !isActivating) {
                    long currentTime = CKey.getInstance().core.getCurrentTime();
                    user.encryptedWrongAttemptsCount = CryptoUtils.encrypt(
                            BytesUtils.intToBytes(0),
                            user.deriveKey()
                    );
                    user.encryptedLastWrongAttemptTime = CryptoUtils.encrypt(
                            BytesUtils.longToBytes(currentTime),
                            user.deriveKey()
                    );
                    CKey.getInstance().core.storageManager.updateUser(user);
                }
                break;
        }
        Logger.verbose(TAG, "Handle for key type " + keyType + " = " + handlePtr[0]);
        return new Error(0);
    }

    private Error exportKey(User user, String password, int keyType) {
        Logger.info(TAG, "Exporting " + (keyType == 1 ? "KConf" : "KAuth"));
        long keyHandlePtr = 0;
        int keyFlags = 0;
        switch (keyType) {
            case 2:
                // Export needs a set id for the key type; otherwise it returns 13.
                if (authHandle == 0) {
                    return new Error(13);
                }
                keyHandlePtr = HandleRegistry.getPointerOrZero(authHandle);
                keyFlags = user.authKeyFlags;
                break;
            case 1:
                if (confHandle == 0) {
                    return new Error(13);
                }
                keyHandlePtr = HandleRegistry.getPointerOrZero(confHandle);
                keyFlags = user.confirmKeyFlags;
        }

        int[] result = new int[1];
        byte[] flags = BytesUtils.intToBytes(keyFlags);
        Logger.debug(TAG, "Exporting flags: " + BytesUtils.toHexString(flags));
        // Exports with the HMAC algorithm constant and the key's current flags as 4 bytes. The
        // resulting blob replaces the user's stored KeyBlob for that key type.
        byte[] blob = NativeLibraryWrapper.exportKey(
                keyHandlePtr,
                user.ckeyId.getBytes(StandardCharsets.UTF_8),
                user.ckeyId.getBytes(StandardCharsets.UTF_8).length,
                password.getBytes(StandardCharsets.UTF_8),
                password.getBytes(StandardCharsets.UTF_8).length,
                NativeLibraryWrapper.CALG_GR3411_2012_256_HMAC,
                flags,
                result
        );
        if (blob == null) {
            Logger.error(TAG, "Error in exportKey, result is " + result[0]);
            return new Error(37, result[0]);
        }
        Logger.info(TAG, "Key exported, length = " + blob.length);
        if (keyType == 1) {
            user.confirmKeyBlob = new KeyBlob(blob);
        } else if (keyType == 2) {
            user.authKeyBlob = new KeyBlob(blob);
        }
        return new Error(0);
    }

    @Override
    public String toString() {
        return "ProtocolSdk{}";
    }

    /**
     * meetsPasswordPolicy indexes values() with the stored policy int, so the order of these
     * constants defines the meaning of each stored number.
     */
    enum PasswordPolicy {
        NoPolicy,
        Weak,
        Medium,
        Strong,
    }
}

/*
 * Handles the server's first response in SSK authentication: it sets the server value in the
 * native context, performs the operation, answers the server's random challenge and sends the
 * computed response, with AuthCompletionCallback finishing the flow. An incorrect password either
 * ends with error 5 or, when no attempts remain, first runs fictitiousStep with
 * PasswordRetryCallback. Type 45 network errors with no attempts and no lockout left go through
 * fictitiousStep with ErrorForwardCallback. Where it frees the context, it does so through
 * key.releaseContext rather than the raw handle.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

class KeyPerformStep extends ProtocolCryptoKey.SskFirstStepCallback {
    final ProtocolCryptoKey key;
    final long handle;
    final UserCallback callback;
    final NetworkManager networkManager;
    /**
     * One-element array that CryptoKeyGetParam writes its status into.
     */
    final int[] resultCode;

    KeyPerformStep(ProtocolCryptoKey key, User user, long secondaryHandle, byte[] clientA, long handle, UserCallback callback, NetworkManager networkManager, int[] resultCode) {
        super(user, secondaryHandle, clientA);
        this.key = key;
        this.handle = handle;
        this.callback = callback;
        this.networkManager = networkManager;
        this.resultCode = resultCode;
    }

    @Override
    public void success(SskResponse sskResponse) {
        Logger.debug("CryptoKeyProtocol", "Set param for serverB");
        // rc holds each native status locally; only the final GetParam call reports through the
        // shared resultCode array.
        int rc;
        if ((rc = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_SSK_SERVER_B, sskResponse.serverB, sskResponse.serverB.length)) != 0) {
            key.releaseContext();
            callback.error(new Error(37, rc));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Perform");
        if ((rc = NativeLibraryWrapper.CryptoKeyPerform(handle)) != 0)
        {
            // This native code is the one treated as a wrong password; every other non-zero
            // perform result ends with error 37.
            if (rc == -2146893819) {
                Logger.debug("CryptoKeyProtocol", "Password incorrect");

                // The attempts counter is stored encrypted under a key derived from the user and
                // is read back here as an int.
                int passwordAttemptsLeft = BytesUtils.bytesToInt(CryptoUtils.decrypt(user.encryptedPasswordAttemptsLeft, user.deriveKey()));

                Logger.debug("CryptoKeyProtocol", "passwordAttemptsLeft " + passwordAttemptsLeft);

                // With zero attempts left, PasswordRetryCallback reports the error after the
                // fictitious step; otherwise the user is saved and error 5 carries the native
                // code.
                if (passwordAttemptsLeft == 0)
                    fictitiousStep(networkManager, new PasswordRetryCallback(KeyPerformStep.this, rc));
                else {
                    CKey.getInstance().core.storageManager.updateUser(user);
                    key.releaseContext();
                    callback.error(new Error(5, rc));
                }
            } else {
                key.releaseContext();
                callback.error(new Error(37, rc));
            }
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Set param for auth request for random");
        // Пробиваем случайное число клиенту
        if ((rc = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_AUTH_REQUEST, sskResponse.random, sskResponse.random.length)) != 0) {
            key.releaseContext();
            callback.error(new Error(37, rc));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Get param for auth response for code");
        // Получаем код для сервера
        byte[] authResponse = NativeLibraryWrapper.CryptoKeyGetParam(handle, NativeLibraryWrapper.CRYPTOKEY_KCONF_RESPONSE, resultCode);
        if (resultCode[0] != 0) {
            key.releaseContext();
            callback.error(new Error(37, resultCode[0]));
            return;
        }

        // Отсылаем запрос
        networkManager.authenticateSsk(user, 0, authResponse, new AuthCompletionCallback(this));
    }

    @Override
    public void error(Error error) {
        CallbackInvoker.finishWithError(callback, error);
    }

    @Override
    public void error(NetworkError error) {
        long lockoutTimeout = BytesUtils.bytesToLong(CryptoUtils.decrypt(user.encryptedLockoutTimeout, user.deriveKey()));
        int passwordAttemptsLeft = BytesUtils.bytesToInt(CryptoUtils.decrypt(user.encryptedPasswordAttemptsLeft, user.deriveKey()));

        // Only type 45 together with a zero lockout timeout and zero attempts runs the fictitious
        // step; e.g. one attempt left skips it and the error is reported directly.
        if (error.getType() == 45 && lockoutTimeout == 0 && passwordAttemptsLeft == 0) {
            fictitiousStep(networkManager, new ErrorForwardCallback(KeyPerformStep.this, error));
        } else {
            CallbackInvoker.finishWithError(callback, error);
        }
    }
}

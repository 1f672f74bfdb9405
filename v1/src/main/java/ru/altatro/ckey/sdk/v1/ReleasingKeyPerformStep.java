/*
 * Variant of KeyPerformStep that reports to an SSK response callback instead of a user callback
 * and frees the context by its native handle. It sets the server value, performs the operation,
 * answers the server's random challenge and sends the response with the handle attached;
 * ReleaseForwardCallback then relays the server's reply. When the perform step fails the user is
 * reset, and an incorrect password with no attempts left first goes through fictitiousStep with
 * ResetAndReleaseCallback.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class ReleasingKeyPerformStep extends ProtocolCryptoKey.SskFirstStepCallback {
    final ProtocolCryptoKey key;
    final long handle;
    final ProtocolCryptoKey.SSKResponseCallback callback;
    final NetworkManager networkManager;
    /**
     * Shared one-element status slot; every native call in success writes its status into it, so
     * after a failure it holds the failing code.
     */
    final int[] resultCode;

    ReleasingKeyPerformStep(ProtocolCryptoKey key, User user, long secondaryHandle, byte[] clientA, int[] resultCode, long handle, ProtocolCryptoKey.SSKResponseCallback callback, NetworkManager networkManager) {
        super(user, secondaryHandle, clientA);
        this.key = key;
        this.resultCode = resultCode;
        this.handle = handle;
        this.callback = callback;
        this.networkManager = networkManager;
    }

    @Override
    public void success(SskResponse sskResponse) {
        Logger.debug("CryptoKeyProtocol", "Set param for serverB");
        resultCode[0] = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_SSK_SERVER_B, sskResponse.serverB, sskResponse.serverB.length);
        if (resultCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
            callback.error(new Error(37, resultCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Perform");
        resultCode[0] = NativeLibraryWrapper.CryptoKeyPerform(handle);
        if (resultCode[0] != 0)
        {
            // This native code is treated as a wrong password; any other perform failure resets
            // the user and ends with error 37 without the native code.
            if (resultCode[0] == -2146893819) {
                Logger.debug("CryptoKeyProtocol", "Password incorrect");

                int passwordAttemptsLeft = BytesUtils.bytesToInt(CryptoUtils.decrypt(user.encryptedPasswordAttemptsLeft, user.deriveKey()));

                Logger.debug("CryptoKeyProtocol", "passwordAttemptsLeft " + passwordAttemptsLeft);

                // With attempts left the user is saved, then reset, and error 5 is returned
                // without the native code; with none left ResetAndReleaseCallback does the same
                // after the fictitious step.
                if (passwordAttemptsLeft == 0)
                    fictitiousStep(networkManager, new ResetAndReleaseCallback(ReleasingKeyPerformStep.this));
                else {
                    CKey.getInstance().core.storageManager.updateUser(user);
                    user.reset();
                    NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
                    callback.error(new Error(5));
                }
            } else {
                user.reset();
                NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
                callback.error(new Error(37));
            }
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Set param for auth request for random");
        // Пробиваем случайное число клиенту
        resultCode[0] = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_AUTH_REQUEST, sskResponse.random, sskResponse.random.length);
        if (resultCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
            callback.error(new Error(37, resultCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Get param for auth response for code");
        // Получаем код для сервера
        byte[] authResponse = NativeLibraryWrapper.CryptoKeyGetParam(handle, NativeLibraryWrapper.CRYPTOKEY_KCONF_RESPONSE, resultCode);
        // The response bytes are used only once the status slot shows success; the auth request
        // then carries the native handle, where KeyPerformStep passes 0.
        if (resultCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
            callback.error(new Error(37, resultCode[0]));
            return;
        }

        // Отсылаем запрос
        networkManager.authenticateSsk(user, handle, authResponse, new ReleaseForwardCallback(this));
    }

    @Override
    public void error(Error error) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
        callback.error(error);
    }

    @Override
    public void error(NetworkError error) {
        // Same gate as in KeyPerformStep: only type 45 with zero lockout timeout and zero attempts
        // runs the fictitious step; any other network error releases the handle and is passed on.
        long lockoutTimeout = BytesUtils.bytesToLong(CryptoUtils.decrypt(user.encryptedLockoutTimeout, user.deriveKey()));
        int passwordAttemptsLeft = BytesUtils.bytesToInt(CryptoUtils.decrypt(user.encryptedPasswordAttemptsLeft, user.deriveKey()));

        if (error.getType() == 45 && lockoutTimeout == 0 && passwordAttemptsLeft == 0) {
            fictitiousStep(networkManager, new ReleaseErrorCallback(ReleasingKeyPerformStep.this, error));
        } else {
            NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
            callback.error(error);
        }
    }
}

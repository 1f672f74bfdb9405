/*
 * Handles the server answer to a key-configuration refresh: it feeds the new server value into the
 * native context, runs the operation and reads the new configuration key blob, then hands off to
 * KeyInfosLoadCallback, which goes on to KeysReinitCallback. The native handle, the user callback
 * and the one-element resultCode array are shared with those later callbacks, which reach them
 * through their refresh field. Every failure path here releases the native context before
 * reporting the error.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

class KeyConfRefreshCallback implements ProtocolCryptoKey.SSKResponseCallback {
    final ProtocolCryptoKey key;
    /**
     * One-element array so native calls can write their status back; the later callbacks in the
     * chain reuse the same slot.
     */
    final int[] resultCode;
    final long handle;
    final UserCallback callback;
    final User user;
    final NetworkManager networkManager;

    KeyConfRefreshCallback(ProtocolCryptoKey key, int[] resultCode, long handle, UserCallback callback, User user, NetworkManager networkManager) {
        this.key = key;
        this.resultCode = resultCode;
        this.handle = handle;
        this.callback = callback;
        this.user = user;
        this.networkManager = networkManager;
    }

    @Override
    public void success(SskResponse sskResponse) {
        // The server sends the expiry in seconds and it is kept in milliseconds, e.g. 60 becomes
        // 60000.
        long sessionExpiresAt = sskResponse.sessionExpiresAt * 1000L;

        Logger.debug("CryptoKeyProtocol", "Set param for serverB");
        resultCode[0] = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_SSK_NEW_SERVER_B, sskResponse.serverB, sskResponse.serverB.length);
        if (resultCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
            callback.error(new Error(37, resultCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Perform");
        resultCode[0] = NativeLibraryWrapper.CryptoKeyPerform(handle);
        if (resultCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
            callback.error(new Error(37, resultCode[0]));
            return;
        }

        Logger.debug("CryptoKeyProtocol", "Get param for new kConf");
        // The context stays open past this point because KeyInfosLoadCallback still needs it to
        // derive new masks.
        byte[] newKConf = NativeLibraryWrapper.CryptoKeyGetParam(handle, NativeLibraryWrapper.CRYPTOKEY_CONF_KEY_BLOB, resultCode);
        if (resultCode[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
            callback.error(new Error(37, resultCode[0]));
            return;
        }

        // Перестраиваем ключи — сначала получаем параметры ключей пользователя
        KeysManagerNonQual.getKeysForUser(user, new KeyInfosLoadCallback(this, newKConf, sessionExpiresAt));
    }

    @Override
    public void error(Error error) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
        callback.error(error);
    }

    @Override
    public void error(NetworkError error) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(handle);
        callback.error(error);
    }
}

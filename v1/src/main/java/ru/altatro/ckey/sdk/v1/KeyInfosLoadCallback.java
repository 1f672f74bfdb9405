/*
 * Second link of the key-configuration refresh chain: for each loaded key info from the
 * distributed-key source, the stored client mask is passed back into the native context and a new
 * mask is read out and written into that KeyInfo in memory. The server is then asked to confirm
 * the change, and KeysReinitCallback stores the updated list.
 */
package ru.altatro.ckey.sdk.v1;

import java.util.List;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeyInfosCallback;

class KeyInfosLoadCallback implements KeyInfosCallback {
    final KeyConfRefreshCallback refresh;
    final byte[] newKConf;
    final long sessionExpiresAt;

    KeyInfosLoadCallback(KeyConfRefreshCallback refresh, byte[] newKConf, long sessionExpiresAt) {
        this.refresh = refresh;
        this.newKConf = newKConf;
        this.sessionExpiresAt = sessionExpiresAt;
    }

    @Override
    public void success(List<KeyInfo> keyInfoList) {
        for (KeyInfo keyInfo : keyInfoList) {
            // Получаем всё, что нужно для ДСК
            if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.distributeKey)) {
                // The stored mask is Base64 text; it is decoded to bytes for the native call, and
                // the new mask is encoded back the same way below.
                byte[] oldDmask = BytesUtils.decodeBase64(keyInfo.dskClientDmask);
                // Возвращаем в либу предыдущую Dmask
                refresh.resultCode[0] = NativeLibraryWrapper.CryptoKeySetParam(refresh.handle, NativeLibraryWrapper.CRYPTOKEY_CLIENT_D_MASK, oldDmask, oldDmask.length);
                // A failure on any key stops the loop and the whole refresh, so masks already
                // updated earlier in the list stay only in memory.
                if (refresh.resultCode[0] != 0) {
                    NativeLibraryWrapper.CryptoKeyReleaseContext(refresh.handle);
                    refresh.callback.error(new Error(37, refresh.resultCode[0]));
                    return;
                }
                // получаем новую Dmask
                byte[] newDMask = NativeLibraryWrapper.CryptoKeyGetParam(refresh.handle, NativeLibraryWrapper.CRYPTOKEY_CLIENT_NEW_D_MASK, refresh.resultCode);
                if (refresh.resultCode[0] != 0) {
                    NativeLibraryWrapper.CryptoKeyReleaseContext(refresh.handle);
                    refresh.callback.error(new Error(37, refresh.resultCode[0]));
                    return;
                }
                keyInfo.dskClientDmask = BytesUtils.encodeBase64(newDMask);
            }
        }

        // The storage manager is reached through the singleton, so an absent instance ends the
        // refresh with error 53 after releasing the context.
        if(CKey.getInstance() == null) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(refresh.handle);
            refresh.callback.error(new Error(53));
            return;
        }

        StorageManager storage = CKey.getInstance().core.storageManager;

        refresh.networkManager.confirmSskChange(refresh.user, refresh.handle, new KeysReinitCallback(this, storage, keyInfoList));
    }

    @Override
    public void error(Error error) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(refresh.handle);
        refresh.callback.error(error);
    }
}

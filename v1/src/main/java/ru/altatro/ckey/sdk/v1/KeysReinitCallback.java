/*
 * Last link of the key-configuration refresh chain, run once the server confirms the change: it
 * wraps the new configuration blob, re-encrypts it under the user's derived key, stores the user
 * and the updated key infos, reinitialises the keys in the native library and releases the context
 * before reporting success.
 */
package ru.altatro.ckey.sdk.v1;

import java.util.List;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class KeysReinitCallback implements NetworkCallback {
    final KeyInfosLoadCallback loader;
    final StorageManager storage;
    final List<KeyInfo> keyInfoList;

    KeysReinitCallback(KeyInfosLoadCallback loader, StorageManager storage, List<KeyInfo> keyInfoList) {
        this.loader = loader;
        this.storage = storage;
        this.keyInfoList = keyInfoList;
    }

    @Override
    public void success() {
        loader.refresh.user.confirmKeyBlob = new KeyBlob(loader.newKConf);
        loader.refresh.user.confirmKeyBlob.updateChecksum();
        // If re-encryption fails, nothing is stored and the caller gets error 38.
        if (!loader.refresh.user.confirmKeyBlob.reencrypt(loader.refresh.user.deriveKey())) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(loader.refresh.handle);
            Logger.error("CryptoKeyProtocol", "Hardware encryption failed for KConf");
            loader.refresh.callback.error(new Error(38));
            return;
        }
        // обновляем запись в хранилище
        storage.updateUser(loader.refresh.user);

        // сохраняем обновлённые KeyInfo
        for (KeyInfo keyInfo : keyInfoList) {
            CKey.getInstance().core.storageManager.updateKeyInfo(keyInfo);
        }

        // И переинициализируем ключи в либе

        loader.refresh.resultCode[0] = ((ProtocolCryptoKey) loader.refresh.user.protocol).reinitAfterPasswordChange(loader.refresh.user.protocol.getUuid(), loader.refresh.handle, loader.sessionExpiresAt);
        // A non-zero reinit result is only logged; the refresh still reports success because the
        // new blob and key infos are already saved.
        if (loader.refresh.resultCode[0] != 0) {
            Logger.warning("CryptoKeyProtocol", "Reinit failure");
        }

        // The context is released on both outcomes, and only after reinit has used the handle.
        NativeLibraryWrapper.CryptoKeyReleaseContext(loader.refresh.handle);
        CallbackInvoker.finishWithSuccess(loader.refresh.callback, loader.refresh.user);
    }

    @Override
    public void error(NetworkError error) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(loader.refresh.handle);
        loader.refresh.callback.error(error);
    }
}

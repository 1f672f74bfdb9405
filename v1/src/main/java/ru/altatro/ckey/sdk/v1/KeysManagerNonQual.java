package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoRestorationCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfosCallback;
import ru.altatro.ckey.sdk.v1.utils.KeysSourceIdentifierCallback;

/**
 * Static entry points for key management. Each one checks CKey.getInstance() first and reports
 * Error(53), or an empty list, when the SDK is not initialized. createKeyPair, createBackup and
 * restoreBackup do their work on a new thread, but validation errors reach the callback on the
 * caller's thread.
 */
public final class KeysManagerNonQual extends CallbackInvoker {
    /**
     * Method ListKeys is deprecated, use listKeys(KeyInfosCallback) instead.
     * @deprecated {@link KeysManagerNonQual#listKeys(KeyInfosCallback)}.
     * @return list of keys info
     */

    @Deprecated
    public static @NonNull List<KeyInfo> listKeys() {
        // When the SDK is not initialized this returns an empty list rather than an error, so
        // callers cannot tell "no keys" from "not initialized".
        Logger.debug("KeysManagerNonQual", "Deprecated listKeys()");
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            return new ArrayList<>();
        }

        return CKey.getInstance().core.storageManager.listKeys();
    }

    /**
     * Loads all keys info
     * @param callback - KeyInfo object with keys info
     */

    public static void listKeys(@NonNull KeyInfosCallback callback) {
        // The callback runs synchronously, before this method returns.
        Logger.debug("KeysManagerNonQual", "listKeys()");
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            callback.error(new Error(53));
            return;
        }
        callback.success(CKey.getInstance().core.storageManager.listKeys());
    }

    /**
     * Loads keys source for user with current certificate id
     * Deprecated, use getKeysSourceIdentifier(User, String, KeysSourceIdentifierCallback) instead
     *
     * @deprecated {@link KeysManagerNonQual#getKeysSourceIdentifier(User, String, KeysSourceIdentifierCallback)}.
     * @param user for whom we get keys source
     * @param ckeyCertId - certificate id of the registered keys
     * @return keys source identifier
     */

    @Deprecated
    public static @Nullable KeysSourceIdentifier getKeysSourceIdentifier(User user, String ckeyCertId) {
        // Returns the first match in storage order, or null when none matches. A null ckeyCertId
        // matches a key with a null certificateId, because Objects.equals treats two nulls as
        // equal.
        return getKeysForUser(user).stream()
                .filter(e -> Objects.equals(e.certificateId, ckeyCertId))
                .findFirst()
                .map(KeyInfo::getKeysSourceIdentifier)
                .orElse(null);
    }

    /**
     * Loads keys source for user with current certificate id
     *
     * @param user for whom we get keys source
     * @param ckeyCertId - certificate id of the registered keys
     * @param callback keys source identifier
     */

    public static void getKeysSourceIdentifier(@NonNull User user, @Nullable String ckeyCertId, @NonNull KeysSourceIdentifierCallback callback) {
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            callback.error(new Error(53));
            return;
        }
        getKeysForUser(user, new KeyInfosCallback() {
            @Override
            public void success(List<KeyInfo> keyInfos) {
                // The matching rule is the same as above. success receives null when no key
                // matches.
                Optional<KeyInfo> keyInfo = keyInfos.stream().filter(e -> Objects.equals(e.certificateId, ckeyCertId)).findFirst();
                KeysSourceIdentifier result = keyInfo.map(KeyInfo::getKeysSourceIdentifier).orElse(null);
                callback.success(result);
            }

            @Override
            public void error(Error error) {
                callback.error(error);
            }

        });
    }

    /**
     * Loads keys info for specific user. Method getKeysForUser(user) is deprecated, use getKeysForUser(user, KeyInfosCallback) instead.
     *
     * @deprecated {@link KeysManagerNonQual#getKeysForUser(User, KeyInfosCallback)}.
     * @param user for whom that keys info
     * @return keys
     */

    @Deprecated
    public static @NonNull List<KeyInfo> getKeysForUser(@NonNull User user) {
        Logger.debug("KeysManagerNonQual", "getKeysForUser() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            return new ArrayList<>();
        }
        // Keys are selected by user.userId only.
        return CKey.getInstance().core.storageManager.listKeysForUser(user.userId);
    }

    /**
     * Loads keys info for specific user
     *
     * @param user for whom that keys info
     * @param callback keys
     */
    public static void getKeysForUser(@NonNull User user, @NonNull KeyInfosCallback callback) {
        Logger.debug("KeysManagerNonQual", "getKeysForUser() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            callback.error(new Error(53));
            return;
        }

        callback.success(CKey.getInstance().core.storageManager.listKeysForUser(user.userId));
    }

    /**
     * Create new key pair. Key info must be created before as new KeyInfo()
     *
     * @param user for whom to create keys info
     * @param keyInfo new key info
     * @param keysSource qualified source
     * @param callback account info with new keys
     */

    public static void createKeyPair(@NonNull User user, @NonNull KeyInfo keyInfo, @NonNull KeysSource keysSource, @Nullable KeyInfoCallback callback) {
        Logger.debug("KeysManagerNonQual", "createKeyPair() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }

        final CKeyCore core = CKey.getInstance().core;

        // keyInfo is mutated from this thread, so the caller's object changes after the method
        // returns.
        new Thread(() -> {
            Logger.info("KeysManagerNonQual", "Creating key with provider "
                    + keyInfo.provName
                    + " of type "
                    + keyInfo.provType
                    + " in container named "
                    + keyInfo.containerName);
            // The PIN comes from the source. A local generic source derives it from userId and is
            // checked first. A pin-accessible source supplies its own. Any other source yields
            // Error(4) before the native call.
            String pin = null;
            if (keysSource instanceof KeysSourceLocalGeneric) {
                pin = KeyInfo.generatePin(user.userId);
            } else if (keysSource instanceof KeysSourcePinAccessible) {
                pin = ((KeysSourcePinAccessible) keysSource).getPin();
            }

            if (pin == null || pin.isEmpty()) {
                CallbackInvoker.finishWithError(callback, new Error(4));
                return;
            }
            // PUK and media filter are passed only when the source implements the matching
            // interface; otherwise null goes to the native layer.
            String puk = null;
            if (keysSource instanceof KeysSourcePukInitializable) {
                puk = ((KeysSourcePukInitializable) keysSource).getPuk();
                if (puk != null) {
                    Logger.info("KeysManagerNonQual", "Creating key with set PUK-code");
                }
            }
            String mediaFilter = null;
            if (keysSource instanceof KeysSourceMediaQuerable) {
                mediaFilter = ((KeysSourceMediaQuerable) keysSource).getMediaFilter();
                Logger.info("KeysManagerNonQual", "Creating key with media filter: " + mediaFilter);
            }

            // This is the out parameter for the native result code.
            int[] result = new int[1];
            String fullContainerName = NativeLibraryWrapper.createKey(keyInfo.provName,
                    keyInfo.provType,
                    keyInfo.isExportable,
                    keyInfo.containerName,
                    pin,
                    puk,
                    mediaFilter,
                    result);
            Logger.info("KeysManagerNonQual", "Generated key pair with result: 0x" + Integer.toHexString(result[0]));

            // Native result codes are mapped to SDK error codes
            if (result[0] == 0) {
                Logger.info("KeysManagerNonQual", "Assigned full container name " + fullContainerName);
                // The generated name is replaced with the full container name returned by the
                // native layer before storing.
                keyInfo.containerName = fullContainerName;
                keyInfo.keysSourceIdentifier = keysSource.getIdentifier();

                if (core.storageManager.addKeyInfo(keyInfo)) {
                    CallbackInvoker.finishWithSuccess(callback, user, keyInfo);
                } else {
                    CallbackInvoker.finishWithError(callback, new Error(6));
                }
            } else if (result[0] == -2146434961) {
                CallbackInvoker.finishWithError(callback, new Error(51));
            } else if (result[0] == -2146434965) {
                CallbackInvoker.finishWithError(callback, new Error(5));
            } else if (result[0] == -2146434962) {
                CallbackInvoker.finishWithError(callback, new Error(21));
            } else {
                CallbackInvoker.finishWithError(callback, new Error(37, result[0]));
            }
        }).start();
    }

    /**
     * Create new key pair with default key source LOCAL_GENERIC
     *
     * @param user for whom to create keys
     * @param callback account info with new keys
     */

    public static void createKeyPair(@NonNull User user, @Nullable KeyInfoCallback callback) {
        Logger.debug("KeysManagerNonQual", "createKeyPair() [default] for " + user);
        // The default key info gets a random UUID container name and a local generic source.
        KeyInfo keyInfo = new KeyInfo(user.userId);
        KeysSource keysSource = new KeysSourceLocalGeneric();
        createKeyPair(user, keyInfo, keysSource, callback);
    }

    /**
     * Delete specific key pair from key storage.
     *
     * @param keyInfo key to delete
     * @return Error object with deletion results
     */

    public static @NonNull Error deleteKeyPair(@NonNull KeyInfo keyInfo) {
        Logger.debug("KeysManagerNonQual", "deleteKeyPair() for " + keyInfo);
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            return new Error(53);
        }

        // Only the native container is removed; the stored KeyInfo is not touched here. Success is
        // returned as Error(0).
        int result = NativeLibraryWrapper.deleteKeyPair(keyInfo.provName, keyInfo.provType, keyInfo.containerName);
        Logger.info("KeysManagerNonQual", "Deleted key with result: " + result);
        if (result == 0) {
            return new Error(0);
        } else {
            return new Error(37, result);
        }
    }


    /**
     * Create existing key container backup
     *
     * @param keyInfoToBackup info of the key to back up
     * @param password for access to backup
     * @param callback backup data
     */
    public static void createBackup(@NonNull KeyInfo keyInfoToBackup, @NonNull String password, @NonNull KeyInfoBackupCallback callback) {
        createBackup(keyInfoToBackup, password, null, callback);
    }

    /**
     * Create existing key container backup with custom PIN
     *
     * @param keyInfoToBackup - info of the key to back up
     * @param password - for access to backup
     * @param pin - custom pin for key container, instead of generating from userID
     * @param callback - callback with backup data
     */
    public static void createBackup(@NonNull KeyInfo keyInfoToBackup, @NonNull String password, @Nullable String pin, @NonNull KeyInfoBackupCallback callback) {
        Logger.debug("KeysManagerNonQual", "createBackup() for " + keyInfoToBackup);
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }

        final CKeyCore core = CKey.getInstance().core;

        if (password.isEmpty()) {
            CallbackInvoker.finishWithError(callback, new Error(4));
            return;
        }

        // We can backup only local keys
        if (!keyInfoToBackup.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric) && !keyInfoToBackup.keysSourceIdentifier.equals(KeysSourceIdentifier.local)) {
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }

        final String finalPin;
        // A non-null pin is used even when empty, and then fails with Error(4). Only null triggers
        // derivation from userId.
        if (pin != null) {
            finalPin = pin;
        } else {
            finalPin = KeyInfo.generatePin(keyInfoToBackup.userId);
        }
        if (finalPin == null || finalPin.isEmpty()) {
            CallbackInvoker.finishWithError(callback, new Error(4));
            return;
        }

        // The callback is invoked from the backup thread.
        new Thread(() -> BackupsManager.createKeysBackup(core, keyInfoToBackup, finalPin, password, callback)).start();
    }

    /**
     * Try import existing key backup
     *
     * @param backup string with backup data
     * @param unblockWord for access to backup
     * @param callback with key info
     */
    public static void restoreBackup(@NonNull String backup, @NonNull String unblockWord, @Nullable String pin, @NonNull KeyInfoRestorationCallback callback) {
        // pin is passed through unchanged, null included. No PIN is derived here, unlike in
        // createBackup.
        Logger.debug("KeysManagerNonQual", "importFromBackup()");
        if (CKey.getInstance() == null) {
            Logger.error("KeysManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }

        final CKeyCore core = CKey.getInstance().core;

        // Only unblockWord is checked for emptiness; the backup string goes to the thread as
        // given.
        if (unblockWord.isEmpty()) {
            CallbackInvoker.finishWithError(callback, new Error(4));
            return;
        }

        new Thread(() -> BackupsManager.restoreKeysBackup(core, backup, unblockWord, pin, callback)).start();
    }

    /**
     * Try import existing key backup
     *
     * @param backup string with backup data
     * @param unblockWord for access to backup
     * @param callback with key info
     */
    public static void restoreBackup(@NonNull String backup, @NonNull String unblockWord, @NonNull KeyInfoRestorationCallback callback) {
        restoreBackup(backup, unblockWord, null, callback);
    }
}

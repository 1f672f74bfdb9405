/*
 * Builds and restores password-protected JSON backups of two kinds: a user's exported
 * authentication and confirmation keys with device metadata, and one key container's files from
 * the app's cprocsp/keys directory together with its PIN. Creation turns the secret parts into
 * JSON, encrypts them through the native library with the recovery password, and adds an HMAC of
 * the plaintext under a PBKDF2 key salted from the user id, plus the plaintext length and the
 * format version. Restoration reverses this: parse, decrypt, trim to the recorded length,
 * recompute and compare the HMAC, and only then rebuild native key handles or write container
 * files. Each entry method reports its result through the supplied callback instead of a return
 * value, and the nested enums fix the JSON key names that both directions must agree on.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoRestorationCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Holds only static helpers, so it is never instantiated. Each entry method ends every path in one
 * CallbackInvoker finish call followed by a return, or a call whose own callbacks finish it.
 */
abstract class BackupsManager {

    /**
     * Top-level keys of a user backup. Only encryptedData is secret; name and deviceInfo stay
     * readable, so the user id used for the HMAC salt can be read before decryption.
     */
    protected enum UserBackupFields {
        KEY_NAME("name"),
        DEVICE_INFO("deviceInfo"),
        ENCRYPTED_DATA("encryptedData"),
        DATA_LENGTH("dataLength"),
        VERSION("version"),
        HMAC("hmac");

        /**
         * The literal key written to and read from the JSON; renaming it breaks reading of
         * existing backups.
         */
        private final String jsonName;

        UserBackupFields(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Keys inside the encrypted payload of a user backup; fingerprint and passwordPolicy are
     * optional on restore, while both encrypted keys are required.
     */
    protected enum UserEncryptedData {
        ENCRYPTED_KAUTH("encryptedKAuth"),
        ENCRYPTED_KCONF("encryptedKConf"),
        FINGERPRINT("fingerprint"),
        PASSWORD_POLICY("passwordPolicy");

        private final String jsonName;

        UserEncryptedData(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Keys of the plaintext deviceInfo object. On restore, uid, kid, serviceUrl, notAfter and
     * notBefore are required, while alias, externalId and userName are optional; state is written
     * but not read back.
     */
    protected enum DeviceInfo {
        ALIAS("alias"),
        KID("kid"),
        USER_ID("uid"),
        SERVICE_URL("serviceUrl"),
        USER_NAME("userName"),
        STATE("state"),
        NOT_AFTER("notAfter"),
        NOT_BEFORE("notBefore"),
        EXTERNAL_ID("externalId");

        private final String jsonName;

        DeviceInfo(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Top-level keys of a key-container backup. keyInfo stays plaintext, because its user id feeds
     * the salt and its provider and container names feed the PIN change.
     */
    protected enum KeysBackupFields {
        KEY_INFO("keyInfo"),
        ENCRYPTED_DATA("encryptedData"),
        DATA_LENGTH("dataLength"),
        VERSION("version"),
        HMAC("hmac");

        private final String jsonName;

        KeysBackupFields(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Keys inside the encrypted payload of a key-container backup: the current PIN, the container
     * directory name and a map from file name to Base64 file content.
     */
    protected enum KeysEncryptedData {
        PIN("pin"),
        CONTAINER_NAME("name"),
        FILES("files");

        private final String jsonName;

        KeysEncryptedData(String jsonName) {
            this.jsonName = jsonName;
        }
    }

    /**
     * Produces a user backup string. The order is fixed: export keys, export device info, build
     * the secret JSON, encrypt, derive the KEK, HMAC, then assemble. Any failure stops further
     * work and reports a single error.
     */
    protected static void createUserBackup(CKeyCore coreRef,
                                           User user,
                                           String recoveryPassword,
                                           UserBackupCallback callback) {
        // The same UTF-8 bytes serve as the native encryption password, the wrapping password for
        // the exported keys and the PBKDF2 input, so restore must encode the password exactly the
        // same way.
        final byte[] passwordBytes = recoveryPassword.getBytes(StandardCharsets.UTF_8);
        // Wraps the authentication and confirmation keys under the recovery password itself;
        // importUserKeys later unwraps them with the same bytes.
        final ExportedSymmetricKeys keys = exportSymmetricKeys(user, passwordBytes);

        if (keys.error != null) {
            Logger.error("BackupsManager", "Failed to export symmetric keys: " + keys.error.getMessage());
            CallbackInvoker.finishWithError(callback, keys.error);
            return;
        }

        // The device info stays outside the encrypted payload, so the restore side can read uid
        // for the salt before it decrypts.
        final JSONObject userInfoJson = exportUserDeviceInfo(user);
        if (userInfoJson == null) {
            Logger.error("BackupsManager", "Failed to export User data");
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        // Secret payload: both wrapped keys as Base64, the optional fingerprint and the password
        // policy. It is encrypted as a whole below.
        final JSONObject jsonToEncrypt = new JSONObject();

        try {
            jsonToEncrypt.put(UserEncryptedData.ENCRYPTED_KAUTH.jsonName, BytesUtils.encodeBase64(keys.encryptedKAuth));
            jsonToEncrypt.put(UserEncryptedData.ENCRYPTED_KCONF.jsonName, BytesUtils.encodeBase64(keys.encryptedKConf));

            // The fingerprint is included only when the user has one set. A stored encrypted copy
            // is preferred; without one, the core's current device fingerprint is used.
            if (user.fingerprintSet) {
                final byte[] encryptedFingerprint = user.encryptedFingerprint;

                if (encryptedFingerprint != null) {
                    // The stored fingerprint is encrypted under the user's derived key, so it is
                    // decrypted here to travel as plain text inside the recovery-password
                    // encryption; a null result aborts the backup.
                    final byte[] fingerprint = CryptoUtils.decrypt(encryptedFingerprint, user.deriveKey());

                    if (fingerprint == null) { //Failed to decrypt encrypted fingerprint
                        CallbackInvoker.finishWithError(callback, new Error(11));
                        return;
                    }

                    jsonToEncrypt.put(UserEncryptedData.FINGERPRINT.jsonName, new String(fingerprint));
                } else {
                    jsonToEncrypt.put(UserEncryptedData.FINGERPRINT.jsonName, coreRef.getDeviceFingerprint());
                }
            }

            // Written as returned by readPasswordPolicy; importUserKeys reads it back with getInt
            // and falls back to 0 when it is missing.
            jsonToEncrypt.put(UserEncryptedData.PASSWORD_POLICY.jsonName, user.readPasswordPolicy());
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to construct JSON for backup", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        final JSONObject finalBackup = new JSONObject();

        // These exact bytes are encrypted, measured for dataLength and HMACed, so restore must
        // rebuild the same byte sequence by trimming the decrypted output.
        final byte[] plain = jsonToEncrypt.toString().getBytes(StandardCharsets.UTF_8);

        // The native call reports its status code through this one-element array; the code is
        // logged and placed in the error when encryption returns null.
        final int[] resultHolder = new int[1];
        final byte[] encrypted = NativeLibraryWrapper.encryptData(passwordBytes, passwordBytes.length,
                plain, plain.length, resultHolder);

        if (encrypted == null) {
            Logger.error("BackupsManager", "Failed to encrypt backup with error " + resultHolder[0]);
            CallbackInvoker.finishWithError(callback, new Error(37, resultHolder[0]));
            return;
        }

        // New backups are always written as version 2, which selects the digest-based salt in
        // makeSaltBytes. Restore treats a missing version as 1.
        final int actualBackupVersion = 2;

        // PBKDF2 over the recovery password with 2000 iterations gives a 32-byte KEK. Example: for
        // user id "u1" and version 2 the salt is the GOST 34.11 digest of the bytes of "u1", not
        // the two raw bytes.
        final byte[] kek = Pbkdf2.pbkdf2(passwordBytes, makeSaltBytes(user.userId, actualBackupVersion), 2000, 32);

        if (kek == null) {
            Logger.error("BackupsManager", "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new Error(43));
            return;
        }

        // The HMAC covers the plaintext, not the ciphertext, so a restore can only check it after
        // decrypting and trimming to dataLength.
        final byte[] hmac = CryptoHelper.hmacGost3411(kek, plain);

        if (hmac == null) {
            Logger.error("BackupsManager", "Failed to generate hmac");
            CallbackInvoker.finishWithError(callback, new Error(43));
            return;
        }

        try {
            finalBackup.put(UserBackupFields.KEY_NAME.jsonName, user.name);
            finalBackup.put(UserBackupFields.DEVICE_INFO.jsonName, userInfoJson);
            finalBackup.put(UserBackupFields.ENCRYPTED_DATA.jsonName, BytesUtils.encodeBase64(encrypted));
            // The plaintext length is kept so restore can cut the decrypted buffer back to the
            // bytes that were HMACed. Example: a 300-byte payload is stored as dataLength 300
            // whatever size the native output has.
            finalBackup.put(UserBackupFields.DATA_LENGTH.jsonName, plain.length);
            finalBackup.put(UserBackupFields.VERSION.jsonName, actualBackupVersion);
            finalBackup.put(UserBackupFields.HMAC.jsonName, BytesUtils.encodeBase64(hmac));

            Logger.debug("BackupsManager", "Final json: " + finalBackup);

            // The callback receives the whole backup as a JSON string; the caller decides where to
            // store it.
            CallbackInvoker.finishWithSuccess(callback, finalBackup.toString());
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to construct final JSON", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
        }
    }

    /**
     * Produces a key-container backup: finds the container matching keyInfo on disk, adds the
     * supplied PIN to its payload, encrypts that payload with the recovery password and HMACs it
     * in the same way as a user backup. Any export failure, whatever its cause, is reported as
     * Error(44).
     */
    protected static void createKeysBackup(CKeyCore coreRef,
                                           KeyInfo keyInfo,
                                           String pin,
                                           String recoveryPassword,
                                           KeyInfoBackupCallback callback) {

        // exportKeysInfo returns either an error or both JSON parts; the null check on error is
        // the only success test used here.
        final ExportedKeysInfo exportedKeysInfo = exportKeysInfo(coreRef, keyInfo);
        if (exportedKeysInfo.error != null) {
            Logger.error("BackupsManager", "Failed to export keys info: " + exportedKeysInfo.error.getMessage());
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        final JSONObject finalJson = new JSONObject();
        try {
            finalJson.put(KeysBackupFields.KEY_INFO.jsonName, exportedKeysInfo.keyInfoJson);
            // The PIN goes inside the container JSON, which is the part that gets encrypted;
            // keyInfo stays in the outer plaintext object.
            exportedKeysInfo.containerJson.put(KeysEncryptedData.PIN.jsonName, pin);
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to construct JSON for backup", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        final byte[] recoveryPasswordBytes = recoveryPassword.getBytes(StandardCharsets.UTF_8);
        final byte[] containerBytes = exportedKeysInfo.containerJson.toString().getBytes(StandardCharsets.UTF_8);

        int[] resultHolder = new int[1];
        // Encrypted with the recovery password alone; unlike the user backup, no key wrapping
        // happens before this step.
        byte[] encrypted = NativeLibraryWrapper.encryptData(recoveryPasswordBytes, recoveryPasswordBytes.length, containerBytes, containerBytes.length, resultHolder);

        if (encrypted == null) {
            Logger.error("BackupsManager", "Failed to encrypt backup with error " + resultHolder[0]);
            CallbackInvoker.finishWithError(callback, new Error(37, resultHolder[0]));
            return;
        }

        final int actualBackupVersion = 2;

        // The salt comes from keyInfo.userId, which restoreKeysBackup reads back from the
        // plaintext keyInfo object to derive the same KEK.
        final byte[] kek = Pbkdf2.pbkdf2(recoveryPasswordBytes, makeSaltBytes(keyInfo.userId, actualBackupVersion), 2000, 32);

        if (kek == null) {
            Logger.error("BackupsManager", "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new Error(43));
            return;
        }

        // HMAC over the plaintext container bytes, matching the bytes that restoreKeysBackup
        // verifies after trimming.
        final byte[] hmac = CryptoHelper.hmacGost3411(kek, containerBytes);

        if (hmac == null) {
            Logger.error("BackupsManager", "Failed to generate hmac");
            CallbackInvoker.finishWithError(callback, new Error(43));
            return;
        }

        // keyInfo was added to finalJson earlier; these fields complete the object, so a failure
        // here leaves no partial backup reported as success.
        try {
            finalJson.put(KeysBackupFields.ENCRYPTED_DATA.jsonName, BytesUtils.encodeBase64(encrypted));
            finalJson.put(KeysBackupFields.DATA_LENGTH.jsonName, containerBytes.length);
            finalJson.put(KeysBackupFields.VERSION.jsonName, actualBackupVersion);
            finalJson.put(KeysBackupFields.HMAC.jsonName, BytesUtils.encodeBase64(hmac));
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to construct final json for backed up keys", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        // Success is reported only after every field is in place, with the serialized backup
        // string.
        CallbackInvoker.finishWithSuccess(callback, finalJson.toString());
    }

    /**
     * Restores a user from a backup string. It parses and validates the outer JSON, decrypts and
     * verifies the payload, rebuilds the user and its native key handles, then asks UsersManager
     * to refresh the status. The caller's callback fires only from that status update, or from an
     * earlier error.
     */
    protected static void restoreUserBackup(CKeyCore coreRef,
                                            String backup,
                                            String recoveryPassword,
                                            UserCallback callback) {

        Logger.debug("BackupsManager", "Restoring backup from " + backup);

        final JSONObject jsonToParse;

        try {
            jsonToParse = new JSONObject(backup);
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to convert backup to JSON", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        // Version is not among the required fields, which lets backups written before the version
        // field existed still be read.
        if (!jsonToParse.has(UserBackupFields.KEY_NAME.jsonName) || jsonToParse.isNull(UserBackupFields.KEY_NAME.jsonName) ||
                !jsonToParse.has(UserBackupFields.DEVICE_INFO.jsonName) || jsonToParse.isNull(UserBackupFields.DEVICE_INFO.jsonName) ||
                !jsonToParse.has(UserBackupFields.ENCRYPTED_DATA.jsonName) || jsonToParse.isNull(UserBackupFields.ENCRYPTED_DATA.jsonName) ||
                !jsonToParse.has(UserBackupFields.DATA_LENGTH.jsonName) || jsonToParse.isNull(UserBackupFields.DATA_LENGTH.jsonName) ||
                !jsonToParse.has(UserBackupFields.HMAC.jsonName) || jsonToParse.isNull(UserBackupFields.HMAC.jsonName)) {
            Logger.error("BackupsManager", "Some of key name, device info, data length, hmac or encrypted backup is not specified");
            CallbackInvoker.finishWithError(callback, new Error(45));
            return;
        }

        // A missing or non-integer version leaves 1, which makes makeSaltBytes use the raw user id
        // bytes as salt.
        int backupVersion = 1; //Assuming 1 if we fail to retrieve actual version number

        if (jsonToParse.has(UserBackupFields.VERSION.jsonName)) {
            try {
                backupVersion = jsonToParse.getInt(UserBackupFields.VERSION.jsonName);
            } catch (JSONException ex) {
                Logger.error("BackupsManager", "Failed to parse backup version", ex);
            }
        }

        Logger.info("BackupsManager", "Symmetric keys backup version is " + backupVersion);

        try {
            // All of these getters throw JSONException on a wrong type or missing key, which lands
            // in the outer catch with Error(44). uid is read from deviceInfo here only to build
            // the salt.
            final JSONObject deviceInfoJson = jsonToParse.getJSONObject(UserBackupFields.DEVICE_INFO.jsonName);
            final int dataLength = jsonToParse.getInt(UserBackupFields.DATA_LENGTH.jsonName);
            final String encryptedData = jsonToParse.getString(UserBackupFields.ENCRYPTED_DATA.jsonName);
            final String hmac = jsonToParse.getString(UserBackupFields.HMAC.jsonName);
            final String userIdFromJson = deviceInfoJson.getString(DeviceInfo.USER_ID.jsonName);

            final byte[] passwordBytes = recoveryPassword.getBytes(StandardCharsets.UTF_8);

            final byte[] encrypted = BytesUtils.decodeBase64(encryptedData);
            // May be null if the Base64 is invalid; Arrays.equals with null is false, so that case
            // ends as the HMAC-mismatch error below.
            byte[] hmacBytes = BytesUtils.decodeBase64(hmac);
            final int[] resultHolder = new int[1];

            if (encrypted == null) {
                Logger.error("BackupsManager", "Failed to get encrypted data from Base64");
                CallbackInvoker.finishWithError(callback, new Error(44));
                return;
            }

            // A wrong recovery password normally fails here or at the HMAC check, depending on
            // what the native call detects.
            final byte[] decrypted = NativeLibraryWrapper.decryptData(passwordBytes, passwordBytes.length, encrypted, encrypted.length, resultHolder);

            if (decrypted == null) {
                Logger.error("BackupsManager", "Failed to decrypt data with result " + resultHolder[0]);
                CallbackInvoker.finishWithError(callback, new Error(37, resultHolder[0]));
                return;
            }

            // Keeps only the first dataLength bytes, the exact plaintext whose HMAC was stored.
            // Example: dataLength 300 keeps bytes 0 to 299 of the decrypted output.
            final byte[] resizedDecrypted = new byte[dataLength];

            System.arraycopy(decrypted, 0, resizedDecrypted, 0, dataLength);

            // The version read above chooses the salt form, so a version-1 backup is checked with
            // a raw-id salt and a version-2 one with a digest salt.
            final byte[] kek = Pbkdf2.pbkdf2(passwordBytes, makeSaltBytes(userIdFromJson, backupVersion), 2000, 32);

            if (kek == null) {
                Logger.error("BackupsManager", "Failed to generate KEK");
                CallbackInvoker.finishWithError(callback, new Error(43));
                return;
            }

            final byte[] newHmac = CryptoHelper.hmacGost3411(kek, resizedDecrypted);

            if (newHmac == null) {
                Logger.error("BackupsManager", "Failed to generate HMAC");
                CallbackInvoker.finishWithError(callback, new Error(43));
                return;
            }

            Logger.debug("BackupsManager", "Original HMAC = " + hmac);
            Logger.debug("BackupsManager", "Calculated HMAC = " + BytesUtils.encodeBase64(newHmac));

            // Both the HMAC comparison and importUserKeys report Error(5) for a recovery-password
            // failure, so the caller sees one code for either cause.
            if (!Arrays.equals(newHmac, hmacBytes)) {
                CallbackInvoker.finishWithError(callback, new Error(5));
                return;
            }

            final User user;
            try {
                // The trimmed plaintext is parsed as JSON here; the recovery password is passed
                // again because it also wraps the two keys inside.
                final ImportedUser importedUser = importUserKeys(coreRef, deviceInfoJson, new JSONObject(new String(resizedDecrypted)), passwordBytes);

                if (importedUser.error != null) {
                    CallbackInvoker.finishWithError(callback, importedUser.error);
                    return;
                }

                user = importedUser.user;
                // The display name comes from the outer plaintext field, not from the encrypted
                // payload.
                user.name = jsonToParse.getString(UserBackupFields.KEY_NAME.jsonName);
            } catch (JSONException ex) {
                Logger.error("BackupsManager", "Failed to convert decrypted data into JSON", ex);
                CallbackInvoker.finishWithError(callback, new Error(44));
                return;
            }

            // The user is not delivered until the status update finishes; its success and both
            // error branches forward straight to the caller's callback.
            UsersManager.updateStatus(user, new UserCallback() {
                @Override
                public void success(User user) {
                    Logger.info("BackupsManager", "Successfully updated status for " + user);
                    CallbackInvoker.finishWithSuccess(callback, user);
                }

                @Override
                public void error(Error err) {
                    CallbackInvoker.finishWithError(callback, err);
                }

                @Override
                public void error(NetworkError netErr) {
                    CallbackInvoker.finishWithError(callback, netErr);
                }
            });
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to parse JSON of backup", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
        }
    }

    /**
     * Restores a key container: validates and decrypts the backup, checks the HMAC, writes the
     * container files into the first subdirectory of cprocsp/keys, changes the container PIN from
     * the backed-up one to newPin or a generated one, and saves keyInfo. A null newPin selects the
     * generated PIN and the localGeneric source.
     */
    protected static void restoreKeysBackup(CKeyCore coreRef, String backup,
                                            String recoveryPassword, String newPin,
                                            KeyInfoRestorationCallback callback) {
        final JSONObject jsonToParse;

        try {
            jsonToParse = new JSONObject(backup);
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to convert backup to JSON", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        // hmac is not in this presence check; it is read below with getString, so a backup lacking
        // it fails there with Error(44).
        if (!jsonToParse.has(KeysBackupFields.KEY_INFO.jsonName) || jsonToParse.isNull(KeysBackupFields.KEY_INFO.jsonName) ||
                !jsonToParse.has(KeysBackupFields.ENCRYPTED_DATA.jsonName) || jsonToParse.isNull(KeysBackupFields.ENCRYPTED_DATA.jsonName) ||
                !jsonToParse.has(KeysBackupFields.DATA_LENGTH.jsonName) || jsonToParse.isNull(KeysBackupFields.DATA_LENGTH.jsonName)) {
            Logger.error("BackupsManager", "Some of key info, data length or encrypted backup is not specified");
            CallbackInvoker.finishWithError(callback, new Error(45));
            return;
        }

        // Same fallback as in restoreUserBackup: no readable version means version 1 and a raw
        // user-id salt.
        int backupVersion = 1; //Assuming 1 if we fail to retrieve actual version number

        if (jsonToParse.has(KeysBackupFields.VERSION.jsonName)) {
            try {
                backupVersion = jsonToParse.getInt(KeysBackupFields.VERSION.jsonName);
            } catch (JSONException ex) {
                Logger.error("BackupsManager", "Failed to parse backup version", ex);
            }
        }

        Logger.info("BackupsManager", "Signature keys backup version is " + backupVersion);

        final KeyInfo keyInfo;
        try {
            // fromJson may return null without throwing; both cases end with Error(44).
            keyInfo = KeyInfo.fromJson(jsonToParse.getJSONObject(KeysBackupFields.KEY_INFO.jsonName));
            if (keyInfo == null) {
                CallbackInvoker.finishWithError(callback, new Error(44));
                return;
            }
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to extract key info from backup", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        // decrypted and hmacBytes are final and assigned inside the try, so every catch branch
        // must return before they are used.
        final byte[] decrypted, passwordBytes = recoveryPassword.getBytes(StandardCharsets.UTF_8);
        final String hmac;
        final byte[] hmacBytes;

        try {
            final int dataLength = jsonToParse.getInt(KeysBackupFields.DATA_LENGTH.jsonName);
            final String encrypted = jsonToParse.getString(KeysBackupFields.ENCRYPTED_DATA.jsonName);

            final byte[] encryptedBytes = BytesUtils.decodeBase64(encrypted);
            // Looked up through UserBackupFields.HMAC, which holds the same "hmac" key as
            // KeysBackupFields.HMAC.
            hmac = jsonToParse.getString(UserBackupFields.HMAC.jsonName);
            hmacBytes = BytesUtils.decodeBase64(hmac);

            if (encryptedBytes == null) {
                Logger.error("BackupsManager", "Failed to get encrypted data from Base64");
                CallbackInvoker.finishWithError(callback, new Error(44));
                return;
            }

            int[] resultHolder = new int[1];
            // Status code comes back through resultHolder and is logged and wrapped when the
            // result is null.
            final byte[] result = NativeLibraryWrapper.decryptData(passwordBytes, passwordBytes.length, encryptedBytes, encryptedBytes.length, resultHolder);

            if (result == null) {
                Logger.error("BackupsManager", "Failed to decrypt data with result " + resultHolder[0]);
                CallbackInvoker.finishWithError(callback, new Error(37, resultHolder[0]));
                return;
            }

            // Trims the decrypted output to the recorded plaintext length, as in the user restore,
            // so the HMAC sees the same bytes as at creation.
            decrypted = new byte[dataLength];

            System.arraycopy(result, 0, decrypted, 0, dataLength);
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to parse backup json", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        // Salt from keyInfo.userId of the plaintext keyInfo, with the form chosen by the version
        // read above.
        final byte[] kek = Pbkdf2.pbkdf2(passwordBytes, makeSaltBytes(keyInfo.userId, backupVersion), 2000, 32);

        if (kek == null) {
            Logger.error("BackupsManager", "Failed to generate KEK");
            CallbackInvoker.finishWithError(callback, new Error(43));
            return;
        }

        final byte[] newHmac = CryptoHelper.hmacGost3411(kek, decrypted);

        if (newHmac == null) {
            Logger.error("BackupsManager", "Failed to generate HMAC");
            CallbackInvoker.finishWithError(callback, new Error(43));
            return;
        }

        Logger.debug("BackupsManager", "Original HMAC = " + hmac);
        Logger.debug("BackupsManager", "Calculated HMAC = " + BytesUtils.encodeBase64(newHmac));

        // A recovery password that decrypts but yields a different HMAC is reported as Error(5),
        // like a wrong password.
        if (!Arrays.equals(newHmac, hmacBytes)) {
            CallbackInvoker.finishWithError(callback, new Error(5));
            return;
        }

        final JSONObject jsonToDecrypt;

        try {
            // The payload is decoded as UTF-8, matching the encoding used when the backup was
            // created.
            jsonToDecrypt = new JSONObject(new String(decrypted, StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to parse decrypted JSON", ex);
            CallbackInvoker.finishWithError(callback, new Error(44));
            return;
        }

        // All three payload fields must be present before anything touches the file system, so a
        // partial payload writes no files.
        if (!jsonToDecrypt.has(KeysEncryptedData.FILES.jsonName) || jsonToDecrypt.isNull(KeysEncryptedData.FILES.jsonName) ||
                !jsonToDecrypt.has(KeysEncryptedData.CONTAINER_NAME.jsonName) || jsonToDecrypt.isNull(KeysEncryptedData.CONTAINER_NAME.jsonName) ||
                !jsonToDecrypt.has(KeysEncryptedData.PIN.jsonName) || jsonToDecrypt.isNull(KeysEncryptedData.PIN.jsonName)) {
            Logger.error("BackupsManager", "Information about container does not appear in backup");
            CallbackInvoker.finishWithError(callback, new Error(45));
            return;
        }

        // A null context is reported as an error here, instead of throwing as in exportKeysInfo.
        final Context appContext = coreRef.context;
        if (appContext == null) {
            CallbackInvoker.finishWithError(callback, new Error(24));
            return;
        }

        Logger.debug("BackupsManager", "Importing containers with local keys from backup");

        // Container files live two levels below this directory: cprocsp/keys/<nested
        // dir>/<container dir>/<files>.
        final File cprocspDir = new File(appContext.getDataDir(), "cprocsp/keys");

        if (!cprocspDir.exists() || !cprocspDir.isDirectory()) {
            Logger.error("BackupsManager", "Cannot find cprocsp/keys dir");
            CallbackInvoker.finishWithError(callback, new Error(cprocspDir));
            return;
        }

        final String[] cprocspKeysContent = cprocspDir.list();

        if (cprocspKeysContent == null) {
            Logger.error("BackupsManager", "Cannot list content of cprocsp/keys");
            CallbackInvoker.finishWithError(callback, new Error(46));
            return;
        }

        // Only the first entry that is a directory is used; after handling it, whether it succeeds
        // or fails, the method returns. Plain files are skipped.
        for (String item : cprocspKeysContent) {
            final File otherDir = new File(cprocspDir, item);

            if (otherDir.isDirectory()) {
                Logger.debug("BackupsManager", "Found nested keys dir: " + otherDir);

                try {
                    final String containerName = jsonToDecrypt.getString(KeysEncryptedData.CONTAINER_NAME.jsonName);
                    final File importedContainerDir = new File(otherDir, containerName);

                    // Canonical-path check: a container name that resolves outside the nested
                    // directory, for example "../x", stops the restore before any directory is
                    // created.
                    if (!isWithinDir(otherDir, importedContainerDir)) {
                        Logger.error("BackupsManager", "Container name does not denote a directory inside " + otherDir.getAbsolutePath());
                        CallbackInvoker.finishWithError(callback, new Error(44));
                        return;
                    }

                    // An existing container directory is reused; its files named in the backup are
                    // replaced below, and other files in it stay as they are.
                    if (!importedContainerDir.exists()) {
                        if (!importedContainerDir.mkdir()) {
                            Logger.error("BackupsManager", "Cannot create directory " + importedContainerDir.getAbsolutePath());
                            CallbackInvoker.finishWithError(callback, new Error(importedContainerDir));
                            return;
                        }
                    }

                    // keys() gives file names in whatever order the JSON object holds; each one is
                    // handled independently.
                    final JSONObject filesJson = jsonToDecrypt.getJSONObject(KeysEncryptedData.FILES.jsonName);
                    final Iterator<String> filesJsonIt = filesJson.keys();

                    while (filesJsonIt.hasNext()) {
                        final String fileName = filesJsonIt.next();
                        final String base64Data = filesJson.getString(fileName);
                        final byte[] data = BytesUtils.decodeBase64(base64Data);

                        Logger.debug("BackupsManager", "Adding file " + fileName);

                        final File newFile = new File(importedContainerDir, fileName);

                        // Same containment rule for each file name, checked against the container
                        // directory, so a file cannot land outside it.
                        if (!isWithinDir(importedContainerDir, newFile)) {
                            Logger.error("BackupsManager", "File name does not denote a file inside " + importedContainerDir.getAbsolutePath());
                            CallbackInvoker.finishWithError(callback, new Error(44));
                            return;
                        }

                        // An existing file is removed first so that createNewFile below returns
                        // true; without the delete it would return false and the restore would
                        // fail.
                        if (newFile.exists()) {
                            Logger.warning("BackupsManager", newFile.getAbsolutePath() + " already exists and will be deleted");

                            if (!newFile.delete()) {
                                Logger.error("BackupsManager", "Failed to delete file " + newFile.getAbsolutePath());
                                CallbackInvoker.finishWithError(callback, new Error(newFile));
                                return;
                            }
                        }

                        if (!newFile.createNewFile()) {
                            Logger.error("BackupsManager", "Failed to create file " + fileName);
                            CallbackInvoker.finishWithError(callback, new Error(newFile));
                            return;
                        }

                        // Files written before a later failure stay on disk; the method reports
                        // the error and returns without removing them.
                        final boolean writtenOk = FileUtils.writeFileBytes(newFile, data);

                        if (!writtenOk) {
                            Logger.error("BackupsManager", "Failed to write to " + fileName);
                            CallbackInvoker.finishWithError(callback, new Error(newFile));
                            return;
                        }
                    }

                    // The PIN saved in the backup is the container's current PIN, needed as the
                    // old PIN for changePin.
                    final String pin = jsonToDecrypt.getString(KeysEncryptedData.PIN.jsonName);

                    // The key source records whether the PIN came from the caller (local) or was
                    // generated from the user id (localGeneric).
                    if (newPin == null) {
                        keyInfo.keysSourceIdentifier = KeysSourceIdentifier.localGeneric;
                    } else {
                        keyInfo.keysSourceIdentifier = KeysSourceIdentifier.local;
                    }

                    final String newPinToSet = newPin == null ? KeyInfo.generatePin(keyInfo.userId) : newPin;

                    // Catches both a null from generatePin and an empty caller-supplied PIN,
                    // reporting Error(4) before the native PIN change.
                    if (newPinToSet == null || newPinToSet.isEmpty()) {
                        Logger.error("BackupsManager", "Failed to get new PIN for container");
                        CallbackInvoker.finishWithError(callback, new Error(4));
                        return;
                    }

                    // Uses provider and container names from the plaintext keyInfo, not the
                    // directory name from the payload; 0 means success, any other value is wrapped
                    // in Error(37, code).
                    final int changePinResult = NativeLibraryWrapper.changePin(keyInfo.provName,
                            keyInfo.provType, keyInfo.containerName,
                            pin, newPinToSet);
                    Logger.info("BackupsManager", "Changed PIN with result: " + changePinResult);

                    if (changePinResult != 0) {
                        Logger.error("BackupsManager", "Failed to change PIN for container");
                        CallbackInvoker.finishWithError(callback, new Error(37, changePinResult));
                        return;
                    }

                    Logger.info("BackupsManager", "Container data copied, saving KeyInfo");

                    // keyInfo is saved only after the files exist and the PIN has been changed, so
                    // a stored KeyInfo always follows a completed restore.
                    boolean savedKeyInfo = coreRef.storageManager.addKeyInfo(keyInfo);

                    if (!savedKeyInfo) {
                        Logger.error("BackupsManager", "Failed to save KeyInfo into shared prefs");
                        CallbackInvoker.finishWithError(callback, new Error(6));
                        return;
                    }

                    Logger.info("BackupsManager", "Signature keys restored successfully");
                    CallbackInvoker.finishWithSuccess(callback, keyInfo);
                } catch (JSONException ex) {
                    Logger.error("BackupsManager", "Failed to import container from JSON", ex);
                    CallbackInvoker.finishWithError(callback, new Error(44));
                } catch (IOException ex) {
                    Logger.error("BackupsManager", "Failed to copy container into file system", ex);
                    CallbackInvoker.finishWithError(callback, new Error(46));
                }

                // Ends the loop after the first nested directory whatever happened inside, since
                // every branch above has already finished the callback.
                return;
            }
        }
        // Reached when cprocsp/keys holds no subdirectory, so there is nowhere to put the
        // container.
        Logger.error("BackupsManager", "No nested keys dir found in " + cprocspDir);
        CallbackInvoker.finishWithError(callback, new Error(cprocspDir));
    }

    /**
     * Result holder for exportSymmetricKeys: either error is set, or both key arrays are set.
     */
    private static class ExportedSymmetricKeys {
        protected byte[] encryptedKAuth;
        protected byte[] encryptedKConf;
        protected Error error;
    }

    /**
     * Exports the user's authentication and confirmation keys from their native handles, wrapped
     * under the recovery password with the user's ckeyId as identifier. Users whose auth key type
     * is cryptokey are rejected with Error(52) before any native call.
     */
    private static ExportedSymmetricKeys exportSymmetricKeys(final User user,
                                                             final byte[] recoveryPassword) {
        final ExportedSymmetricKeys result = new ExportedSymmetricKeys();

        if (user.getAuthKeyType() == AuthKeyType.cryptokey) {
            result.error = new Error(52);
            return result;
        }

        final int[] resultHolder = new int[1];
        // The ckeyId bytes are passed with each export; importUserKeys passes the same id, taken
        // from the restored kid, when it unwraps.
        final byte[] ckeyIdEnc = user.ckeyId.getBytes(StandardCharsets.UTF_8);

        Logger.debug("BackupsManager", "Exported KAuth flags: " + user.authKeyFlags);

        // The key flags are serialized to bytes and exported with the key; on import they come
        // back through the flags output array.
        final byte[] flags = BytesUtils.intToBytes(user.authKeyFlags);
        // A missing registry entry yields pointer 0 from getPointerOrZero, which this call
        // receives as is. The status lands in resultHolder, which the KConf export reuses.
        final byte[] encryptedKAuth = NativeLibraryWrapper.exportKey(HandleRegistry.getPointerOrZero(((ProtocolSdk) user.protocol).authHandle),
                ckeyIdEnc, ckeyIdEnc.length,
                recoveryPassword, recoveryPassword.length,
                NativeLibraryWrapper.CALG_GR3411_2012_256_HMAC, flags, resultHolder);

        if (encryptedKAuth == null) {
            Logger.error("BackupsManager", "Failed to export KAuth: " + resultHolder[0]);
            result.error = new Error(37, resultHolder[0]);
            return result;
        }

        Logger.debug("BackupsManager", "Exported KConf flags: " + user.confirmKeyFlags);

        final byte[] confFlags = BytesUtils.intToBytes(user.confirmKeyFlags);
        final byte[] encryptedKConf = NativeLibraryWrapper.exportKey(HandleRegistry.getPointerOrZero(((ProtocolSdk) user.protocol).confHandle),
                ckeyIdEnc, ckeyIdEnc.length,
                recoveryPassword, recoveryPassword.length,
                NativeLibraryWrapper.CALG_GR3411_2012_256_HMAC, confFlags, resultHolder);

        if (encryptedKConf == null) {
            Logger.error("BackupsManager", "Failed to export KConf: " + resultHolder[0]);
            result.error = new Error(37, resultHolder[0]);
            return result;
        }

        // Both fields are set only after both exports succeed, so the caller never sees one key
        // without the other.
        result.encryptedKConf = encryptedKConf;
        result.encryptedKAuth = encryptedKAuth;

        return result;
    }

    /**
     * Builds the plaintext deviceInfo object. With org.json, putting a null value removes the key,
     * so a user with no alias, externalId or userName gets a backup without those keys, which the
     * importer treats as optional.
     */
    private static JSONObject exportUserDeviceInfo(User user) {
        try {
            final JSONObject result = new JSONObject();
            result.put(DeviceInfo.ALIAS.jsonName, user.alias);
            result.put(DeviceInfo.STATE.jsonName, user.status.name());
            result.put(DeviceInfo.NOT_AFTER.jsonName, user.notAfter);
            result.put(DeviceInfo.NOT_BEFORE.jsonName, user.notBefore);
            result.put(DeviceInfo.KID.jsonName, user.ckeyId);
            result.put(DeviceInfo.USER_ID.jsonName, user.userId);
            result.put(DeviceInfo.SERVICE_URL.jsonName, user.serviceUrl);
            result.put(DeviceInfo.ALIAS.jsonName, user.alias);
            result.put(DeviceInfo.EXTERNAL_ID.jsonName, user.externalId);
            result.put(DeviceInfo.USER_NAME.jsonName, user.userName);

            return result;
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Cannot export user", ex);
            return null;
        }
    }

    /**
     * Result holder for exportKeysInfo: on success keyInfoJson and containerJson are set; error is
     * set when no matching container is found or a matching one cannot be exported.
     */
    private static class ExportedKeysInfo {
        protected JSONObject keyInfoJson;
        protected JSONObject containerJson;
        protected Error error;
    }

    /**
     * Searches cprocsp/keys/<nested>/<container> for the container that keyInfo refers to and
     * packs all of its files as Base64 into a JSON map. Unreadable directories are skipped, and no
     * match gives Error(45).
     */
    private static ExportedKeysInfo exportKeysInfo(CKeyCore coreRef, KeyInfo keyInfo) {
        final ExportedKeysInfo result = new ExportedKeysInfo();
        // keyInfoJson is filled before the search, so it is set even when the search then fails.
        result.keyInfoJson = keyInfo.toJson();

        // requireNonNull throws NullPointerException when the context is null, instead of
        // returning an error result.
        File cprocspDir = new File(Objects.requireNonNull(coreRef.context).getDataDir(), "cprocsp/keys");

        if (!cprocspDir.exists() || !cprocspDir.isDirectory()) {
            Logger.error("BackupsManager", cprocspDir.getAbsolutePath() + " is not a directory with keys");
            result.error = new Error(cprocspDir);
            return result;
        }

        final String[] cprocspKeysContent = cprocspDir.list();

        if (cprocspKeysContent == null) {
            Logger.error("BackupsManager", "Cannot get content of " + cprocspDir.getAbsolutePath());
            result.error = new Error(cprocspDir);
            return result;
        }

        for (String item : cprocspKeysContent) {
            final File nestedKeysDir = new File(cprocspDir, item);

            if (nestedKeysDir.isDirectory()) {
                Logger.debug("BackupsManager", "Found nested keys dir: " + nestedKeysDir);

                // A nested directory that cannot be listed is skipped, and the search goes on with
                // the next one.
                final String[] nestedKeysDirContent = nestedKeysDir.list();

                if (nestedKeysDirContent == null) {
                    Logger.error("BackupsManager", "Cannot get content of " + nestedKeysDir.getAbsolutePath());
                    continue;
                }

                Logger.debug("BackupsManager", "nestedKeysDirContent size: " + nestedKeysDirContent.length);

                // Every entry that is a directory counts as a candidate container; plain files at
                // this level are ignored.
                for (String nestedDirItem : nestedKeysDirContent) {
                    final File dir = new File(nestedKeysDir, nestedDirItem);

                    if (!dir.isDirectory()) {
                        continue;
                    }

                    Logger.debug("BackupsManager", "Found container: " + dir.getAbsolutePath());

                    final String[] containerItems = dir.list();

                    if (containerItems == null) {
                        Logger.error("BackupsManager", "Cannot get content of " + dir.getAbsolutePath());
                        continue;
                    }

                    // Files are packed before the container is known to be the target, because the
                    // name.key test below is done on the same file reads.
                    final JSONObject containerItemsJson = new JSONObject();
                    boolean failedToExport = false;
                    // First test: the container counts as the target when keyInfo.containerName
                    // contains this directory's name as a substring.
                    boolean thisContainerIsTarget = false;

                    //Container name contains subdir name
                    if (keyInfo.containerName.contains(nestedDirItem)) {
                        Logger.debug("BackupsManager", keyInfo.containerName + " is likely to refer to " + nestedDirItem);
                        thisContainerIsTarget = true;
                    }


                    // Every file of the container is read and Base64-encoded; a JSON failure only
                    // marks the container, and the error comes out only if it turns out to be the
                    // target.
                    for (String file : containerItems) {
                        Logger.debug("BackupsManager", file + " (" + new File(dir, file).length() + " bytes)");
                        final File keysFile = new File(dir, file);
                        final byte[] data = FileUtils.readFileBytes(keysFile);

                        try {
                            containerItemsJson.put(file, BytesUtils.encodeBase64(data));
                        } catch (JSONException ex) {
                            Logger.error("BackupsManager", "Failed to export " + file + " to json", ex);
                            failedToExport = true;
                        }

                        if (!thisContainerIsTarget) {
                            // Second test: the container is the target when the file named
                            // name.key ends with the bytes of keyInfo.containerName from index 12
                            // onward.
                            if (file.equals("name.key")) { //Found source directory by name.key in it
                                // Example: if containerName from index 12 on is "mykey", five
                                // bytes, then the last five bytes of name.key are compared with
                                // the UTF-8 bytes of "mykey".
                                final byte[] containerNameBytes = keyInfo.containerName.substring(12).getBytes(StandardCharsets.UTF_8);

                                // A name.key shorter than the expected name cannot match and is
                                // skipped without copying.
                                if (data.length >= containerNameBytes.length) {
                                    final byte[] candidateBytes = new byte[containerNameBytes.length];
                                    System.arraycopy(data, data.length - containerNameBytes.length,
                                            candidateBytes, 0, containerNameBytes.length);

                                    if (Arrays.equals(containerNameBytes, candidateBytes)) {
                                        thisContainerIsTarget = true;
                                    }
                                }
                            }
                        }
                    }

                    // When several containers match, each later match replaces containerJson, so
                    // the last match in directory-listing order is the one exported.
                    if (thisContainerIsTarget) {
                        if (!failedToExport) {
                            Logger.info("BackupsManager", "Container " + nestedDirItem + " will be exported");

                            try {
                                final JSONObject containerJson = new JSONObject();
                                containerJson.put(KeysEncryptedData.FILES.jsonName, containerItemsJson);
                                // The directory name is saved so restoreKeysBackup can recreate
                                // the same directory under its first nested directory.
                                containerJson.put(KeysEncryptedData.CONTAINER_NAME.jsonName, nestedDirItem);
                                result.containerJson = containerJson;
                            } catch (JSONException ex) {
                                Logger.error("BackupsManager", "Failed to construct JSON for crypto containers", ex);
                                result.error = new Error(44);
                                return result;
                            }
                        } else {
                            result.error = new Error(44);
                            return result;
                        }
                    }
                }
            }
        }

        // No container matched across all nested directories; the result carries Error(45) and no
        // containerJson.
        if (result.containerJson == null) {
            Logger.error("BackupsManager", "Failed to find container matching " + keyInfo);
            result.error = new Error(45);
        }

        return result;
    }

    /**
     * Result holder for importUserKeys: either user or error is set.
     */
    private static class ImportedUser {
        protected User user;
        protected Error error;
    }

    /**
     * Builds a new activated, restored User from the plaintext device info and the decrypted
     * payload. It unwraps both keys with the recovery password into native handles, registers them
     * with the user's protocol and stores the fingerprint and password policy encrypted under the
     * user's derived key. On a KConf failure it frees the already imported KAuth handle.
     */
    private static ImportedUser importUserKeys(CKeyCore coreRef,
                                               JSONObject deviceInfoJson,
                                               JSONObject backupJson,
                                               byte[] password) {
        final ImportedUser result = new ImportedUser();
        // A fresh protocol with a random UUID is made for the restored user; none of its state
        // comes from the backup.
        final User user = new User(AuthProtocol.create(null, UUID.randomUUID().toString(), false));

        user.activationState = User.ActivationState.ACTIVATED;
        user.wasRestored = true;

        final byte[] kAuth, kConf;

        try {
            // Required fields are checked in order, and the first missing one returns Error(45)
            // before any native import.
            if (!backupJson.has(UserEncryptedData.ENCRYPTED_KAUTH.jsonName) || backupJson.isNull(UserEncryptedData.ENCRYPTED_KAUTH.jsonName)) {
                Logger.error("BackupsManager", "No encrypted kAuth found in backup");
                result.error = new Error(45);
                return result;
            }

            if (!backupJson.has(UserEncryptedData.ENCRYPTED_KCONF.jsonName) || backupJson.isNull(UserEncryptedData.ENCRYPTED_KCONF.jsonName)) {
                Logger.error("BackupsManager", "No encrypted kConf found in backup");
                result.error = new Error(45);
                return result;
            }

            if (!deviceInfoJson.has(DeviceInfo.USER_ID.jsonName) || deviceInfoJson.isNull(DeviceInfo.USER_ID.jsonName)) {
                Logger.error("BackupsManager", "No user id found in backup");
                result.error = new Error(45);
                return result;
            }

            user.userId = deviceInfoJson.getString(DeviceInfo.USER_ID.jsonName);

            if (!deviceInfoJson.has(DeviceInfo.KID.jsonName) || deviceInfoJson.isNull(DeviceInfo.KID.jsonName)) {
                Logger.error("BackupsManager", "No kid found in backup");
                result.error = new Error(45);
                return result;
            }

            user.ckeyId = deviceInfoJson.getString(DeviceInfo.KID.jsonName);

            if (!deviceInfoJson.has(DeviceInfo.SERVICE_URL.jsonName) || deviceInfoJson.isNull(DeviceInfo.SERVICE_URL.jsonName)) {
                Logger.error("BackupsManager", "No service url found in backup");
                result.error = new Error(45);
                return result;
            }

            user.serviceUrl = deviceInfoJson.getString(DeviceInfo.SERVICE_URL.jsonName);

            if (!deviceInfoJson.has(DeviceInfo.NOT_AFTER.jsonName) || deviceInfoJson.isNull(DeviceInfo.NOT_AFTER.jsonName)) {
                Logger.error("BackupsManager", "No notAfter found in backup");
                result.error = new Error(45);
                return result;
            }

            user.notAfter = deviceInfoJson.getLong(DeviceInfo.NOT_AFTER.jsonName);

            if (!deviceInfoJson.has(DeviceInfo.NOT_BEFORE.jsonName) || deviceInfoJson.isNull(DeviceInfo.NOT_BEFORE.jsonName)) {
                Logger.error("BackupsManager", "No notBefore found in backup");
                result.error = new Error(45);
                return result;
            }

            user.notBefore = deviceInfoJson.getLong(DeviceInfo.NOT_BEFORE.jsonName);

            // Optional fields keep the User constructor's defaults when absent or null.
            if (deviceInfoJson.has(DeviceInfo.ALIAS.jsonName) && !deviceInfoJson.isNull(DeviceInfo.ALIAS.jsonName)) {
                user.alias = deviceInfoJson.getString(DeviceInfo.ALIAS.jsonName);
            }

            if (deviceInfoJson.has(DeviceInfo.EXTERNAL_ID.jsonName) && !deviceInfoJson.isNull(DeviceInfo.EXTERNAL_ID.jsonName)) {
                user.externalId = deviceInfoJson.getString(DeviceInfo.EXTERNAL_ID.jsonName);
            }

            if (deviceInfoJson.has(DeviceInfo.USER_NAME.jsonName) && !deviceInfoJson.isNull(DeviceInfo.USER_NAME.jsonName)) {
                user.userName = deviceInfoJson.getString(DeviceInfo.USER_NAME.jsonName);
            }

            // decodeBase64 returns null for bad input, which is checked next and reported as
            // Error(44).
            kAuth = BytesUtils.decodeBase64(backupJson.getString(UserEncryptedData.ENCRYPTED_KAUTH.jsonName));
            kConf = BytesUtils.decodeBase64(backupJson.getString(UserEncryptedData.ENCRYPTED_KCONF.jsonName));

            if (kAuth == null || kConf == null) {
                Logger.error("BackupsManager", "Either KAuth or KConf cannot be parsed from JSON");
                result.error = new Error(44);
                return result;
            }
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to parse backup JSON", ex);
            result.error = new Error(44);
            return result;
        }

        // Resets the wrong-attempts counter to 0 for the restored user; an encryption failure only
        // logs a warning and leaves the field at its default.
        final byte[] encryptedWrongAttempts = CryptoUtils.encrypt(BytesUtils.intToBytes(0), user.deriveKey());

        if (encryptedWrongAttempts == null) {
            Logger.warning("BackupsManager", "Failed to set encrypted count of wrong password attempts");
        } else {
            user.encryptedWrongAttemptsCount = encryptedWrongAttempts;
        }

        // Records the corrected TOTP clock time as the last password change; this is also best
        // effort, with failure only logged.
        final byte[] encryptedLastChange = CryptoUtils.encrypt(BytesUtils.longToBytes(coreRef.totpClock.getCorrectedTimeMillis()), user.deriveKey());

        if (encryptedLastChange == null) {
            Logger.warning("BackupsManager", "Failed to set encrypted time of last password change");
        } else {
            user.encryptedLastPasswordChange = encryptedLastChange;
        }

        // Output buffers for the native import: handles[0] receives the key handle and flags
        // receives four flag bytes. Both are reused by the KConf import.
        long[] handles = new long[1];
        byte[] flags = new byte[4];
        byte[] id = user.ckeyId.getBytes();
        // Unwraps KAuth using the restored kid bytes as identifier, mirroring the ckeyId passed at
        // export. 0 means success; ERROR_INVALID_PASSWORD maps to Error(5), and any other code to
        // Error(37, code).
        int res = NativeLibraryWrapper.importEncryptedKey(id, id.length, kAuth, password, password.length, handles, flags);

        if (res != 0) {
            if (res == NativeLibraryWrapper.ERROR_INVALID_PASSWORD) {
                Logger.error("BackupsManager", "Failed to decrypt KAuth with recovery password");
                result.error = new Error(5);
                return result;
            } else {
                Logger.error("BackupsManager", "Error while decrypting KAuth, result is " + res);
                result.error = new Error(37, res);
                return result;
            }
        }

        int flagsConverted = BytesUtils.bytesToInt(flags);

        Logger.debug("BackupsManager", "Imported KAuth flags: " + flagsConverted);

        ProtocolSdk protocol = (ProtocolSdk) user.protocol;
        // The protocol assigns a registry handle for KAuth, stored as authHandle; the native
        // handle is kept in the registry under it.
        long handle = protocol.getKeyHandle((byte) 2);
        protocol.authHandle = handle;
        // Wraps handles[0] before the KConf import overwrites that slot.
        BasicHandle basicHandle = new BasicHandle(handles[0]);
        HandleRegistry.addHandle(handle, basicHandle);
        user.authKeyFlags = flagsConverted;

        Logger.verbose("BackupsManager", "Handle for KAuth = " + handles[0]);

        // Same import for KConf; it overwrites handles[0] and flags, which is why the KAuth values
        // were taken above.
        res = NativeLibraryWrapper.importEncryptedKey(id, id.length, kConf, password, password.length, handles, flags);

        // On failure the KAuth native handle is freed and its registry entry removed, so a failed
        // restore leaves no registered key behind.
        if (res != 0) {
            NativeLibraryWrapper.freeHandle(HandleRegistry.getPointerOrZero(handle));
            HandleRegistry.removeHandle(handle);
            if (res == NativeLibraryWrapper.ERROR_INVALID_PASSWORD) {
                Logger.error("BackupsManager", "Failed to decrypt KConf with recovery password");
                result.error = new Error(5);
                return result;
            } else {
                Logger.error("BackupsManager", "Error while decrypting KConf, result is " + res);
                result.error = new Error(37, res);
                return result;
            }
        }

        flagsConverted = BytesUtils.bytesToInt(flags);

        Logger.debug("BackupsManager", "Imported KConf flags: " + flagsConverted);

        // Registry handle for KConf, stored as confHandle, with the flags from the second import.
        handle = protocol.getKeyHandle((byte) 1);
        protocol.confHandle = handle;
        basicHandle = new BasicHandle(handles[0]);
        HandleRegistry.addHandle(handle, basicHandle);
        user.confirmKeyFlags = flagsConverted;

        Logger.verbose("BackupsManager", "Handle for KConf = " + handles[0]);
        Logger.info("BackupsManager", "Symmetric keys successfully decrypted");

        try {
            final byte[] transmittedFingerprint;

            // Fingerprint is optional: a backup of a user without one omits it, and then
            // fingerprintSet stays as constructed.
            if (backupJson.has(UserEncryptedData.FINGERPRINT.jsonName) && !backupJson.isNull(UserEncryptedData.FINGERPRINT.jsonName)) {
                transmittedFingerprint = backupJson.getString(UserEncryptedData.FINGERPRINT.jsonName).getBytes(StandardCharsets.UTF_8);
            } else {
                transmittedFingerprint = null;
            }

            // The fingerprint is stored only encrypted under the derived key, the same form
            // createUserBackup decrypts when it makes the next backup.
            if (transmittedFingerprint != null) {
                final byte[] encryptedFingerprint = CryptoUtils.encrypt(transmittedFingerprint, user.deriveKey());

                if (encryptedFingerprint == null) {
                    Logger.error("BackupsManager", "Failed to save encoded transmitted fingerprint");
                    result.error = new Error(38);
                    return result;
                }

                user.fingerprintSet = true;
                user.encryptedFingerprint = encryptedFingerprint;
            }

            final byte[] encryptedPasswordPolicy;

            // Password policy defaults to 0 when absent. Unlike the counters above, a failure to
            // encrypt it aborts the import with Error(38).
            if (backupJson.has(UserEncryptedData.PASSWORD_POLICY.jsonName) && !backupJson.isNull(UserEncryptedData.PASSWORD_POLICY.jsonName)) {
                encryptedPasswordPolicy = CryptoUtils.encrypt(BytesUtils.intToBytes(backupJson.getInt(UserEncryptedData.PASSWORD_POLICY.jsonName)), user.deriveKey());
            } else {
                encryptedPasswordPolicy = CryptoUtils.encrypt(BytesUtils.intToBytes(0), user.deriveKey());
            }

            if (encryptedPasswordPolicy == null) {
                Logger.error("BackupsManager", "Failed to encrypt password policy");
                result.error = new Error(38);
                return result;
            }

            user.encryptedPasswordPolicy = encryptedPasswordPolicy;
        } catch (JSONException ex) {
            Logger.error("BackupsManager", "Failed to parse backup JSON", ex);
            result.error = new Error(44);
            return result;
        }

        // The user is returned only after both keys, the fingerprint and the policy are in place.
        result.user = user;

        return result;
    }

    /**
     * True only when the candidate's canonical path is strictly inside baseDir. Appending the
     * separator stops a sibling such as /k/ab from passing for base /k/a, and the base itself does
     * not pass. IOException from canonicalization goes to the caller.
     */
    private static boolean isWithinDir(File baseDir, File candidate) throws IOException {
        final String basePath = baseDir.getCanonicalPath();
        final String candidatePath = candidate.getCanonicalPath();
        return candidatePath.startsWith(basePath + File.separator);
    }

    /**
     * Salt rule by version: below 2 the raw UTF-8 user id, from 2 on its GOST 34.11 digest.
     * Example: version 1 with id "u1" gives the bytes of "u1"; version 2 gives the digest of those
     * bytes.
     */
    private static byte[] makeSaltBytes(String userId, int version) {
        if (version < 2) {
            return userId.getBytes(StandardCharsets.UTF_8);
        } else {
            return CryptoHelper.gost3411Digest(userId.getBytes(StandardCharsets.UTF_8));
        }
    }

}

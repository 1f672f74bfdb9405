package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.util.Pair;

import java.util.UUID;

import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.DeviceNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.PolicyNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.UserBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * UsersManagerNonQual manages users without the SDK's screens: the host passes names, passwords and activation codes itself.
 *
 * A user created here (or restored from a backup) is kept in memory until {@link #store(User, String, String, UserCallback)}
 * protects its keys with a password and saves it in the storage of the SDK.
 */
public final class UsersManagerNonQual extends CallbackInvoker {
    private static final String TAG = "UsersManagerNonQual";

    /**
     * Continuation that receives the user produced by the previous asynchronous step. It must
     * finish the outer callback itself or start the next step.
     */
    private interface Step {
        void run(User user);
    }

    /**
     * Register a new user online at {@code serviceUrl}; the user is to be stored with {@link #store}.
     */
    public static void createUser(@Nullable String externalId, @Nullable String alias, @NonNull String serviceUrl,
                                  @NonNull String deviceName, @Nullable PushNotificationData pushData,
                                  @Nullable UserCallback callback) {
        CKeyCore core = core("createUser", null, callback);
        if (core != null) {
            // Each registration gets a fresh random UUID.
            register(core, AuthProtocol.create(null, UUID.randomUUID().toString(), true), serviceUrl, externalId, alias,
                deviceName, pushData, null, callback);
        }
    }

    /**
     * Register a new user with a KInit QR code activated by {@link CKey#activate}; the user is to be stored with {@link #store}.
     *
     * @param serviceUrl service URL, the one of the QR code when empty
     */
    public static void createUserWithInitQR(@Nullable String externalId, @Nullable String alias,
                                            @NonNull QRCodeKinit qrCodeKinit, @Nullable String serviceUrl,
                                            @NonNull String deviceName, @Nullable PushNotificationData pushData,
                                            @Nullable UserCallback callback) {
        CKeyCore core = core("createUserWithInitQR", null, callback);
        if (core == null) {
            return;
        }
        // The KInit must be activated and must carry a protocol; otherwise the call fails with
        // error 18.
        if (qrCodeKinit.content != QRCodeKinit.QRContentState.activated || qrCodeKinit.content.protocol == null) {
            Logger.error(TAG, "KInit is not activated");
            finishWithError(callback, new Error(18));
            return;
        }
        // A null or empty serviceUrl falls back to the URL of the QR code.
        register(core, qrCodeKinit.content.protocol, serviceUrl == null || serviceUrl.isEmpty() ? qrCodeKinit.serviceURL : serviceUrl,
            externalId, alias, deviceName, pushData, null, callback);
    }

    /**
     * Register a new device of the account {@code uid}, to be approved from another device of the account
     * ({@link #checkApprovalStatus}); the user is to be stored with {@link #store}.
     */
    public static void createUserWithApproval(@Nullable String externalId, @Nullable String alias, @NonNull String serviceUrl,
                                              @NonNull String deviceName, @Nullable PushNotificationData pushData,
                                              @NonNull String uid, @Nullable UserCallback callback) {
        CKeyCore core = core("createUserWithApproval", null, callback);
        if (core != null) {
            register(core, AuthProtocol.create(null, UUID.randomUUID().toString(), true), serviceUrl, externalId, alias,
                deviceName, pushData, uid, callback);
        }
    }

    /**
     * Protect the keys of a new (or restored) user with {@code password}, confirm their installation to the server
     * and save the user under {@code name}.
     */
    public static void store(@NonNull User user, @NonNull String name, @NonNull String password, @Nullable UserCallback callback) {
        CKeyCore core = core("store", user, callback);
        if (core == null) {
            return;
        }
        if (name.isEmpty()) {
            finishWithError(callback, new Error(3));
            return;
        }
        for (User stored : core.storageManager.listUsers()) {
            // The name must be unique among stored users, except for the record of this same user.
            // A stored user can therefore be saved again under its own name. A new user, which has
            // no recordId, conflicts with any existing name.
            if (name.equals(stored.name) && !stored.recordId.equals(user.recordId)) {
                finishWithError(callback, new Error(7));
                return;
            }
        }
        persist(core, user, name, password, callback, stored -> finishWithSuccess(callback, stored));
    }

    /**
     * Unlock the keys of {@code user} with its password. For a user that is not activated yet the activation code is
     * expected instead.
     */
    public static void submitPassword(@NonNull User user, @NonNull String password, @Nullable UserCallback callback) {
        if (core("submitPassword", user, callback) == null) {
            return;
        }
        if (password.isEmpty()) {
            finishWithError(callback, new Error(2));
            return;
        }
        // Before activation, the password argument is the activation code. The ACTIVATED state is
        // set only on the object; this method does not save it.
        if (!user.isActivated()) {
            user.activateByCode(password, then(callback, activated -> {
                activated.activationState = User.ActivationState.ACTIVATED;
                finishWithSuccess(callback, activated);
            }));
            return;
        }
        // Keys that are already unlocked are refused with error 17 rather than unlocked again.
        if (user.isReadyToSign()) {
            finishWithError(callback, new Error(17));
            return;
        }
        unlock(user, password, then(callback, unlocked -> finishWithSuccess(callback, unlocked)));
    }

    /**
     * Change the password of a stored user.
     */
    public static void changePassword(@NonNull User user, @NonNull String oldPassword, @NonNull String newPassword,
                                      @Nullable UserCallback callback) {
        CKeyCore core = core("changePassword", user, callback);
        if (core == null) {
            return;
        }
        if (user.recordId == null) {
            finishWithError(callback, new Error(9));
            return;
        }
        // The new password is checked against the policy before any unlock or network call, so a
        // rejected password costs no round trip.
        if (!user.protocol.meetsPasswordPolicy(newPassword, user.readPasswordPolicy())) {
            finishWithError(callback, new Error(12));
            return;
        }
        Step saveChange = changed -> {
            if (save(core, changed)) {
                finishWithSuccess(callback, changed);
            } else {
                finishWithError(callback, new Error(6));
            }
        };
        // Keys other than cryptokey are unlocked locally and re-protected. Cryptokey changes go
        // through a two-step server exchange that shares the handle in context.first.
        if (user.getAuthKeyType() != AuthKeyType.cryptokey) {
            unlock(user, oldPassword, then(callback, unlocked -> protect(unlocked, newPassword, callback, saveChange)));
            return;
        }
        ProtocolCryptoKey protocol = (ProtocolCryptoKey) user.protocol;
        Pair<Long, Error> context = protocol.createChangePasswordContext(user);
        // Any error type other than 0 means the context could not be created.
        if (context.second.getType() != 0) {
            finishWithError(callback, context.second);
            return;
        }
        protocol.startPasswordChange(context.first, oldPassword, core.networkManager, user, new ProtocolCryptoKey.SSKResponseCallback() {
            @Override
            public void success(@NonNull SskResponse response) {
                protocol.finishPasswordChange(context.first, user, newPassword, core.networkManager, then(callback, saveChange));
            }

            @Override
            public void error(Error error) {
                finishWithError(callback, error);
            }

            @Override
            public void error(NetworkError error) {
                finishWithError(callback, error);
            }
        });
    }

    /**
     * Confirm the changed profile of a not verified user; with the QR code of the verification when
     * {@link User#qRVerificationRequired()}.
     */
    public static void acceptAccountChanges(@NonNull User user, @Nullable QRCodeVerification qrCodeVerification,
                                            @Nullable UserCallback callback) {
        CKeyCore core = core("acceptAccountChanges", user, callback);
        if (core == null) {
            return;
        }
        // Only a NotVerified user with a pending profile can accept changes.
        if (user.status != Device.DeviceStatus.NotVerified || user.profile == null) {
            finishWithError(callback, new Error(19));
            return;
        }
        String nonce = qrCodeVerification == null ? null : qrCodeVerification.nonce;
        // The nonce is required only when the user demands QR verification.
        if (user.qRVerificationRequired() && nonce == null) {
            finishWithError(callback, new Error(18));
            return;
        }
        core.networkManager.verifyDevice(user, nonce, user.profile, updating(user, callback, verified -> finishWithSuccess(callback, verified)));
    }

    /**
     * Check once the state of the device of {@code user} on the server (e.g. its approval) and update the user.
     */
    public static void checkApprovalStatus(@NonNull User user, @Nullable UserCallback callback) {
        CKeyCore core = core("checkApprovalStatus", user, callback);
        if (core != null) {
            core.networkManager.checkDevice(user, updating(user, callback, checked -> finishWithSuccess(callback, checked)));
        }
    }

    /**
     * Revoke the device of {@code user} on the server and delete the user from the storage.
     */
    public static void revoke(@NonNull User user, @Nullable NetworkCallback callback) {
        Logger.debug(TAG, "revoke() for " + user);
        // This is checked here instead of through core() because the callback is a
        // NetworkCallback, so the failure is reported as NetworkError 113.
        if (CKey.getInstance() == null) {
            Logger.error(TAG, "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }
        CKey.getInstance().core.networkManager.deleteDevice(user, user.ckeyId, new NetworkCallback() {
            @Override
            public void success() {
                // The server device is deleted first; if that fails, the user stays stored. Only a
                // user with a storage record is deleted locally, but every user is reset in
                // memory.
                if (user.recordId != null) {
                    Logger.info(TAG, "Deleted revoked user: " + UsersManager.delete(user).getType());
                }
                user.reset();
                finishWithSuccess(callback);
            }

            @Override
            public void error(NetworkError error) {
                finishWithError(callback, error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }
        });
    }

    /**
     * Renew the keys of {@code user}: a new device of the same account is registered, approved by the current one, protected
     * with {@code password} and stored in place of the current one, which is revoked.
     *
     * @param newName name of the renewed user, {@code null} keeps the current name
     * @param password current password of the user (checked by unlocking the keys), it protects the renewed keys too
     */
    public static void renew(@NonNull User user, @Nullable String newName, @NonNull String deviceName, @NonNull String password,
                             @Nullable UserCallback callback) {
        CKeyCore core = core("renew", user, callback);
        if (core == null) {
            return;
        }
        // The new name is not checked against other stored users here, unlike in store.
        String name = newName == null ? user.name : newName;
        // Order of renewal: register a new device under the current userId, approve it from the
        // current device, persist it under the same password, and then revoke the current device.
        Step renewUser = current -> register(core, AuthProtocol.create(current.getAuthKeyType(), UUID.randomUUID().toString(), true),
            current.serviceUrl, current.externalId, current.alias, deviceName, null, current.userId, then(callback, renewed ->
                core.networkManager.approveDevice(current, renewed.ckeyId, true, new NetworkCallback() {
                    @Override
                    public void success() {
                        persist(core, renewed, name, password, callback, stored -> revoke(current, new NetworkCallback() {
                            @Override
                            public void success() {
                                finishWithSuccess(callback, stored);
                            }

                            @Override
                            public void error(NetworkError error) {
                                // Once the renewed user is stored, renewal counts as successful
                                // even if revoking the old device fails.
                                Logger.warning(TAG, "Renewed user is stored, the previous device is not revoked: " + error);
                                finishWithSuccess(callback, stored);
                            }
                        }));
                    }

                    @Override
                    public void error(NetworkError error) {
                        finishWithError(callback, error);
                    }
                })));
        // Unlocking first checks the password and makes the current keys available to sign the
        // approval.
        unlock(user, password, then(callback, renewUser));
    }

    /**
     * Create a backup of the keys of {@code user} (unlocked), encrypted with {@code recoveryPassword}.
     */
    public static void createBackup(@NonNull User user, @NonNull String recoveryPassword, @Nullable UserBackupCallback callback) {
        CKeyCore core = core("createBackup", user, callback);
        if (core == null) {
            return;
        }
        // A backup needs the keys unlocked, so submitPassword must succeed first.
        if (!user.isReadyToSign()) {
            finishWithError(callback, new Error(13));
            return;
        }
        BackupsManager.createUserBackup(core, user, recoveryPassword, callback);
    }

    /**
     * Restore a user from a backup made by {@link #createBackup}; the user is to be stored with {@link #store}.
     */
    public static void restoreBackup(@NonNull String backup, @NonNull String recoveryPassword, @Nullable UserCallback callback) {
        CKeyCore core = core("restoreBackup", null, callback);
        if (core != null) {
            BackupsManager.restoreUserBackup(core, backup, recoveryPassword, callback);
        }
    }

    /**
     * Logs the call and returns null when the SDK is not initialized, after failing the callback
     * with error 53. Callers must stop on null, because the callback has already been finished.
     */
    private static CKeyCore core(String method, User user, AnyCallback callback) {
        Logger.debug(TAG, method + "() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error(TAG, "Sdk not initialized");
            finishWithError(callback, new Error(53));
            return null;
        }
        return CKey.getInstance().core;
    }

    /**
     * On success, control passes to next instead of the callback. Errors and task notifications go
     * straight to the outer callback, so a chain of these reports only its first failure.
     */
    private static UserCallback then(UserCallback callback, Step next) {
        return new UserCallback() {
            @Override
            public void success(@NonNull User user) {
                next.run(user);
            }

            @Override
            public void error(Error error) {
                finishWithError(callback, error);
            }

            @Override
            public void error(NetworkError error) {
                finishWithError(callback, error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }
        };
    }

    /**
     * The server's device record is applied to the given user, and next runs on that same user
     * object. If it cannot be applied, the call fails with error 6.
     */
    private static DeviceNetworkCallback updating(User user, UserCallback callback, Step next) {
        return new DeviceNetworkCallback() {
            @Override
            public void success(@NonNull Device device) {
                if (user.updateFromDevice(device)) {
                    next.run(user);
                } else {
                    finishWithError(callback, new Error(6));
                }
            }

            @Override
            public void error(NetworkError error) {
                finishWithError(callback, error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }
        };
    }

    private static void register(CKeyCore core, AuthProtocol protocol, String serviceUrl, String externalId, String alias,
                                 String deviceName, PushNotificationData pushData, String uid, UserCallback callback) {
        // The policy is fetched first because addDevice needs its params. Both requests report
        // their task to the same callback.
        core.networkManager.getPolicy(serviceUrl, new PolicyNetworkCallback() {
            @Override
            public void success(@NonNull Params params) {
                core.networkManager.addDevice(params, protocol, serviceUrl, externalId, deviceName, alias, pushData, uid, callback);
            }

            @Override
            public void error(NetworkError error) {
                finishWithError(callback, error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                notifyTaskCreated(callback, task);
            }
        });
    }

    /** Unlocks kConf of an activated user with its password */
    private static void unlock(User user, String password, UserCallback callback) {
        // kConf is decrypted with the device-derived key and checked against its stored checksum
        // before the password is involved. A missing blob, a failed decryption or a checksum
        // mismatch all fail with error 11.
        byte[] kConf = user.confirmKeyBlob == null ? null : user.confirmKeyBlob.decrypt(user.deriveKey());
        if (kConf == null || !user.confirmKeyBlob.verifyChecksum(kConf)) {
            Logger.error(TAG, "Failed to decrypt kConf of " + user);
            finishWithError(callback, new Error(11));
            return;
        }
        user.importEncryptedKConf(kConf, password, callback);
    }

    /** Exports the keys of a user ready to sign protected with a new password, as stored key blobs */
    private static void protect(User user, String password, UserCallback callback, Step next) {
        // The checks run in a fixed order: empty password (4), then policy (12), then keys not
        // unlocked (13). Nothing is exported unless all three pass.
        if (password.isEmpty()) {
            finishWithError(callback, new Error(4));
            return;
        }
        if (!user.protocol.meetsPasswordPolicy(password, user.readPasswordPolicy())) {
            finishWithError(callback, new Error(12));
            return;
        }
        if (!user.isReadyToSign()) {
            finishWithError(callback, new Error(13));
            return;
        }
        // The second argument is true only for a user that already has a storage record.
        user.exportKeys(password, user.recordId != null, then(callback, exported -> {
            // The checksum is saved before re-encryption, while the exported key material is still
            // in its plain form.
            exported.saveChecksum();
            // Both blobs must be re-encrypted with the derived key. Because of the short-circuit,
            // the confirm blob is not touched if the auth blob fails, and the user is then not
            // saved.
            if (!exported.authKeyBlob.reencrypt(exported.deriveKey()) || !exported.confirmKeyBlob.reencrypt(exported.deriveKey())) {
                Logger.error(TAG, "Hardware encryption of the keys failed");
                finishWithError(callback, new Error(38));
                return;
            }
            next.run(exported);
        }));
    }

    /**
     * Protects the keys with the password, confirms their installation for a newly registered device
     * and saves the user under the name
     */
    private static void persist(CKeyCore core, User user, String name, String password, UserCallback callback, Step next) {
        Step saveUser = ready -> {
            // The name is assigned only at save time, so a failure in protect or confirm leaves
            // the user's name unchanged.
            ready.name = name;
            if (save(core, ready)) {
                next.run(ready);
            } else {
                finishWithError(callback, new Error(6));
            }
        };
        protect(user, password, callback, protectedUser -> {
            // A freshly registered device is first confirmed on the server and updated from the
            // reply. Restored or already confirmed users are saved directly.
            if (protectedUser.status == Device.DeviceStatus.Created) {
                core.networkManager.confirmDevice(protectedUser, updating(protectedUser, callback, saveUser));
            } else {
                saveUser.run(protectedUser);
            }
        });
    }

    /** Saves a stored user or adds a new one, with the time of its new password */
    private static boolean save(CKeyCore core, User user) {
        // The current time, as bytes, is encrypted with the derived key. If encryption returns
        // null, the previous value is kept and saving still goes ahead.
        byte[] passwordChange = CryptoUtils.encrypt(BytesUtils.longToBytes(core.getCurrentTime()), user.deriveKey());
        if (passwordChange != null) {
            user.encryptedLastPasswordChange = passwordChange;
        }
        // A user with a recordId replaces its record; any other user is added as a new one.
        return user.recordId != null ? core.storageManager.updateUser(user) : core.storageManager.addUser(user);
    }
}

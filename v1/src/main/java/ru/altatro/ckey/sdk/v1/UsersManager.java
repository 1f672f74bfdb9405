package ru.altatro.ckey.sdk.v1;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.altatro.ckey.sdk.v1.utils.DevicesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;
import ru.altatro.ckey.sdk.v1.utils.UsersCallback;

/**
 * UsersManager is a facade to managing user (to create, delete, rename user, etc).
 *
 * User record are stored in storage of SDK.
 */
public final class UsersManager extends CallbackInvoker {

    /**
     * List all users records at once refferencing them with {@link UsersCallback#success(List)}.
     *
     * @param callback to deliver {@link List} of all registered users to.
     */
    public static void listStorage(UsersCallback callback) {
        Logger.debug("UsersManager", "listStorage()");
        // Unlike the other entry points, this one calls the callback directly rather than through
        // finishWithError().
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            callback.error(new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        // The list is delivered synchronously on the calling thread, before this method returns.
        callback.success(CKey.getInstance().core.storageManager.listUsers());
    }

    /**
     * List all users records at once.
     *
     * @return [{@link User}] list of all users
     *
     * @deprecated use {@link UsersManager#listStorage(UsersCallback)}.
     */
    @NonNull
    @Deprecated
    public static List<User> listStorage() {
        Logger.debug("UsersManager", "Deprecated listStorage()");
        // The deprecated form cannot report an error, so an uninitialized SDK returns an empty
        // list. Callers cannot tell that apart from a storage with no users.
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            return new ArrayList<>();
        }
        return CKey.getInstance().core.storageManager.listUsers();
    }

    /**
     * Create new user registered online at {@code serviceUrl}.
     *
     * Callback {@link UserCallback} in case of success,
     * {@link UserCallback#error} otherwise.
     *
     * @see #createUser(Activity, String, String, String, String, String, PushNotificationData, boolean, UserCallback)
     */
    public static void createUser(final @Nullable String externalId,
                                  @Nullable String alias,
                                  final @NonNull String name,
                                  final @NonNull String serviceUrl,
                                  final @NonNull String deviceName,
                                  final @Nullable PushNotificationData pushData,
                                  final boolean requirePassword,
                                  @Nullable final UserCallback callback) {
        // The overloads without an activity pass null for the parent activity.
        createUser(null, externalId, alias, name, serviceUrl, deviceName,
            pushData, requirePassword, callback);
    }

    /**
     * Create new user registered online at {@code serviceUrl}.
     *
     * @param pushData is optional, {@code null} for no data.
     * @param callback               {@link UserCallback} in case of success,
     *                               {@link UserCallback#error} otherwise.
     */
    public static void createUser(final @Nullable Activity parentActivity,
                                  final @Nullable String externalId,
                                  @Nullable String alias,
                                  final @NonNull String name,
                                  final @NonNull String serviceUrl,
                                  final @NonNull String deviceName,
                                  final @Nullable PushNotificationData pushData,
                                  final boolean requirePassword,
                                  @Nullable final UserCallback callback) {
        Logger.debug("UsersManager", "createUser() with name " + name + " at " + serviceUrl);
        // Every entry point returns error 53 when the SDK instance is missing, and nothing else is
        // started in that case.
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        // startRegistration() takes no callback, so the result reaches the caller only through the
        // callback saved here. It must be saved before the start.
        core.coordinator.saveCallback(callback);
        // Online registration passes no uid, an interval of 0 and no QR code; the three ways
        // differ only in these arguments and the service URL.
        core.coordinator.startRegistration(parentActivity, externalId, alias, name, serviceUrl, deviceName,
            pushData, requirePassword, null, 0.f, BaseCoordinator.RegistrationWay.Online, null);
    }

    /**
     * Create new user from an init QR code.
     *
     * Callback {@link UserCallback} in case of success,
     * {@link UserCallback#error} otherwise.
     *
     * @see #createUserWithInitQR(Activity, String, String, String, String, PushNotificationData, boolean, QRCodeKinit, UserCallback)
     */
    public static void createUserWithInitQR(final @Nullable String externalId,
                                            @Nullable String alias,
                                            final @NonNull String name,
                                            final @NonNull String deviceName,
                                            final @Nullable PushNotificationData pushData,
                                            final boolean requirePassword,
                                            @Nullable final QRCodeKinit kInitQRCode,
                                            @Nullable final UserCallback callback) {
        createUserWithInitQR(null, externalId, alias, name, deviceName,
            pushData, requirePassword, kInitQRCode, callback);
    }

    /**
     * Create new user from an init QR code.
     *
     * @param pushData is optional, {@code null} for no data.
     * @param callback             {@link UserCallback} in case of success,
     *                             {@link UserCallback#error} otherwise.
     */
    public static void createUserWithInitQR(final @Nullable Activity parentActivity,
                                            final @Nullable String externalId,
                                            final @Nullable String alias,
                                            final @NonNull String name,
                                            final @NonNull String deviceName,
                                            final @Nullable PushNotificationData pushData,
                                            final boolean requirePassword,
                                            @Nullable final QRCodeKinit kInitQRCode,
                                            @Nullable final UserCallback callback) {
        Logger.debug("UsersManager", "createUserWithInitQR() with name " + name);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        core.coordinator.saveCallback(callback);
        // KInit registration passes a null service URL, so the service comes from the QR code data
        // rather than from the caller.
        core.coordinator.startRegistration(parentActivity, externalId, alias, name, null, deviceName,
            pushData, requirePassword, null, 0.f, BaseCoordinator.RegistrationWay.KInit, kInitQRCode);
    }

    /**
     * Create user with approval from another device.
     */
    public static void createUserWithApproval(final @Nullable String externalId,
                                              @Nullable String alias,
                                              final @NonNull String name,
                                              final @NonNull String serviceUrl,
                                              final @NonNull String deviceName,
                                              final @Nullable PushNotificationData pushData,
                                              final @NonNull String uid,
                                              boolean requirePassword,
                                              @Nullable final UserCallback callback) {
        // The shorter overload uses a checking interval of 0.
        createUserWithApproval(externalId, alias, name, serviceUrl, deviceName,
            pushData, uid, 0.f, requirePassword, callback);
    }

    /**
     * Create user with approval from another device.
     */
    public static void createUserWithApproval(final @Nullable String externalId,
                                              @Nullable String alias,
                                              final @NonNull String name,
                                              final @NonNull String serviceUrl,
                                              final @NonNull String deviceName,
                                              final @Nullable PushNotificationData pushData,
                                              final @NonNull String uid,
                                              final float checkingInterval,
                                              boolean requirePassword,
                                              @Nullable final UserCallback callback) {
        createUserWithApproval(null, externalId, alias, name, serviceUrl, deviceName,
            pushData, uid, checkingInterval, requirePassword,
            callback);
    }

    /**
     * Create user with approval from another device.
     */
    public static void createUserWithApproval(final @Nullable Activity parentActivity,
                                              final @Nullable String externalId,
                                              @Nullable String alias,
                                              final @NonNull String name,
                                              final @NonNull String serviceUrl,
                                              final @NonNull String deviceName,
                                              final @Nullable PushNotificationData pushData,
                                              final @NonNull String uid,
                                              final float checkingInterval,
                                              boolean requirePassword,
                                              @Nullable final UserCallback callback) {
        Logger.debug("UsersManager", "createUserWithApproval() with name " + name +
            " at " + serviceUrl);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        core.coordinator.saveCallback(callback);
        // Only this way passes the uid and checking interval; the QR code is null.
        core.coordinator.startRegistration(parentActivity, externalId, alias, name, serviceUrl, deviceName,
            pushData, requirePassword, uid, checkingInterval, BaseCoordinator.RegistrationWay.AnotherDevice, null);
    }

    /**
     * Delete user record and its protection info from local storage.
     */
    public static ru.altatro.ckey.sdk.v1.utils.Error delete(@NonNull User user) {
        Logger.debug("UsersManager", "delete() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            return new ru.altatro.ckey.sdk.v1.utils.Error(53);
        }
        CKeyCore core = CKey.getInstance().core;

        // The record is removed by its id. The protection item is removed by name, and only after
        // the record is gone.
        boolean wasDeleted = core.storageManager.removeUser(user.recordId);
        if (wasDeleted) {
            // The id is cleared so that a later rename() on this same object returns 9 instead of
            // touching storage.
            user.recordId = null;
            // Whether the protection item was removed only reaches the log; it does not change the
            // returned code.
            Logger.info("UsersManager", "Record is deleted, protection info was also deleted: "+
                core.storageManager.removeProtectionItem(user.name));
        } else {
            Logger.warning("UsersManager", "Nothing was deleted from storage");
        }

        // The returned code is 0 when the record was removed and 1 when nothing matched.
        return new ru.altatro.ckey.sdk.v1.utils.Error(wasDeleted ? 0 : 1);
    }

    /**
     * Rename user.
     *
     * @return {@link ru.altatro.ckey.sdk.v1.utils.Error} containing Error code 0 in case of success,
     * otherwise containing the Error code of the failure.
     */
    @NonNull public static ru.altatro.ckey.sdk.v1.utils.Error rename(@NonNull User user, @NonNull String newName) {
        Logger.debug("UsersManager", "rename() for " + user + " to " + newName);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            return new ru.altatro.ckey.sdk.v1.utils.Error(53);
        }
        CKeyCore core = CKey.getInstance().core;

        // The record check runs first, so a user without a stored record gets 9 even when the new
        // name is empty. A user passed to delete() has its record id cleared and lands here.
        if (user.recordId == null || user.recordId.isEmpty()) {
            return new ru.altatro.ckey.sdk.v1.utils.Error(9);
        }

        // Only a zero-length name is rejected; a name of spaces passes this check.
        if (newName.isEmpty()) {
            return new ru.altatro.ckey.sdk.v1.utils.Error(3);
        }

        // Names are compared exactly and case-sensitively. The user's own record is skipped, so
        // renaming to the current name is not reported as a duplicate (7).
        for (User userEntry : core.storageManager.listUsers()) {
            if (userEntry.name.equals(newName) && !userEntry.recordId.equals(user.recordId)) {
                return new ru.altatro.ckey.sdk.v1.utils.Error(7);
            }
        }

        // The name is written to the caller's object before updateUser() because that call takes
        // the whole user. On failure the old name is put back so the object keeps matching
        // storage.
        String oldName = user.name;
        user.name = newName;
        boolean updated = core.storageManager.updateUser(user);
        if (updated) {
            // The protection item is looked up by the user name, so it must follow the record to
            // the new name. A failure here is only logged, and the call still returns 0 because
            // the record is already renamed.
            if (!core.storageManager.renameProtectionItem(oldName, newName)) {
                Logger.error("UsersManager", "Failed to rename protection method for key, it might result in " +
                    "inability to use biometry instead of password");
            }
            return new ru.altatro.ckey.sdk.v1.utils.Error(0);
        } else {
            user.name = oldName;
            return new ru.altatro.ckey.sdk.v1.utils.Error(6);
        }
    }

    /**
     * Update status of {@code user} from the device info received from the server and deliver
     * the updated {@code user} with {@link UserCallback#success(User)}.
     */
    public static void updateStatus(@NonNull final User user, @Nullable final UserCallback callback) {
        Logger.debug("UsersManager", "updateStatus() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        core.networkManager.getDevicesByKid(user, new DevicesNetworkCallback() {
            @Override
            public void success(Device[] devices) {
                Logger.info("UsersManager", "Received " + devices.length + " devices");
                // Exactly one device is expected for the user. Zero or several devices both end
                // with network error 12, and the user is left unchanged.
                if (devices.length != 1) {
                    finishWithError(callback, new NetworkError(12));
                    return;
                }

                // The user is updated in place, and that same instance is delivered to the
                // callback.
                if (user.updateFromDevice(devices[0])) {
                    finishWithSuccess(callback, user);
                } else {
                    Logger.error("UsersManager", "Failed to update " + user + " from device info");
                    finishWithError(callback,
                        new ru.altatro.ckey.sdk.v1.utils.Error(6));
                }
            }

            @Override
            public void error(NetworkError networkError) {
                finishWithError(callback, networkError);
            }
        });
    }

    /**
     * Accept account changes for a not verified user.
     * @param user     user to approve account changes.
     * @param callback {@link UserCallback} in case of success or error.
     */
    public static void acceptAccountChanges(@NonNull User user, final @Nullable UserCallback callback) {
        acceptAccountChanges(null, user, callback);
    }

    /**
     * Accept account changes for a not verified user.
     * @param user     user to approve account changes.
     * @param callback {@link UserCallback} in case of success or error.
     */
    public static void acceptAccountChanges(final @Nullable Activity parentActivity, @NonNull User user,
                                            final @Nullable UserCallback callback) {
        Logger.debug("UsersManager", "acceptAccountChanges() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        // Only users in NotVerified status that carry a profile qualify. Anything else returns 19
        // and nothing is started or saved.
        if ((user.status != Device.DeviceStatus.NotVerified ) || user.profile == null) {
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(19));
            return;
        }
        core.coordinator.saveCallback(callback);
        core.coordinator.startAction(parentActivity, user, BaseCoordinator.Action.AcceptAccountChanges, null, null, false, false);
    }

    /**
     * Check approval status of user. With {@code checkOnly} the status is checked once,
     * otherwise checking is started with the UI.
     *
     * {@link UserCallback#success} will be called in case of success,
     * {@link UserCallback#error} otherwise.
     */
    public static void checkApprovalStatus(@NonNull User user, boolean checkOnly,
                                           @Nullable UserCallback callback) {
        // The shorter overloads use an interval of 0 and no parent activity.
        checkApprovalStatus(user, checkOnly, 0.f, callback);
    }

    /**
     * Check approval status of user with the given checking interval.
     */
    public static void checkApprovalStatus(@NonNull User user, boolean checkOnly,
                                           float checkingInterval, @Nullable UserCallback callback) {
        checkApprovalStatus(null, user, checkOnly, checkingInterval, callback);
    }

    /**
     * Check approval status of user with the given checking interval.
     */
    public static void checkApprovalStatus(final @Nullable Activity parentActivity,
                                           @NonNull User user, boolean checkOnly,
                                           float checkingInterval,
                                           final @Nullable UserCallback callback) {
        Logger.debug("UsersManager", "checkApprovalStatus() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        // The check-only branch ignores the parent activity and the checking interval, and it does
        // not go through the saved callback of the coordinator.
        if (checkOnly) {
            UsersManagerNonQual.checkApprovalStatus(user, callback);
        } else {
            core.coordinator.saveCallback(callback);
            core.coordinator.startApprovalCheck(parentActivity, user, checkingInterval);
        }
    }

    /**
     * Submit password for user; fails if the user is already ready to sign.
     */
    public static void submitPassword(final @NonNull User user,
                                      final @Nullable UserCallback callback) {
        submitPassword(null, user, callback);
    }

    /**
     * Submit password for user; fails if the user is already ready to sign.
     */
    public static void submitPassword(final @Nullable Activity parentActivity,
                                      final @NonNull User user,
                                      final @Nullable UserCallback callback) {
        Logger.debug("UsersManager", "submitPassword() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        // A user that is already ready to sign returns 17 at once and no password screen is
        // started.
        if (user.isReadyToSign()) {
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(17));
            return;
        }
        core.coordinator.saveCallback(callback);
        core.coordinator.startAction(parentActivity, user, BaseCoordinator.Action.SubmitPassword, null, null, false, false);
    }

    /**
     * Change protection method for user record, change password.
     */
    public static void changePassword(@NonNull User user, boolean requirePassword,
                                      @Nullable UserCallback callback) {
        // The shorter overloads default shouldUpdatePolicy to false and the parent activity to
        // null.
        changePassword(null, user, requirePassword, false, callback);
    }

    /**
     * Change protection method for user record, change password.
     */
    public static void changePassword(@NonNull User user, boolean requirePassword,
                                      boolean shouldUpdatePolicy,
                                      @Nullable UserCallback callback) {
        changePassword(null, user, requirePassword, shouldUpdatePolicy, callback);
    }

    /**
     * Change protection method for user record, change password.
     */
    public static void changePassword(final @Nullable Activity parentActivity,
                                      final @NonNull User user,
                                      boolean requirePassword,
                                      boolean shouldUpdatePolicy,
                                      final @Nullable UserCallback callback) {
        Logger.debug("UsersManager", "changePassword() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        core.coordinator.saveCallback(callback);
        // Only this action passes requirePassword and shouldUpdatePolicy on; the other actions
        // pass false for both.
        core.coordinator.startAction(parentActivity, user, BaseCoordinator.Action.ChangeProtectionMethod, null, null,
            requirePassword, shouldUpdatePolicy);
    }

    /**
     * Revoke user record.
     */
    public static void revoke(@NonNull User user,
                              @Nullable UserCallback callback) {
        revoke(null, user, callback);
    }

    /**
     * Revoke user record.
     */
    public static void revoke(final @Nullable Activity parentActivity,
                              final @NonNull User user,
                              @Nullable UserCallback callback) {
        Logger.debug("UsersManager", "revoke() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        core.coordinator.saveCallback(callback);
        core.coordinator.startAction(parentActivity, user, BaseCoordinator.Action.Revoke, null, null, false, false);
    }

    /**
     * Get portion of operation history records for specified user.
     *
     * @param operationCodes codes of operations to include to report, may be {@code null}.
     */
    public static void getOperationsHistory(
        @NonNull User user,
        int count, int bookmark,
        @Nullable int[] operationCodes,
        final @Nullable ru.altatro.ckey.sdk.v1.utils.OperationsHistoryCallback callback) {
        Logger.debug("UsersManager", "getOperationsHistory() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }

        // count, bookmark and operationCodes go to the network layer as they are, including a null
        // operationCodes.
        CKey.getInstance().core.networkManager.getOperationsHistory(user, count, bookmark, operationCodes, callback);
    }

    /**
     * Update push notification data and device name for provided {@link User}.
     */
    public static void updateDeviceInfo(final @NonNull User user,
                                        final @Nullable PushNotificationData pushNotificationData,
                                        final @Nullable String deviceName,
                                        final @Nullable UserCallback callback) {
        Logger.debug("UsersManager", "updateDeviceInfo() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }

        // A null push data or device name is passed on unchanged.
        CKey.getInstance().core.networkManager.updateDeviceInfo(
            user, pushNotificationData, deviceName, callback);
    }


    /**
     * Renew account for existing user; a {@code null} name keeps the current user name.
     */
    public static void renew(final @Nullable Activity parentActivity, final @NonNull User user, String userName,
                             final String deviceName, final @Nullable UserCallback callback) {
        Logger.debug("UsersManager", "renew() for " + user);
        // A null name falls back to the current user name before the SDK check, so the renewal
        // always receives a name.
        if (userName == null) {
            userName = user.name;
        }
        if (CKey.getInstance() == null) {
            Logger.error("UsersManager","Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKeyCore core = CKey.getInstance().core;

        core.coordinator.saveCallback(callback);
        // The callback is saved before the renewal starts, for the same reason as in registration.
        core.coordinator.startRenewal(parentActivity, user, userName, deviceName);
    }
    
    /**
     * Renew account for existing user; a {@code null} name keeps the current user name.
     */
    public static void renew(final @NonNull User user, final @Nullable String newName, final @NonNull String deviceName, final @Nullable UserCallback callback) {
        renew(null, user, newName, deviceName, callback);
    }
}

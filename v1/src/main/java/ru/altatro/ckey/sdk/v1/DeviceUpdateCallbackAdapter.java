/*
 * Finishes a device update for a UserCallback. Without push data it reports success with the user
 * unchanged. With push data it first stores the token on the user and saves the user through the
 * CKey storage manager. It reports success only if that save succeeds, and Error(6) when CKey is
 * missing or the save fails. Network errors pass straight through.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

// Callback passed to NetworkManager for device updates
class DeviceUpdateCallbackAdapter implements NetworkCallback {
    final UserCallback callback;
    final NetworkManager manager;
    final PushNotificationData pushData;
    final User user;

    DeviceUpdateCallbackAdapter(NetworkManager manager, PushNotificationData pushNotificationData, UserCallback callback, User user) {
        this.manager = manager;
        this.pushData = pushNotificationData;
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void success() {
        if (pushData == null) {
            CallbackInvoker.finishWithSuccess(callback, user);
        } else {
            String deviceToken = pushData.getDeviceToken();
            // Push data that carries security data fills mfmSecurityToken; otherwise the token
            // goes to deviceToken, so each call changes only one of the two fields.
            if (pushData.securityData != null)
                user.mfmSecurityToken = deviceToken;
            else
                user.deviceToken = deviceToken;

            if (CKey.getInstance() == null || !CKey.getInstance().core.storageManager.updateUser(user)) {
                CallbackInvoker.finishWithError(callback, new Error(6));
            } else {
                CallbackInvoker.finishWithSuccess(callback, user);
            }
        }
    }

    @Override
    public void error(NetworkError e) {
        CallbackInvoker.finishWithError(callback, e);
    }
}

/*
 * Renews an existing user. initialize copies the new user and device names from the coordinator's
 * request. resolveNextState always asks for a password and submitPassword keeps it. renewUser
 * sends the password with the names and hands the renewed user back to the coordinator.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Renewal of a user's account: asks the password, then renews the user with the new user and device names.
 */
public final class RenewViewModel extends ViewModelWithUser {

    private String userName;
    private String deviceName;
    private String password;

    public RenewViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected Error initialize(Intent intent) {
        Error error = super.initialize(intent);
        if (error.getType() != 0) {
            return error;
        }
        BaseCoordinator.Request request = CKey.getInstance().core.coordinator.request;
        if (request == null) {
            return new Error(1);
        }
        userName = request.name;
        deviceName = request.deviceName;
        return new Error(0);
    }

    /**
     * The renewal needs the password even when the key is ready to sign.
     */
    @Override
    protected void resolveNextState() {
        // Acts only from state 0, so the prompt is not shown again once the flow has moved on.
        if (getStateValue() == 0) {
            credentialsType = CredentialsType.PASSWORD_OR_PIN;
            setState(-11);
        }
    }

    @Override
    protected void submitPassword(String password, UserCallback callback) {
        // The password is kept for renewUser in both branches. A user ready to sign is accepted at
        // once; otherwise the base class checks the password.
        this.password = password;
        if (user.isReadyToSign()) {
            callback.success(user);
        } else {
            super.submitPassword(password, callback);
        }
    }

    void renewUser() {
        setState(-2);
        UsersManagerNonQual.renew(user, userName, deviceName, password, new UserResultCallback(this, renewed -> {
            // State -1 is set first; the result reaches the coordinator only while CKey is still
            // initialized.
            setState(-1);
            if (CKey.getInstance() != null) {
                CKey.getInstance().core.coordinator.onUserResult(renewed);
            }
        }));
    }
}

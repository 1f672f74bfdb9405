/*
 * Walks a new user through registration, using the pending request held by the coordinator.
 * initialize copies the request's user and KInit. resolveNextState chooses between opening the
 * scanner, asking for the activation password and creating the user. continueRegistration then
 * routes on the server's answer: to password creation, to approval polling, or back to the
 * coordinator. Each server call sets state -2 and returns through a UserResultCallback. A
 * main-looper Handler holds the delayed approval checks and is cleared on completion or
 * interruption.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.utils.Error;

/**
 * Registration of a new user: creation on the server, activation, approval by another device and the password.
 * States: 1 create the password, 2 wait for the approval, 3 / 4 approval check running / done, 5 not approved yet.
 */
public final class RegistrationViewModel extends ScannerViewModel {

    private static final String TAG = "RegistrationViewModel";

    /**
     * Set in initialize; every later method reads it, so none may run before initialize has
     * returned Error(0).
     */
    private BaseCoordinator.Request request;
    /**
     * Runs its tasks on the main thread; completeRegistration and onWorkInterrupted remove every
     * queued approval check from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public RegistrationViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected boolean isUserRequiredImmediately() {
        // False because the user may not exist yet; initialize takes it from the request, where it
        // can be null.
        return false;
    }

    @Override
    protected Error initialize(Intent intent) {
        Error error = super.initialize(intent);
        // Type 0 means success; any other error from the base initialization is passed back
        // unchanged.
        if (error.getType() != 0) {
            return error;
        }
        if (CKey.getInstance() == null) {
            return new Error(53);
        }
        request = CKey.getInstance().core.coordinator.request;
        // Without a way there is no creation variant to choose, so the request is rejected with
        // error 1.
        if (request == null || request.way == null) {
            Logger.error(TAG, "No registration request");
            return new Error(1);
        }
        user = request.user;
        kInit = request.kInit;
        return new Error(0);
    }

    @Override
    protected void resolveNextState() {
        // Acts only in the initial state 0 or just after the scanner closed (-22), so calls in any
        // other state do nothing.
        if (getStateValue() != 0 && getStateValue() != -22) {
            return;
        }
        // Example: way KInit with no code scanned yet sets -21 to open the camera. A scanned code
        // that is not yet activated, with no user, asks for the activation password (-11). Every
        // other case creates or continues the user.
        if (request.way == BaseCoordinator.RegistrationWay.KInit && kInit == null) {
            setState(-21);
        } else if (user == null && kInit != null && kInit.content != QRCodeKinit.QRContentState.activated) {
            credentialsType = CredentialsType.ACTIVATION_REQUIRED;
            setState(-11);
        } else {
            createUserInBackground();
        }
    }

    @Override
    protected void checkRecognizedQR(@NonNull QRCode qrCode) {
        // A KInit code counts only when the request was made for the KInit way; any other code
        // type or way closes with error 18.
        if (qrCode instanceof QRCodeKinit && request.way == BaseCoordinator.RegistrationWay.KInit) {
            kInit = (QRCodeKinit) qrCode;
            resolveNextState();
        } else {
            closeWithError(new Error(18));
        }
    }

    /**
     * Creates the user on the server (once), then goes on with the registration.
     */
    void createUserInBackground() {
        // A user that already exists is not sent to the server again; the flow goes straight to
        // routing.
        if (user != null) {
            continueRegistration();
            return;
        }
        setState(-2);
        // The created user is kept before routing, so a repeated call takes the early return
        // above.
        UserResultCallback callback = new UserResultCallback(this, created -> {
            user = created;
            continueRegistration();
        });
        // KInit uses the service URL from the scanned code. AnotherDevice adds the request's uid
        // so that another device can approve. Every other way uses plain creation with the
        // request's service URL.
        switch (request.way) {
            case KInit:
                UsersManagerNonQual.createUserWithInitQR(request.externalId, request.alias, kInit, kInit.serviceURL,
                        request.deviceName, request.pushData, callback);
                break;
            case AnotherDevice:
                UsersManagerNonQual.createUserWithApproval(request.externalId, request.alias, request.serviceUrl,
                        request.deviceName, request.pushData, request.uid, callback);
                break;
            default:
                UsersManagerNonQual.createUser(request.externalId, request.alias, request.serviceUrl,
                        request.deviceName, request.pushData, callback);
                break;
        }
    }

    private void continueRegistration() {
        // A user with no record id is not stored yet; once checkKey passes, state 1 asks for the
        // new password. A stored user that awaits approval moves to state 2 and polling. Any other
        // stored user ends the flow.
        if (user.recordId == null) {
            if (checkKey()) {
                tryExtractWeakPasswordDictionary();
                setState(1);
            }
        } else if (user.getStatus() == Device.DeviceStatus.ApproveRequired) {
            setState(2);
            scheduleApprovalCheck();
        } else {
            finishWith(user);
        }
    }

    private void scheduleApprovalCheck() {
        // A non-positive interval turns automatic polling off. Example: an interval of 2.5 posts
        // the check after 2500 ms.
        if (request.checkingInterval > 0) {
            handler.postDelayed(() -> {
                int state = getStateValue();
                // The delayed check runs only while the flow is still in one of the approval
                // states 2 to 5, so a finished or moved-on flow ignores it.
                if (state >= 2 && state <= 5) {
                    checkApprovalStatus(false);
                }
            }, (long) (request.checkingInterval * 1000));
        }
    }

    /**
     * Asks the server whether another device has approved this one.
     *
     * @param showResult tell the user when the device is not approved yet
     */
    void checkApprovalStatus(boolean showResult) {
        // State 3 marks a check in flight, so a timer call and another call cannot send two
        // requests at once.
        if (getStateValue() == 3) {
            return;
        }
        setState(3);
        UsersManagerNonQual.checkApprovalStatus(user, new UserResultCallback(this, checked -> {
            user = checked;
            if (checked.getStatus() == Device.DeviceStatus.ApproveRequired) {
                // Still unapproved: state 5 when the caller asked to see the result, otherwise 4,
                // and the next poll is scheduled.
                setState(showResult ? 5 : 4);
                scheduleApprovalCheck();
            } else {
                setState(4);
                continueRegistration();
            }
        }));
    }

    /**
     * Ends the registration before the approval: the caller gets the user and checks its approval later.
     */
    void completeRegistration() {
        // Queued polls are removed first, so none fires after the user has been handed back.
        handler.removeCallbacksAndMessages(null);
        // The request's name is set directly because this path returns the user without going
        // through store.
        user.name = request.name;
        finishWith(user);
    }

    @Override
    protected void saveUser() {
        super.saveUser();
        // The decrypted password is read here and passed to store together with the request's
        // name.
        String password = getDecryptedPasswordAsString();
        setState(-2);
        UsersManagerNonQual.store(user, request.name, password, new UserResultCallback(this, stored -> {
            // A biometric protection item, if one was set up, takes the stored user's name before
            // it is saved; it is skipped when CKey is gone.
            if (protectionItem != null && CKey.getInstance() != null) {
                protectionItem.setName(stored.name);
                Logger.info(TAG, "Saved biometric protection: " + CKey.getInstance().core.storageManager.saveProtectionItem(protectionItem));
            }
            user = stored;
            continueRegistration();
        }));
    }

    private void finishWith(User result) {
        // State -1 is set even when CKey is gone, so the screen leaves its working state; in that
        // case the result is only logged.
        setState(-1);
        if (CKey.getInstance() == null) {
            Logger.error(TAG, "CKey not initialized");
            return;
        }
        CKey.getInstance().core.coordinator.onUserResult(result);
    }

    @Override
    protected void onWorkInterrupted() {
        super.onWorkInterrupted();
        // Clears queued approval checks so that no server call starts after the interruption.
        handler.removeCallbacksAndMessages(null);
    }
}

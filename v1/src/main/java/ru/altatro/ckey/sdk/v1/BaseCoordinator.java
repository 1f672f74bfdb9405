/*
 * Each flow starter builds a fresh Request, stores it in the shared request field and then starts
 * the matching activity, so that screen's view model finds the parameters already in place.
 * Starters bound to an existing user go through launchForUser, which first sets that user as the
 * storage manager's target user. Security warnings and operation flows pass their parameters as
 * Bundle extras instead and leave request as it was. When a screen finishes, one of the result
 * methods takes the callback from extractCallback, checks that its type fits the result and
 * finishes it, or only logs a warning on a mismatch.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DeviceApprovalCallback;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Starts the SDK's screens for the public API and delivers their results to the callback saved by the caller.
 * One flow runs at a time: its parameters are kept in {@link #request} until its view model reads them.
 */
abstract class BaseCoordinator extends CallbackInvoker {

    private static final String TAG = "UICoordinator";

    /**
     * Actions on an existing user run by the common screen.
     */
    enum Action {
        SignCertificateRequest,
        InstallCertificate,
        AcceptAccountChanges,
        SubmitPassword,
        ChangeProtectionMethod,
        Revoke
    }

    /**
     * Ways to register a new user.
     */
    enum RegistrationWay {
        Online,
        KInit,
        AnotherDevice
    }

    /**
     * Parameters of the flow being shown.
     */
    static final class Request {
        /**
         * Which fields are filled depends on the starter. startRegistration sets the registration
         * data, startApprovalCheck sets user, name, way and interval, startRenewal sets name and
         * deviceName, and startAction sets action, certificate, keysSource and shouldUpdatePolicy.
         * All other fields keep Java defaults: null, false or 0.
         */
        Action action;
        RegistrationWay way;
        User user;
        Certificate certificate;
        KeysSourceIdentifier keysSource;
        boolean shouldUpdatePolicy;
        String externalId;
        String alias;
        String name;
        String serviceUrl;
        String deviceName;
        String uid;
        float checkingInterval;
        PushNotificationData pushData;
        QRCodeKinit kInit;
    }

    protected final Context context;
    /**
     * Replaced as a whole by each Request-based starter and never cleared in this class. It is
     * package-private so the flow's screens can read it.
     */
    Request request;

    BaseCoordinator(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Starts an SDK activity from {@code parent}, or from the application context in a new task when there is no parent.
     */
    void launchActivity(@Nullable Activity parent, @NonNull Class<? extends Activity> activityClass, @Nullable Bundle extras) {
        Logger.debug(TAG, "Launching " + activityClass.getSimpleName());
        // With a parent the new screen opens in the caller's task; otherwise the stored context is
        // used.
        Context from = parent != null ? parent : context;
        Intent intent = new Intent(from, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, so it is added only for the stored context.
        if (parent == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    private void launchForUser(@Nullable Activity parent, @NonNull User user, @NonNull Class<? extends Activity> activityClass,
                               @Nullable Bundle extras) {
        // Without an SDK instance there is no storage to hold the target user, so the saved
        // callback gets error 53 and no screen opens.
        if (CKey.getInstance() == null) {
            finishWithError(new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        // Set before the launch so that the screen works on this user; the user is not put into
        // request by the callers of this method.
        CKey.getInstance().core.storageManager.setTargetUser(user);
        launchActivity(parent, activityClass, extras);
    }

    void show(@Nullable Activity parent, boolean developmentMode, boolean rootWarning, boolean noAntivirus, boolean spyApps) {
        // The four warning flags travel as extras; no Request is built and request is left
        // untouched.
        Bundle extras = new Bundle();
        extras.putBoolean("ckey_extra_is_development_mode", developmentMode);
        extras.putBoolean("ckey_extra_is_root_warning", rootWarning);
        extras.putBoolean("ckey_extra_no_antivirus", noAntivirus);
        extras.putBoolean("ckey_extra_spy_apps", spyApps);
        launchActivity(parent, SecurityWarningsActivity.class, extras);
    }

    /**
     * Registration of a new user.
     */
    void startRegistration(@Nullable Activity parent, String externalId, String alias, String name, String serviceUrl, String deviceName,
                           PushNotificationData pushData, boolean requirePassword, String uid, float checkingInterval,
                           @NonNull RegistrationWay way, QRCodeKinit kInit) {
        // A new object rather than an edited one keeps fields of the previous flow from leaking
        // into this one. It is assigned before the launch because the screen reads it on start.
        Request newRequest = new Request();
        newRequest.externalId = externalId;
        newRequest.alias = alias;
        newRequest.name = name;
        newRequest.serviceUrl = serviceUrl;
        newRequest.deviceName = deviceName;
        newRequest.pushData = pushData;
        newRequest.uid = uid;
        newRequest.checkingInterval = checkingInterval;
        newRequest.way = way;
        newRequest.kInit = kInit;
        request = newRequest;
        launchActivity(parent, RegistrationActivity.class, null);
    }

    /**
     * Check of the approval of a user registered with approval from another device.
     */
    void startApprovalCheck(@Nullable Activity parent, @NonNull User user, float checkingInterval) {
        // Reuses the registration screen with way forced to AnotherDevice, so that screen only
        // polls for approval at checkingInterval.
        Request newRequest = new Request();
        newRequest.user = user;
        newRequest.name = user.name;
        newRequest.way = RegistrationWay.AnotherDevice;
        newRequest.checkingInterval = checkingInterval;
        request = newRequest;
        launchActivity(parent, RegistrationActivity.class, null);
    }

    /**
     * Renewal of a user.
     */
    void startRenewal(@Nullable Activity parent, @NonNull User user, String userName, String deviceName) {
        // The user reaches the renewal screen through launchForUser's target user, not through
        // this request.
        Request newRequest = new Request();
        newRequest.name = userName;
        newRequest.deviceName = deviceName;
        request = newRequest;
        launchForUser(parent, user, RenewActivity.class, null);
    }

    /**
     * Runs an action on an existing user in the common screen.
     */
    void startAction(@Nullable Activity parent, @NonNull User user, @NonNull Action action, @Nullable Certificate certificate,
                     @Nullable KeysSourceIdentifier keysSource, boolean requirePassword, boolean shouldUpdatePolicy) {
        // shouldUpdatePolicy and keysSource are stored as given, so the common screen decides by
        // action which of them it uses.
        Request newRequest = new Request();
        newRequest.action = action;
        newRequest.certificate = certificate;
        newRequest.keysSource = keysSource;
        newRequest.shouldUpdatePolicy = shouldUpdatePolicy;
        request = newRequest;
        launchForUser(parent, user, CommonActivity.class, null);
    }

    /**
     * Approval of a new device of the user by scanning its QR code.
     */
    void processAwaitingDevice(@Nullable Activity parent, @NonNull User user) {
        // No Request is built here, so request still holds the previous flow's parameters; the
        // screen gets only the target user.
        launchForUser(parent, user, AwaitingDeviceActivity.class, null);
    }

    void confirmOperation(@Nullable Activity parent, @NonNull User user, String operationId, String[] documentIds,
                          @Nullable OperationsManager.SignMode signMode, boolean isSelectionEnabled, boolean skipSnippet,
                          boolean checkCertificate) {
        Bundle extras = new Bundle();
        extras.putString("ckey_extra_operation_id", operationId);
        extras.putStringArray("ckey_extra_operation_document_ids", documentIds);
        // The sign mode is passed as its enum constant name, or as null when none was given.
        extras.putString("ckey_extra_sign_mode", signMode == null ? null : signMode.name());
        extras.putBoolean("ckey_extra_is_selection_enabled", isSelectionEnabled);
        extras.putBoolean("ckey_extra_is_skipping_snippet", skipSnippet);
        extras.putBoolean("ckey_extra_check_certificate", checkCertificate);
        launchForUser(parent, user, OperationActivity.class, extras);
    }

    void signDocuments(@Nullable Activity parent, @NonNull User user, @NonNull ArrayList<String> documentIds,
                       @NonNull OperationsManager.SignParams params, boolean offline) {
        // Shares OperationActivity with confirmOperation but uses other extra keys. SignParams
        // goes in through putSerializable, so it must stay Serializable.
        Bundle extras = new Bundle();
        extras.putStringArrayList("ckey_extra_document_ids", documentIds);
        extras.putSerializable("ckey_extra_sign_params", params);
        extras.putBoolean("ckey_extra_is_signing_offline", offline);
        launchForUser(parent, user, OperationActivity.class, extras);
    }

    /**
     * All security warnings were accepted: the initialization goes on.
     */
    void proceed() {
        // Initialization continues only when the saved callback is an InitializationCallback and
        // the SDK instance still exists; otherwise only a warning is logged.
        AnyCallback callback = extractCallback();
        if (callback instanceof CKeyCore.InitializationCallback && CKey.instance != null) {
            CKey.instance.core.applyDeveloperSettings((CKeyCore.InitializationCallback) callback);
        } else {
            Logger.warning(TAG, "Wrong callback for initialization: " + callback);
        }
    }

    void onUserResult(@NonNull User user) {
        // Every result method below follows this pattern: a callback of the wrong type is never
        // invoked, only logged.
        AnyCallback callback = extractCallback();
        if (callback instanceof UserCallback) {
            finishWithSuccess((UserCallback) callback, user);
        } else {
            Logger.warning(TAG, "Wrong callback for a user: " + callback);
        }
    }

    void onCertificateRequestSigned(@NonNull User user, @NonNull Certificate certificate, @NonNull KeysSource keysSource) {
        AnyCallback callback = extractCallback();
        if (callback instanceof SignCertificateRequestCallback) {
            finishWithSuccess((SignCertificateRequestCallback) callback, user, certificate, keysSource);
        } else {
            Logger.warning(TAG, "Wrong callback for signing a request: " + callback);
        }
    }

    void onSignResults(@NonNull OperationsManager.SignResults[] results) {
        AnyCallback callback = extractCallback();
        if (callback instanceof SignResultNetworkCallback) {
            finishWithSuccess((SignResultNetworkCallback) callback, results);
        } else {
            Logger.warning(TAG, "Wrong callback for sign results: " + callback);
        }
    }

    /**
     * Delivers an approve request: whole to an {@link ApproveRequestNetworkCallback}, as its error to other callbacks.
     */
    void sendApproveRequest(@NonNull OperationsManager.ApproveRequest request) {
        // An ApproveRequestNetworkCallback gets the whole request as a result. Any other callback
        // gets an error, and offlineError wins over onlineConfirmationResult. For example, with
        // both set, offlineError is sent; with both null, only the warning is logged.
        AnyCallback callback = extractCallback();
        if (callback instanceof ApproveRequestNetworkCallback) {
            finishWithResult((ApproveRequestNetworkCallback) callback, request);
        } else if (request.offlineError != null) {
            finishWithError(callback, request.offlineError);
        } else if (request.onlineConfirmationResult != null) {
            finishWithError(callback, request.onlineConfirmationResult);
        } else {
            Logger.warning(TAG, "Wrong callback for an approve request: " + callback);
        }
    }

    void onAction(@NonNull DevicesManager.Action action) {
        AnyCallback callback = extractCallback();
        if (callback instanceof DeviceApprovalCallback) {
            finishWithSuccess((DeviceApprovalCallback) callback, action);
        } else {
            Logger.warning(TAG, "Wrong callback for a device decision: " + callback);
        }
    }
}

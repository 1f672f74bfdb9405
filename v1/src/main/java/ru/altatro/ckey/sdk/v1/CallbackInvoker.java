/*
 * Delivers the outcome of SDK operations to caller-supplied callbacks, always on the Android main
 * thread. The static overloads take the callback as an argument. Each wraps the call in
 * runOnUiThread, logs and skips a null callback, and picks the callback interface by an instanceof
 * check or by the overload's parameter type. Each subclass instance also holds one pending
 * callback: saveCallback stores it, extractCallback hands it out once and clears it, and the
 * instance finishWithError overloads deliver an error to it and then clear it. When called off the
 * main thread, delivery is posted, so the callback runs after the finishing method has returned.
 */
package ru.altatro.ckey.sdk.v1;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import ru.altatro.ckey.sdk.v1.utils.APIVersionsCallback;
import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.altatro.ckey.sdk.v1.utils.DeviceApprovalCallback;
import ru.altatro.ckey.sdk.v1.utils.DeviceNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DevicesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentDataReceiver;
import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.ErrorHandler;
import ru.altatro.ckey.sdk.v1.utils.ErrorsHandler;
import ru.altatro.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.altatro.ckey.sdk.v1.utils.ImportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoRestorationCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.NetworkErrorHandler;
import ru.altatro.ckey.sdk.v1.utils.OperationsHistoryCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PfxNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PolicyNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PolicySignServerNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.UserBackupCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

abstract class CallbackInvoker {
    /**
     * Bound to the main looper when the class is initialised and shared by all instances; every
     * posted callback goes through this one handler, so posts from one thread run on the main
     * thread in the order they were made.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending callback for the operation this instance is running. It is set by saveCallback and
     * cleared by extractCallback and by each instance finishWithError once the error has been
     * delivered.
     */
    private AnyCallback savedCallback;

    static void runOnUiThread(Runnable r) {
        Looper mainLooper = Looper.getMainLooper();
        // Off the main thread the runnable is queued and runs later. On the main thread it runs
        // inline, so the callback has finished before the caller continues.
        if (!mainLooper.isCurrentThread()) {
            Logger.info("CallbackInvoker", "Switching to UI thread for running callback");
            mainHandler.post(r);
        } else {
            Logger.debug("CallbackInvoker", "Already on UI thread");
            r.run();
        }
    }

    /**
     * A null callback fails both instanceof tests and lands in the warning branch, so nothing is
     * delivered and no exception is thrown.
     */
    protected static void finishWithError(@Nullable AnyCallback callback, @NonNull NetworkError error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);

        runOnUiThread(() -> {
            // NetworkErrorHandler is tested before ErrorsHandler, so a callback that implements
            // both receives the error through NetworkErrorHandler.
            if (callback instanceof NetworkErrorHandler) {
                ((NetworkErrorHandler) callback).error(error);
            } else if (callback instanceof ErrorsHandler) {
                ((ErrorsHandler) callback).error(error);
            } else {
                Logger.warning("CallbackInvoker", "Invalid callback " + callback);
            }
        });
    }

    /**
     * Same dispatch as the NetworkError overload, except ErrorHandler takes priority over
     * ErrorsHandler for this error type.
     */
    protected static void finishWithError(@Nullable AnyCallback callback, @NonNull ru.altatro.ckey.sdk.v1.utils.Error error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);

        runOnUiThread(() -> {
            if (callback instanceof ErrorHandler) {
                ((ErrorHandler) callback).error(error);
            } else if (callback instanceof ErrorsHandler) {
                ((ErrorsHandler) callback).error(error);
            } else {
                Logger.warning("CallbackInvoker", "Invalid callback " + callback);
            }
        });
    }

    /**
     * Passes the task handle to the caller on the main thread; any callback type can receive it
     * because onTaskCreated is declared on AnyCallback.
     */
    protected static void notifyTaskCreated(@Nullable AnyCallback callback, @NonNull AsyncTask task) {
        runOnUiThread(() -> {
            Logger.debug("CallbackInvoker", "Notifying that task has been created");
            if (callback != null) callback.onTaskCreated(task);
            else Logger.debug("CallbackInvoker", "AnyCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable APIVersionsCallback callback, @NonNull String[] versions) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(versions);
            else Logger.warning("CallbackInvoker", "APIVersionsCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable NetworkCallback callback) {
        runOnUiThread(() -> {
            if (callback != null) callback.success();
            else Logger.warning("CallbackInvoker", "NetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable GostNetworkProvider.TlsGostNetworkProviderCallback callback) {
        runOnUiThread(() -> {
            if (callback != null) callback.success();
            else Logger.warning("CallbackInvoker", "TlsGostNetworkProviderCallback is null");
        });
    }

    /**
     * Routes one ApproveRequest to success or error based on its own fields rather than on a
     * separate flag.
     */
    protected static void finishWithResult(@Nullable ApproveRequestNetworkCallback callback, @NonNull OperationsManager.ApproveRequest approveRequest) {
        runOnUiThread(() -> {
            if (callback != null) {
                // Success needs both fields to be null. For example, offlineError null with
                // onlineConfirmationResult set goes to error, and error receives the whole request
                // so the caller can see which field is set.
                if (approveRequest.offlineError == null && approveRequest.onlineConfirmationResult == null)
                    callback.success(approveRequest);
                else callback.error(approveRequest);
            } else Logger.warning("CallbackInvoker", "ApproveRequestCallback is null");
        });
    }

    /**
     * Chooses the callback interface from the runtime type of the result and casts the callback to
     * it. The checks run in order and the first match wins; Operation.Document is tested before
     * Operation.
     */
    protected static void finishWithResult(@Nullable AnyCallback callback, @NonNull AbstractImporter result) {
        runOnUiThread(() -> {
            try {
                if (callback != null) {
                    // A result of an unlisted type is logged at the final else, and the callback
                    // receives nothing.
                    if (result instanceof Device)
                        ((DeviceNetworkCallback) callback).success((Device) result);
                    else if (result instanceof Certificate)
                        ((CertificateNetworkCallback) callback).success((Certificate) result);
                    else if (result instanceof User)
                        ((UserCallback) callback).success((User) result);
                    else if (result instanceof Params)
                        ((PolicyNetworkCallback) callback).success((Params) result);
                    else if (result instanceof SignServerParams)
                        ((PolicySignServerNetworkCallback) callback).success((SignServerParams) result);
                    else if (result instanceof OperationsHistory)
                        ((OperationsHistoryCallback) callback).success((OperationsHistory) result);
                    else if (result instanceof Operation.Document)
                        ((DocumentNetworkCallback) callback).success((Operation.Document) result);
                    else if (result instanceof Operation)
                        ((OperationsNetworkCallback) callback).success(new Operation[]{(Operation) result});
                    else if (result instanceof SskResponse)
                        ((ProtocolCryptoKey.SSKResponseCallback) callback).success((SskResponse) result);
                    else if (result instanceof GenKeyResponse)
                        ((ProtocolCryptoKey.DskGenKeyCallback) callback).success((GenKeyResponse) result);
                    else if (result instanceof PreSignRequestResponse)
                        ((ProtocolCryptoKey.PreSignRequestCallback) callback).success((PreSignRequestResponse) result);
                    else
                        Logger.warning("CallbackInvoker", "Unknown result type " + result.getClass().getSimpleName());
                } else Logger.warning("CallbackInvoker", "AnyCallback is null");
            } catch (ClassCastException ex) {
                // Reached when the callback does not implement the interface that matches the
                // result type. The mismatch is only logged, so the caller gets neither success nor
                // error.
                Logger.error("CallbackInvoker", "Invalid callback", ex);
            }
        });
    }

    protected static void finishWithSuccess(@Nullable CertificateNetworkCallback callback, @NonNull Certificate crt) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(crt);
            else Logger.warning("CallbackInvoker", "CertificateNetworkCallback is null");
        });
    }

    /**
     * Passes the chosen keys source along with the user and the signed request, so the caller
     * learns which source was used.
     */
    protected static void finishWithSuccess(@Nullable SignCertificateRequestCallback callback, @NonNull User user, @NonNull Certificate signedRequest, @NonNull KeysSource selectedKeysSource) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(user, signedRequest, selectedKeysSource);
            else Logger.warning("CallbackInvoker", "SignCertificateRequestCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable CertificatesNetworkCallback callback, @NonNull Certificate[] crt) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(crt);
            else Logger.warning("CallbackInvoker", "CertificatesNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable ExportPfxCallback callback) {
        runOnUiThread(() -> {
            if (callback != null) callback.success();
            else Logger.warning("CallbackInvoker", "ExportPfxCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable ImportPfxCallback callback) {
        runOnUiThread(() -> {
            if (callback != null) callback.success();
            else Logger.warning("CallbackInvoker", "ImportPfxCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable PfxNetworkCallback callback, @NonNull byte[] pfx) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(pfx);
            else Logger.warning("CallbackInvoker", "PfxNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable DeletePfxCallback callback) {
        runOnUiThread(() -> {
            if (callback != null) callback.success();
            else Logger.warning("CallbackInvoker", "DeletePfxCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable PDFNetworkCallback callback, @NonNull File file, int pages) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(file, pages);
            else Logger.warning("CallbackInvoker", "PDFNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable DocumentIdNetworkCallback callback, @NonNull String docId) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(docId);
            else Logger.warning("CallbackInvoker", "DocumentIdNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable GetDocumentBinaryDataCallback callback, @NonNull File file) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(file);
            else Logger.warning("CallbackInvoker", "GetDocumentBinaryDataCallback is null");
        });
    }

    /**
     * Progress report that can be sent many times during a download; each report is posted
     * separately, and the values are passed through unchanged.
     */
    protected static void notifyAboutChange(@Nullable DocumentDataReceiver callback, int downloaded, int total) {
        runOnUiThread(() -> {
            if (callback != null) callback.onSomeBytesDownloaded(downloaded, total);
            else Logger.warning("CallbackInvoker", "PDFNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable UserCallback callback, @NonNull User user) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(user);
            else Logger.warning("CallbackInvoker", "UserCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable DeviceNetworkCallback callback, @NonNull Device device) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(device);
            else Logger.warning("CallbackInvoker", "DeviceNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable DevicesNetworkCallback callback, @NonNull Device[] devices) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(devices);
            else Logger.warning("CallbackInvoker", "DevicesNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable OperationsNetworkCallback callback, @NonNull Operation[] operations) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(operations);
            else Logger.warning("CallbackInvoker", "OperationsNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable OperationsInfoCallback callback, @NonNull OperationInfo[] operations) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(operations);
            else Logger.warning("CallbackInvoker", "OperationsInfoCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable SignResultNetworkCallback callback, @NonNull OperationsManager.SignResults[] results) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(results);
            else Logger.warning("CallbackInvoker", "SignResultNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable PolicyNetworkCallback callback, @NonNull Params params) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(params);
            else Logger.warning("CallbackInvoker", "PolicyNetworkCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable PolicySignServerNetworkCallback callback, @NonNull SignServerParams params) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(params);
            else Logger.warning("CallbackInvoker", "PolicySignServerNetworkCallback is null");
        });
    }

    /**
     * The QR payload reaches the caller as the parsed QRCodeKinit object.
     */
    protected static void finishWithSuccess(@Nullable QRCodeCallback callback, @NonNull QRCodeKinit kInit) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(kInit);
            else Logger.warning("CallbackInvoker", "QRCodeCallback is null");
        });
    }

    /**
     * The caller receives the DevicesManager.Action for the approval that completed.
     */
    protected static void finishWithSuccess(@Nullable DeviceApprovalCallback callback, @NonNull DevicesManager.Action action) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(action);
            else Logger.warning("CallbackInvoker", "DeviceApprovalCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable KeyInfoCallback callback, @NonNull User user, @NonNull KeyInfo keyInfo) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(user, keyInfo);
            else Logger.warning("CallbackInvoker", "KeyInfoCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable UserBackupCallback callback, @NonNull String backup) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(backup);
            else Logger.warning("CallbackInvoker", "UserBackupCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable KeyInfoBackupCallback callback, @NonNull String backup) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(backup);
            else Logger.warning("CallbackInvoker", "KeyInfoBackupCallback is null");
        });
    }

    protected static void finishWithSuccess(@Nullable KeyInfoRestorationCallback callback, @NonNull KeyInfo keyInfo) {
        runOnUiThread(() -> {
            if (callback != null) callback.success(keyInfo);
            else Logger.warning("CallbackInvoker", "KeyInfoRestorationCallback is null");
        });
    }

    /**
     * Returns the pending callback without clearing it, so a caller can check its type before
     * taking it with extractCallback.
     */
    protected @Nullable
    AnyCallback getSavedCallback() {
        return savedCallback;
    }

    /**
     * Replaces any earlier pending callback without notifying it, so that callback will never be
     * called. Both the old and new types are logged for tracing.
     */
    protected synchronized void saveCallback(@Nullable AnyCallback callback) {
        Logger.debug("CallbackInvoker", "Saving callback " + (callback == null ? "null" : callback.getClass().getSimpleName()));
        Logger.debug("CallbackInvoker", "Previous callback was " + (savedCallback == null ? "null" : savedCallback.getClass().getSimpleName()));
        savedCallback = callback;
    }

    /**
     * Take-and-clear: because it is synchronized with saveCallback, two calls cannot both receive
     * the same stored callback. Returns null when nothing is pending.
     */
    protected synchronized AnyCallback extractCallback() {
        if (savedCallback == null) {
            Logger.debug("CallbackInvoker", "Callback is null, returning null");
            return null;
        }
        Logger.debug("CallbackInvoker", "Extracting callback of type " + savedCallback.getClass().getSimpleName());

        AnyCallback result = savedCallback;
        savedCallback = null;

        return result;
    }

    /**
     * savedCallback is read inside the runnable, not when this method is called. If the error is
     * raised on a background thread and saveCallback stores a new callback before the post runs,
     * the new callback receives the error.
     */
    protected void finishWithError(@NonNull NetworkError error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);

        runOnUiThread(() -> {
            if (savedCallback instanceof NetworkErrorHandler) {
                ((NetworkErrorHandler) savedCallback).error(error);
            } else if (savedCallback instanceof ErrorsHandler) {
                ((ErrorsHandler) savedCallback).error(error);
            } else {
                Logger.warning("CallbackInvoker", "Invalid callback " + savedCallback);
            }
            // Clearing after delivery means a later finishWithError on this instance finds no
            // callback and only logs a warning.
            savedCallback = null;
        });
    }

    /**
     * Only SignCertificateRequestCallback can carry the keys source, so any other pending callback
     * is logged and dropped, but it is still cleared.
     */
    protected void finishWithError(@NonNull NetworkError error, @Nullable KeysSource selectedKeysSource) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);

        runOnUiThread(() -> {
            if (savedCallback instanceof SignCertificateRequestCallback) {
                ((SignCertificateRequestCallback) savedCallback).error(error, selectedKeysSource);
            } else {
                Logger.warning("CallbackInvoker", "Invalid callback " + savedCallback);
            }
            savedCallback = null;
        });
    }

    /**
     * The third branch gives SignCertificateRequestCallback a null keys source, because this
     * overload has none to pass.
     */
    protected void finishWithError(@NonNull ru.altatro.ckey.sdk.v1.utils.Error error) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);

        runOnUiThread(() -> {
            if (savedCallback instanceof ErrorHandler) {
                ((ErrorHandler) savedCallback).error(error);
            } else if (savedCallback instanceof ErrorsHandler) {
                ((ErrorsHandler) savedCallback).error(error);
            } else if (savedCallback instanceof SignCertificateRequestCallback) {
                ((SignCertificateRequestCallback) savedCallback).error(error, null);
            } else {
                Logger.warning("CallbackInvoker", "Invalid callback " + savedCallback);
            }
            savedCallback = null;
        });
    }

    /**
     * Same as the NetworkError variant with a keys source, but for the SDK's own Error type; any
     * other callback type is logged and then cleared.
     */
    protected void finishWithError(@NonNull ru.altatro.ckey.sdk.v1.utils.Error error, @Nullable KeysSource selectedKeysSource) {
        Logger.debug("CallbackInvoker", "Finishing with error " + error);

        runOnUiThread(() -> {
            if (savedCallback instanceof SignCertificateRequestCallback) {
                ((SignCertificateRequestCallback) savedCallback).error(error, selectedKeysSource);
            } else {
                Logger.warning("CallbackInvoker", "Invalid callback " + savedCallback);
            }
            savedCallback = null;
        });
    }
}

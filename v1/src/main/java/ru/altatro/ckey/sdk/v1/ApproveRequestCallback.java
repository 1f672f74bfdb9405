/*
 * Reports the result of confirming an approve request. On success it logs and passes the request
 * to CallbackInvoker.finishWithResult without touching onlineConfirmationResult. On failure it
 * first stores the NetworkError in that field. The caller gets the same request object either way
 * and tells the two outcomes apart by that field.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

/**
 * Finishes an approve request with the server's answer to its confirmation.
 */
class ApproveRequestCallback implements NetworkCallback {
    final ApproveRequestNetworkCallback callback;
    final OperationsManager.ApproveRequest approveRequest;

    ApproveRequestCallback(ApproveRequestNetworkCallback callback, OperationsManager.ApproveRequest approveRequest) {
        this.callback = callback;
        this.approveRequest = approveRequest;
    }

    @Override
    public void success() {
        Logger.info("OperationsManagerNonQual", "Successfully confirmed operation");
        CallbackInvoker.finishWithResult(callback, approveRequest);
    }

    @Override
    public void error(NetworkError error) {
        Logger.error("OperationsManagerNonQual", "Got an error when sending ApproveRequest: " + error.getMessage());
        // The error must be stored before the finish call, because finishing hands approveRequest
        // on and the receiver reads the result from it.
        approveRequest.onlineConfirmationResult = error;
        CallbackInvoker.finishWithResult(callback, approveRequest);
    }
}

/*
 * Sends signing outcomes to the view model held by the keys source callback, and registers each
 * created task with it.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;

class SignNetworkCallback implements SignResultNetworkCallback {

    final SignKeysSourceCallback keysSourceCallback;

    SignNetworkCallback(SignKeysSourceCallback keysSourceCallback) {
        this.keysSourceCallback = keysSourceCallback;
    }

    @Override
    public void success (OperationsManager.SignResults[] signResults) {
        keysSourceCallback.operationViewModel.finishWithSuccess(signResults);
    }

    @Override
    public void error(Error error) {
        // A plain error ends the operation, wrapped as an offline error in an approve request.
        keysSourceCallback.operationViewModel.finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(error));
    }

    /**
     * Unlike the plain error overload, this does not finish the operation; it only shows the
     * network error's message.
     */
    @Override
    public void error(NetworkError networkError) {
        keysSourceCallback.operationViewModel.showDocumentLoadError(networkError.getMessage());
    }

    @Override
    public void onTaskCreated(AsyncTask task) {
        keysSourceCallback.operationViewModel.addTask(task);
    }
}

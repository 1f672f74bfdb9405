/*
 * Passes the approve request outcome and each created async task to the view model, which it
 * reaches through the keys source callback that created it.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;

class ApproveNetworkCallback implements ApproveRequestNetworkCallback {

    final ApproveKeysSourceCallback keysSourceCallback;

    ApproveNetworkCallback(ApproveKeysSourceCallback keysSourceCallback) {
        this.keysSourceCallback = keysSourceCallback;
    }

    @Override
    public void success (OperationsManager.ApproveRequest approveRequest) {
        keysSourceCallback.operationViewModel.finishWithSuccess(approveRequest);
    }

    @Override
    public void error(OperationsManager.ApproveRequest approveRequest) {
        // An offline error ends the operation. Otherwise only the online confirmation result's
        // message is shown as a document load error, and the operation is not finished here.
        if (approveRequest.offlineError != null) {
            keysSourceCallback.operationViewModel.finishWithError(approveRequest);
        }
        else {
            keysSourceCallback.operationViewModel.showDocumentLoadError(approveRequest.onlineConfirmationResult.getMessage());
        }
    }

    @Override
    public void onTaskCreated(AsyncTask task) {
        keysSourceCallback.operationViewModel.addTask(task);
    }
}

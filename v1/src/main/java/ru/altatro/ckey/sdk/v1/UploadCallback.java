/*
 * Forwards an upload's task creation, resulting document id and network error to the listener of
 * the DocumentTask it was built for, and logs a failure with the task's document id before passing
 * it on.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

/**
 * Hands the result of uploading a processed document on to its task's listener.
 */
class UploadCallback implements DocumentIdNetworkCallback {
    final OperationsManagerNonQual.DocumentTask task;

    UploadCallback(OperationsManagerNonQual.DocumentTask task) {
        this.task = task;
    }

    @Override
    public void onTaskCreated(AsyncTask asyncTask) {
        task.listener.onTaskCreated(asyncTask);
    }

    @Override
    public void success(String docId) {
        task.listener.success(docId);
    }

    @Override
    public void error(NetworkError e) {
        Logger.error("OperationsManagerNonQual", "Failed to upload processed document " + task.documentId + ": " + e.getMessage());
        task.listener.error(e);
    }
}

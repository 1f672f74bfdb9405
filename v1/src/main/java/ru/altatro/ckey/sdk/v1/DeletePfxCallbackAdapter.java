/*
 * Forwards a network outcome to a DeletePfxCallback through CallbackInvoker: success() reports
 * plain success, and error() passes the NetworkError on unchanged.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class DeletePfxCallbackAdapter implements NetworkCallback {
    final NetworkManager manager;
    final DeletePfxCallback callback;

    DeletePfxCallbackAdapter(NetworkManager manager, DeletePfxCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void success() {
        CallbackInvoker.finishWithSuccess(callback);
    }

    @Override
    public void error(NetworkError e) {
        CallbackInvoker.finishWithError(callback, e);
    }
}

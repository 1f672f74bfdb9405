/*
 * Forwards a network outcome to an ExportPfxCallback through CallbackInvoker: success() reports
 * plain success, and error() passes the NetworkError on unchanged.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class ExportPfxCallbackAdapter implements NetworkCallback {
    final NetworkManager manager;
    final ExportPfxCallback callback;

    ExportPfxCallbackAdapter(NetworkManager manager, ExportPfxCallback callback) {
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

/*
 * Finishes the authentication begun by KeyPerformStep once the server answers the auth request,
 * saving the user before the response is applied to the session.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class AuthCompletionCallback implements ProtocolCryptoKey.SSKResponseCallback {
    final KeyPerformStep step;

    AuthCompletionCallback(KeyPerformStep step) {
        this.step = step;
    }

    @Override
    public void error(Error error) {
        CallbackInvoker.finishWithError(step.callback, error);
    }

    @Override
    public void error(NetworkError error) {
        step.key.releaseContext();
        CallbackInvoker.finishWithError(step.callback, error);
    }

    @Override
    public void success(SskResponse sskResponse) {
        // The session handle is updated only after the user record is stored; if storage fails,
        // the response is dropped and the caller gets error 6.
        if (CKey.getInstance().core.storageManager.updateUser(step.user)) {
            SessionHandle handle = (SessionHandle) HandleRegistry.getHandle(step.key.handle);
            handle.applySetupResponse(sskResponse);
            CallbackInvoker.finishWithSuccess(step.callback, step.user);
        } else {
            CallbackInvoker.finishWithError(step.callback, new Error(6));
        }
    }
}

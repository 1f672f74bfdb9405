/*
 * Receives the result of the fictitious step that KeyPerformStep runs after a type 45 network
 * error with no attempts and no lockout left.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class ErrorForwardCallback implements ProtocolCryptoKey.SSKResponseCallback {
    final KeyPerformStep step;
    final NetworkError errorToForward;

    ErrorForwardCallback(KeyPerformStep step, NetworkError error) {
        this.step = step;
        this.errorToForward = error;
    }

    /**
     * Even when that step succeeds, the caller sees the original network error; every path
     * releases the key context first.
     */
    @Override
    public void success(SskResponse sskResponse) {
        step.key.releaseContext();
        step.callback.error(errorToForward);
    }

    @Override
    public void error(Error error) {
        step.key.releaseContext();
        step.callback.error(error);
    }

    @Override
    public void error(NetworkError error) {
        step.key.releaseContext();
        step.callback.error(error);
    }
}

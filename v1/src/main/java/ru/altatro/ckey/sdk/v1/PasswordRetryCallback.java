/*
 * Ends a KeyPerformStep after the fictitious step run on an incorrect password with no attempts
 * left.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class PasswordRetryCallback implements ProtocolCryptoKey.SSKResponseCallback {
    final KeyPerformStep step;
    final int errorCode;

    PasswordRetryCallback(KeyPerformStep step, int errorCode) {
        this.step = step;
        this.errorCode = errorCode;
    }

    /**
     * A successful step still reports error 5, carrying the native code that caused the password
     * failure; errors from the step are passed through instead.
     */
    @Override
    public void success(SskResponse sskResponse) {
        step.key.releaseContext();
        step.callback.error(new Error(5, errorCode));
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

/*
 * Counterpart of ErrorForwardCallback for ReleasingKeyPerformStep: it completes the fictitious
 * step run after a type 45 network error with no attempts and no lockout left.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class ReleaseErrorCallback implements ProtocolCryptoKey.SSKResponseCallback {
    final ReleasingKeyPerformStep step;
    final NetworkError errorToForward;

    ReleaseErrorCallback(ReleasingKeyPerformStep step, NetworkError error) {
        this.step = step;
        this.errorToForward = error;
    }

    /**
     * The context is freed through the raw native handle, and a successful step still delivers the
     * original network error to the caller's SSK callback.
     */
    @Override
    public void success(SskResponse sskResponse) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(step.handle);
        step.callback.error(errorToForward);
    }

    @Override
    public void error(Error error) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(step.handle);
        step.callback.error(error);
    }

    @Override
    public void error(NetworkError error) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(step.handle);
        step.callback.error(error);
    }
}

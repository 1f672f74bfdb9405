/*
 * Completes ReleasingKeyPerformStep after the fictitious step on an incorrect password with no
 * attempts left; every outcome resets the user, releases the handle and reports error 5.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class ResetAndReleaseCallback implements ProtocolCryptoKey.SSKResponseCallback {
    final ReleasingKeyPerformStep step;

    ResetAndReleaseCallback(ReleasingKeyPerformStep step) {
        this.step = step;
    }

    @Override
    public void success(SskResponse sskResponse) {
        // Only the success path saves the user before the reset; the error paths reset without
        // storing and discard the error they received.
        CKey.getInstance().core.storageManager.updateUser(step.user);
        step.user.reset();
        NativeLibraryWrapper.CryptoKeyReleaseContext(step.handle);
        step.callback.error(new Error(5));
    }

    @Override
    public void error(Error error) {
        step.user.reset();
        NativeLibraryWrapper.CryptoKeyReleaseContext(step.handle);
        step.callback.error(new Error(5));
    }

    @Override
    public void error(NetworkError error) {
        step.user.reset();
        NativeLibraryWrapper.CryptoKeyReleaseContext(step.handle);
        step.callback.error(new Error(5));
    }
}

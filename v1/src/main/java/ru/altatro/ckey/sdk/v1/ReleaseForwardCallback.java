/*
 * Relays the server's answer to the auth request sent by ReleasingKeyPerformStep on to the
 * caller's SSK callback.
 */
package ru.altatro.ckey.sdk.v1;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

class ReleaseForwardCallback implements ProtocolCryptoKey.SSKResponseCallback {
    final ReleasingKeyPerformStep step;

    ReleaseForwardCallback(ReleasingKeyPerformStep step) {
        this.step = step;
    }

    /**
     * Success does not release the native context, unlike both error paths; the response is passed
     * on unchanged.
     */
    @Override
    public void success(SskResponse sskResponse) {
        step.callback.success(sskResponse);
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

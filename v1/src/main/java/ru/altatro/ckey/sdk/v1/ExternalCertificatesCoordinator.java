/*
 * Opens the external-certificates screen and later hands the certificates it produces to the
 * pending ExternalCertificatesCallback. The callback must have been saved on this coordinator
 * before the activity returns its result.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ru.altatro.ckey.sdk.v1.utils.ExternalCertificatesCallback;

final class ExternalCertificatesCoordinator extends BaseCoordinator {
    ExternalCertificatesCoordinator(Context context) {
        super(context);
    }

    public void openExternalCertificates(Activity parentActivity) {
        launchActivity(parentActivity, ExternalCertificatesActivity.class, new Bundle());
    }

    /**
     * getSavedCallback checks the type without consuming the callback, then extractCallback takes
     * it, so success fires at most once. A callback of the wrong type is only logged and stays
     * saved.
     */
    protected void deliverExternalCertificates(Certificate[] externalCertificates) {
        if (getSavedCallback() instanceof ExternalCertificatesCallback) {
            ((ExternalCertificatesCallback) extractCallback()).success(externalCertificates);
        } else Logger.warning("UICoordinator", "Wrong callback for signing a request: " + getSavedCallback());
    }
}

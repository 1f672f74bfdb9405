package ru.altatro.ckey.sdk.v1;

import android.app.Activity;

import androidx.annotation.Nullable;

import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.ExternalCertificatesCallback;

/**
 * Non-qualified certificates: requests signed with the device's keys, installed and exported PFX, and certificates
 * read from an external card
 */
public final class CertificatesManagerNonQual extends BaseCertificatesManagerNonQual {

    /**
     * Read the certificates of the containers on an external card (Rutoken over NFC); the SDK shows its own screens
     * asking for the card's PIN and the card.
     *
     * @param parentActivity parent activity, may be null
     * @param callback gets the certificates read, each with its container name and keys source
     */
    public static void getExternalCertificates(@Nullable Activity parentActivity, @Nullable ExternalCertificatesCallback callback) {
        Logger.debug("CertificatesManagerNonQual", "getExternalCertificates()");
        if (CKey.getInstance() == null) {
            Logger.error("CertificatesManagerNonQual", "Sdk not initialized");
            // An Error, not a NetworkError, is reported here, since this callback is not a network
            // callback.
            finishWithError(callback, new Error(53));
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        // The callback must be saved before the screens open, so that the flow they start can
        // report its result to it.
        core.coordinator.saveCallback(callback);
        core.coordinator.openExternalCertificates(parentActivity);
    }
}

/*
 * Binds the NFC screen to ExternalCertificatesModel and, when the model posts state -20, calls
 * back into it to deliver the loaded certificates.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Screen reading the certificates of an NFC card.
 */
public final class ExternalCertificatesActivity extends NfcActivity {

    @Override
    @NonNull
    protected Class<ExternalCertificatesModel> getViewModelClass() {
        return ExternalCertificatesModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        // The model posts -20 only after the last container has been read.
        if (state == -20) {
            ((ExternalCertificatesModel) viewModel).certificateLoaded();
        }
    }
}

package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Screen reading the certificates of an NFC card.
 */
public final class __ui_activities_ExternalCertificatesActivity extends NfcActivity {

    @Override
    @NonNull
    protected Class<__ui_viewmodels_ExternalCertificatesModel> getViewModelClass() {
        return __ui_viewmodels_ExternalCertificatesModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        if (state == -20) {
            ((__ui_viewmodels_ExternalCertificatesModel) viewModel).certificateLoaded();
        }
    }
}

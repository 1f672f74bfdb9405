package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Screen approving a new device of the user: scans its QR code, then shows its data to approve or reject (state 1).
 */
public final class __ui_activities_AwaitingDeviceActivity extends ActivityWithScanner {

    @Override
    @NonNull
    protected Class<__ui_viewmodels_AwaitingDeviceViewModel> getViewModelClass() {
        return __ui_viewmodels_AwaitingDeviceViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        if (state == 1) {
            showFragment(new __ui_fragments_ProfileFragment());
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_AwaitingDeviceViewModel) viewModel).confirmDecision();
    }
}

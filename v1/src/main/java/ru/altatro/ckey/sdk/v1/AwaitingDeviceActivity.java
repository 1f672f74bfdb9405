package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Screen approving a new device of the user: scans its QR code, then shows its data to approve or reject (state 1).
 */
public final class AwaitingDeviceActivity extends ActivityWithScanner {

    @Override
    @NonNull
    protected Class<AwaitingDeviceViewModel> getViewModelClass() {
        return AwaitingDeviceViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        // Super runs first, so the base class handles its shared states before state 1 shows the
        // profile screen.
        super.onViewModelStateReceived(state);
        if (state == 1) {
            showFragment(new ProfileFragment());
        }
    }

    /**
     * Called only after the entered credentials were accepted. The approve or reject decision is
     * sent only from here.
     */
    @Override
    protected void onCorrectCredentialsProvided() {
        ((AwaitingDeviceViewModel) viewModel).confirmDecision();
    }
}

package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

public final class __ui_activities_RegistrationActivity extends ActivityWithScanner {

    @Override
    @NonNull
    protected Class<__ui_viewmodels_RegistrationViewModel> getViewModelClass() {
        return __ui_viewmodels_RegistrationViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        switch (state) {
            case 1:
                showFragment(new __ui_fragments_CreatePasswordFragment());
                break;
            case 2:
                showFragment(new __ui_fragments_AwaitingDeviceFragment());
                break;
            default:
                //doing nothing
                break;
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_RegistrationViewModel) viewModel).createUserInBackground();
    }
}

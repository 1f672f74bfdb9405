package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Screen of the actions on an existing user: 1 changed profile, 2 new password, credentials and keys PIN on demand.
 */
public final class __ui_activities_CommonActivity extends NfcActivity {

    @Override
    @NonNull
    protected Class<__ui_viewmodels_CommonViewModel> getViewModelClass() {
        return __ui_viewmodels_CommonViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        switch (state) {
            case 1:
                showFragment(new __ui_fragments_ProfileFragment());
                break;
            case 2:
                showFragment(new __ui_fragments_CreatePasswordFragment());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_CommonViewModel) viewModel).proceed();
    }
}

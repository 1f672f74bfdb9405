package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * Screen of the actions on an existing user: 1 changed profile, 2 new password, credentials and keys PIN on demand.
 */
public final class CommonActivity extends NfcActivity {

    @Override
    @NonNull
    protected Class<CommonViewModel> getViewModelClass() {
        return CommonViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        // super runs first. Only states 1 and 2 open a fragment here; other states are left to the
        // base class.
        super.onViewModelStateReceived(state);
        switch (state) {
            case 1:
                showFragment(new ProfileFragment());
                break;
            case 2:
                showFragment(new CreatePasswordFragment());
                break;
            default:
                break;
        }
    }

    /**
     * Once the credentials are accepted, the pending action continues.
     */
    @Override
    protected void onCorrectCredentialsProvided() {
        ((CommonViewModel) viewModel).proceed();
    }
}

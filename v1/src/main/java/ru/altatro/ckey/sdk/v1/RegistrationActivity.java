/*
 * Registration screen driven by RegistrationViewModel: state 1 shows the password-creation
 * fragment and state 2 the awaiting-approval fragment. Once credentials are accepted, it starts
 * user creation on the view model.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

public final class RegistrationActivity extends ActivityWithScanner {

    @Override
    @NonNull
    protected Class<RegistrationViewModel> getViewModelClass() {
        return RegistrationViewModel.class;
    }

    @Override
    protected void onViewModelStateReceived(int state) {
        super.onViewModelStateReceived(state);
        switch (state) {
            case 1:
                showFragment(new CreatePasswordFragment());
                break;
            case 2:
                showFragment(new AwaitingDeviceFragment());
                break;
            // Other states get only the handling already done by the call to the superclass.
            default:
                //doing nothing
                break;
        }
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((RegistrationViewModel) viewModel).createUserInBackground();
    }
}

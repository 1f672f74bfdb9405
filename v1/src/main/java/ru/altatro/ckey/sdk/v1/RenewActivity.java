/*
 * Renewal screen: once the credentials are accepted, it asks its RenewViewModel to renew the user.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

public class RenewActivity extends ActivityWithUser {

    @Override
    @NonNull
    protected Class<RenewViewModel> getViewModelClass() {
        return RenewViewModel.class;
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((RenewViewModel) getViewModel()).renewUser();
    }
}

package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

public class __ui_activities_RenewActivity extends ActivityWithUser {

    @Override
    @NonNull
    protected Class<__ui_viewmodels_RenewViewModel> getViewModelClass() {
        return __ui_viewmodels_RenewViewModel.class;
    }

    @Override
    protected void onCorrectCredentialsProvided() {
        ((__ui_viewmodels_RenewViewModel) getViewModel()).renewUser();
    }
}

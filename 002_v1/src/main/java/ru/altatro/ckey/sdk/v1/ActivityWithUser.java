package ru.altatro.ckey.sdk.v1;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

abstract class ActivityWithUser extends SingleFragmentActivity {

    @CallSuper
    @Override
    protected void onViewModelStateReceived(int status) {
        Fragment fragment = getCurrentFragment();
        switch (status) {
            case -11:
                if (fragment instanceof __ui_fragments_CreatePasswordFragment) {
                    showFragment(new __ui_fragments_CredentialsFragment());
                } else {
                    showFragmentAboveExisting(new __ui_fragments_CredentialsFragment());
                }
                break;
            case -13:
                if (fragment instanceof __ui_fragments_CredentialsFragment) {
                    ((__ui_fragments_CredentialsFragment) fragment).showFingerprintPrompt(
                        getString(R.string.ckey_title_readd_fingerprint),
                        getString(R.string.ckey_message_readd_fingerprint),
                        getString(R.string.ckey_action_keep_password)
                    );
                }
                break;
            case -14:
                if (fragment instanceof __ui_fragments_CredentialsFragment) {
                    ((__ui_fragments_CredentialsFragment) fragment).checkDenyInput();
                }
                break;
            case -12:
                removeCurrentFragment();
                onCorrectCredentialsProvided();
                break;
        }
    }

    protected void onCorrectCredentialsProvided() {
        Logger.warn("ActivityWithUser", "Default implementation of onCorrectCredentialsProvided() does nothing");
    }
}

/*
 * Maps credential-related view-model states onto fragments in the single container. It shows
 * CredentialsFragment, asks it to offer fingerprint again or to check denied input, and removes it
 * once credentials are correct. Subclasses extend the switch and must call super.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

abstract class ActivityWithUser extends SingleFragmentActivity {

    @CallSuper
    @Override
    protected void onViewModelStateReceived(int status) {
        Fragment fragment = getCurrentFragment();
        switch (status) {
            // Coming from CreatePasswordFragment, the credentials screen takes its place; from any
            // other fragment it is stacked above.
            case -11:
                if (fragment instanceof CreatePasswordFragment) {
                    showFragment(new CredentialsFragment());
                } else {
                    showFragmentAboveExisting(new CredentialsFragment());
                }
                break;
            case -13:
                if (fragment instanceof CredentialsFragment) {
                    ((CredentialsFragment) fragment).showFingerprintPrompt(
                        getString(R.string.ckey_title_readd_fingerprint),
                        getString(R.string.ckey_message_readd_fingerprint),
                        getString(R.string.ckey_action_keep_password)
                    );
                }
                break;
            case -14:
                if (fragment instanceof CredentialsFragment) {
                    ((CredentialsFragment) fragment).checkDenyInput();
                }
                break;
            // The fragment is removed before the hook runs, so overrides see the screen
            // underneath.
            case -12:
                removeCurrentFragment();
                onCorrectCredentialsProvided();
                break;
        }
    }

    /**
     * Hook for subclasses; the default only logs a warning.
     */
    protected void onCorrectCredentialsProvided() {
        Logger.warning("ActivityWithUser", "Default implementation of onCorrectCredentialsProvided() does nothing");
    }
}

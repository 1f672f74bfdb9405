/*
 * Hosts one fragment container. It inflates the container layout, applies the configured
 * Appearance, and sends every show, lookup and removal to R.id.fragment_container. Window focus
 * changes are passed to the current fragment when it implements FragmentOnFocusListenable.
 */
package ru.altatro.ckey.sdk.v1;

import android.view.View;

import androidx.fragment.app.Fragment;

import ru.altatro.ckey.sdk.v1.utils.FragmentOnFocusListenable;

abstract class SingleFragmentActivity extends HostActivity {

    @Override
    protected void onCreateActivity() {
        View root = getLayoutInflater().inflate(R.layout.ckey_activity_single_fragment, null, false);
        Appearance appearance = CKey.getAppearance();
        // Appearance is optional; without one the layout keeps its inflated styling.
        if (appearance != null) {
            appearance.applyView(root, appearance.views.main);
        }
        setContentView(root);
    }

    protected void showFragment(BaseFragment fragment) {
        // Passes true here, while showFragmentAboveExisting passes false; that flag is the only
        // difference between the two.
        showFragment(fragment, R.id.fragment_container, true);
    }

    protected void showFragmentAboveExisting(BaseFragment fragment) {
        showFragment(fragment, R.id.fragment_container, false);
    }

    protected Fragment getCurrentFragment() {
        return getCurrentFragment(R.id.fragment_container);
    }

    protected void removeCurrentFragment() {
        removeCurrentFragment(R.id.fragment_container);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof FragmentOnFocusListenable) {
            ((FragmentOnFocusListenable) fragment).onWindowFocusChanged(hasFocus);
        }
    }
}

/*
 * Base activity for the SDK's screens. In onCreate it gets the screen's view model from
 * ViewModelProvider, initializes it from the launch intent only once, sets the content, and then
 * starts observing the view model's state and message. The state values -1, -2 and -3 finish the
 * screen, show the loader dialog or hide it, and every state except -1 is then passed to the
 * subclass hook. Messages are shown as a single MessageDialogFragment at a time. The
 * package-private helpers let fragments and subclasses swap fragments in a container with their
 * own enter and exit animations, and check or request runtime permissions.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import ru.altatro.ckey.sdk.v1.utils.Error;

/**
 * Base activity of the SDK's screens. It creates and initializes the screen's view model, follows its state
 * (-1 finish, -2 / -3 show / hide the loader) and its messages, and hosts the fragments of the screen.
 */
abstract class HostActivity extends AppCompatActivity {

    private static final String TAG = "HostActivity";
    /**
     * Each tag marks a single dialog instance, so findFragmentByTag can find it again to avoid
     * duplicates or to dismiss it.
     */
    private static final String LOADER_TAG = "ckey_dialog_loader_tag";
    private static final String MESSAGE_TAG = "ckey_dialog_message_tag";

    /**
     * Scoped to this activity through ViewModelProvider, so the same instance and its initialized
     * flag outlive the activity being recreated.
     */
    protected StateViewModel viewModel;
    protected FragmentManager fragmentManager;

    /**
     * @return class of the view model driving this screen
     */
    @NonNull
    protected abstract Class<? extends StateViewModel> getViewModelClass();

    /**
     * Sets the content view of the screen.
     */
    protected void onCreateActivity() {
        Logger.debug(TAG, "Default onCreateActivity() sets no content");
    }

    /**
     * Reacts to a state of the view model; the base states (-1, -2, -3) are handled before this call.
     */
    protected void onViewModelStateReceived(int state) {
        Logger.verbose(TAG, "State " + state + " is not handled by " + getClass().getSimpleName());
    }

    protected StateViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        viewModel = new ViewModelProvider(this).get(getViewModelClass());

        // The flag lives in the view model, so a recreated activity skips initialize() and does
        // not advance the flow again.
        boolean firstStart = !viewModel.isInitialized();
        if (firstStart) {
            Error error = viewModel.initialize(getIntent());
            // Set before the error check, so a failed initialization is not retried.
            viewModel.setInitialized(true);
            // Type 0 counts as success. On any other type the screen closes with that error and
            // returns before any content is set or any observer is added.
            if (error.getType() != 0) {
                Logger.error(TAG, "Failed to initialize view model: " + error.getType());
                viewModel.closeWithError(error);
                finish();
                return;
            }
        }

        onCreateActivity();
        // Observers are added after the content exists. LiveData hands the last value to a new
        // observer, so after recreation the current state and message are applied again.
        viewModel.getState().observe(this, this::onStateChanged);
        viewModel.getMessage().observe(this, this::showMessage);
        if (firstStart) {
            // Only on the first start; a recreated screen keeps the state it already had instead
            // of moving to the next one.
            viewModel.resolveNextState();
        }
    }

    /**
     * The value is boxed and null is ignored. For example, -2 shows the loader and then reaches
     * onViewModelStateReceived, while 5 goes straight to it. -1 finishes the screen and returns,
     * so the subclass never sees it.
     */
    private void onStateChanged(Integer state) {
        if (state == null) {
            return;
        }
        Logger.debug(TAG, "Received state " + state);
        switch (state) {
            case -1:
                hideLoader();
                finish();
                return;
            case -2:
                showLoader();
                break;
            case -3:
                hideLoader();
                break;
            default:
                break;
        }
        onViewModelStateReceived(state);
    }

    private void showLoader() {
        // The tag check stops repeated -2 states from stacking loaders. Because the loader is not
        // cancelable, back and outside touches cannot close it. commitAllowingStateLoss lets this
        // run even after the state is saved.
        if (fragmentManager.findFragmentByTag(LOADER_TAG) == null) {
            DialogFragment loader = new LoaderDialogFragment();
            loader.setCancelable(false);
            fragmentManager.beginTransaction().add(loader, LOADER_TAG).commitAllowingStateLoss();
        }
    }

    private void hideLoader() {
        Fragment loader = fragmentManager.findFragmentByTag(LOADER_TAG);
        if (loader instanceof DialogFragment) {
            ((DialogFragment) loader).dismissAllowingStateLoss();
        }
    }

    /**
     * The dialog is not handed the message. MessageDialogFragment reads the current value from the
     * view model itself, so a null message shows nothing. Any dialog already shown is dismissed
     * first, so only one is visible.
     */
    private void showMessage(DialogMessage message) {
        if (message == null) {
            return;
        }
        Fragment shown = fragmentManager.findFragmentByTag(MESSAGE_TAG);
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
        DialogFragment dialog = new MessageDialogFragment();
        dialog.setCancelable(false);
        fragmentManager.beginTransaction().add(dialog, MESSAGE_TAG).commitAllowingStateLoss();
    }

    /**
     * Leaving a screen interrupts its work; the caller gets Error 16.
     */
    @Override
    public void onBackPressed() {
        Logger.info(TAG, "Back pressed, interrupting " + getClass().getSimpleName());
        // super is not called, so back does not close the screen here; ending the screen is left
        // to the view model's interrupt().
        viewModel.interrupt();
    }

    boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    void requestPermission(String permission) {
        // Asks for one permission under request code 100; the answer arrives in
        // onRequestPermissionsResult with that code.
        ActivityCompat.requestPermissions(this, new String[]{permission}, 100);
    }

    /**
     * Shows a fragment in the container, either replacing its fragments or above the current one.
     */
    void showFragment(BaseFragment fragment, int containerId, boolean replace) {
        // Negative animation ids such as -1 are clamped to 0, meaning no animation. An exit
        // animation is used only when replacing, and it comes from the fragment currently in the
        // container.
        FragmentTransaction transaction = fragmentManager.beginTransaction().setCustomAnimations(
                Math.max(fragment.getEnterAnimation(), 0), replace ? getExitAnimation(getCurrentFragment(containerId)) : 0);
        if (replace) {
            transaction.replace(containerId, fragment);
        } else {
            transaction.add(containerId, fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    Fragment getCurrentFragment(int containerId) {
        return fragmentManager.findFragmentById(containerId);
    }

    /**
     * Does nothing when the container is empty. The removed fragment plays its own exit animation,
     * with no enter animation.
     */
    void removeCurrentFragment(int containerId) {
        Fragment current = getCurrentFragment(containerId);
        if (current != null) {
            fragmentManager.beginTransaction().setCustomAnimations(0, getExitAnimation(current))
                    .remove(current).commitAllowingStateLoss();
        }
    }

    /**
     * Fragments that are not BaseFragment, and null, get 0; negative ids are clamped to 0.
     */
    private static int getExitAnimation(Fragment fragment) {
        return fragment instanceof BaseFragment ? Math.max(((BaseFragment) fragment).getExitAnimation(), 0) : 0;
    }
}

package ru.altatro.ckey.sdk.v1;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

/**
 * Base class for the SDK's dialog fragments.
 * <p>
 * Subclasses provide the root view, map the views they use and initialize them;
 * this class sets up the dialog window (system bar colors, background, layout and animations).
 */
abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Customizes the colours of the status and navigation bars of the dialog window.
     *
     * @param dialogWindow window of the dialog
     * @param appearance   appearance settings providing the colours
     */
    private void customizeSystemBars(Window dialogWindow, Appearance appearance) {
        final String TAG = "DialogFragment";

        if (dialogWindow == null) {
            Logger.warning(TAG, "Window is null, cannot customize colors for bars");
            return;
        }

        if (appearance == null) {
            Logger.warning(TAG, "Appearance is null, cannot customize colors for bars");
            return;
        }

        int statusBarColorToUse;
        int navBarColorToUse;
        boolean lightBarsAtStatus;
        boolean lightBarsAtNav;

        // the plain loader keeps the usual bar colours, other dialogs use the dialog ones
        if (((this instanceof LoaderDialogFragment)
                    && (appearance.plainProgressBarUsed))) {
            Logger.debug(TAG, "Plain loader is used, status and navigation bars will be painted in usual colors");
            statusBarColorToUse = appearance.baseAppearance.statusBarColor;
            navBarColorToUse = appearance.baseAppearance.navigationBarColor;
            lightBarsAtStatus = appearance.baseAppearance.isLightStatusBar;
            lightBarsAtNav = appearance.baseAppearance.isLightNavigationBar;
        } else {
            statusBarColorToUse = appearance.baseAppearance.statusBarColorForDialogs;
            navBarColorToUse = appearance.baseAppearance.navigationBarColorForDialogs;
            lightBarsAtStatus = appearance.baseAppearance.isLightStatusBarForDialogs;
            lightBarsAtNav = appearance.baseAppearance.isLightNavigationBarForDialogs;
        }

        try {
            int currentApiVersion = Build.VERSION.SDK_INT;
            // Without this flag the bar colours set below have no effect.
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            //navigation bar
            if (navBarColorToUse != 0) {
                dialogWindow.setNavigationBarColor(
                        ResourcesCompat.getColor(this.getResources(), navBarColorToUse, null));

                if (currentApiVersion >= Build.VERSION_CODES.R) {
                    WindowInsetsController windowInsetsController = dialogWindow.getInsetsController();
                    // The mask limits the change to the light navigation bit, so other appearance
                    // bits stay.
                    windowInsetsController.setSystemBarsAppearance(
                            lightBarsAtNav ?
                                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                    : 0,
                            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                } else if (currentApiVersion >= Build.VERSION_CODES.O) {
                    View decorView = dialogWindow.getDecorView();
                    if (decorView != null) {
                        // Read, change one bit, write back, so other system UI flags are kept.
                        int systemUiVisibilityFlags = decorView.getWindowSystemUiVisibility();
                        if (lightBarsAtNav) {
                            systemUiVisibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        } else {
                            systemUiVisibilityFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                        }
                        decorView.setSystemUiVisibility(systemUiVisibilityFlags);
                    }
                }

                //else: API < O does not support light navigation bar at all.
            }

            //status bar
            if (statusBarColorToUse != 0) {
                dialogWindow.setStatusBarColor(
                        ResourcesCompat.getColor(this.getResources(), statusBarColorToUse, null));

                if (currentApiVersion >= Build.VERSION_CODES.R) {
                    WindowInsetsController windowInsetsController = dialogWindow.getInsetsController();
                    windowInsetsController.setSystemBarsAppearance(
                            lightBarsAtStatus ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else { //API v29 or earlier
                    View decorView = dialogWindow.getDecorView();
                    if (decorView != null) {
                        int systemUiVisibilityFlags = decorView.getWindowSystemUiVisibility();
                        if (lightBarsAtStatus) {
                            systemUiVisibilityFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        } else {
                            systemUiVisibilityFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                        }
                        decorView.setSystemUiVisibility(systemUiVisibilityFlags);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Caught exception trying to customize dialog window", e);
        }
    }

    /* Methods to be implemented in custom dialog*/
    /**
     * Inflates the root view of the dialog.
     */
    protected abstract View getRootView(final LayoutInflater inflater);

    /**
     * Maps the views used by the dialog.
     *
     * @return true if all the necessary views were detected and mapped
     */
    protected abstract boolean mapViews();

    /**
     * Checks that all the given views were found, logging each mapped one.
     *
     * @return false if any of the views is null
     */
    protected boolean isMappingAllSdkViews(View... views) {
        // Stops at the first missing view. With no arguments it returns true.
        final String TAG = "DialogFragment";

        for (View view : views) {
            if (view == null) {
                Logger.error(TAG, "Error custom mapping view: view not found");
                return false;
            }
            Logger.debug(TAG, "Mapping view ok: " + getResources().getResourceName(view.getId()));
        }

        return true;
    }

    /**
     * Resets the mapped views to their default parameters.
     */
    protected abstract void resetSdkViewsToDefaultParams();

    /**
     * Applies initial settings of the dialog views (including {@link Appearance} settings and listeners).
     */
    protected abstract void initializeViews();

    /**
     * Returns the window animations style from the current {@link Appearance}, if set.
     *
     * @return the animation style resource if set, otherwise <code>0</code>
     */
    protected @StyleRes
    int getAnimations() {
        Appearance appearance = CKey.getAppearance();

        if ((appearance != null)
                && appearance.animations.dialogs.windowAnimations != -1) {

            return appearance.animations.dialogs.windowAnimations;
        }

        return -1;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (dialogListener != null) {
            dialogListener.cancel();
        }
    }

    @Nullable
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Appearance appearance = CKey.getAppearance();

        Dialog dialog = new Dialog(getActivity(), R.style.ckey_DialogFragment);

        // Relates this DialogFragment object to the shared view model instance in activity's scope
        viewModel =
                new ViewModelProvider(requireActivity()).get(getHostActivity().getViewModelClass());

        rootView = getRootView(getHostActivity().getLayoutInflater());

        boolean mappingSuccess = mapViews();

        // On failed mapping the dialog is returned bare: no content view and no window setup.
        if (!mappingSuccess) {
            Logger.error("DialogFragment", "Error custom mapping view");
            return dialog;
        }

        // Defaults are reset first so initializeViews can override them.
        resetSdkViewsToDefaultParams();

        initializeViews();

        // The window feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(rootView);

        Window dialogWindow = dialog.getWindow();

        if (dialogWindow != null) {
            Logger.debug("DialogFragment", "Setting up dialog layout");

            // Customize colors AND ANIMATIONS of dialog window
            try {
                customizeSystemBars(dialogWindow, appearance);

                //background window
                if ((appearance != null)
                        && !layoutMapper.isUsed()) {

                    if ((this instanceof LoaderDialogFragment)
                            && appearance.plainProgressBarUsed) {

                        // The loader colour is used as given, without the zero check applied to
                        // dialogs.
                        dialogWindow.setBackgroundDrawableResource(
                                appearance.views.loader.backgroundColor);
                    } else {
                        if (appearance.views.dialogs.backgroundColor != 0) {
                            dialogWindow.setBackgroundDrawableResource(
                                    appearance.views.dialogs.backgroundColor);
                        } else {
                            dialogWindow.setBackgroundDrawableResource(
                                    R.color.ckey_colorDialogTransparent);
                        }
                    }
                } else { //no appearance or layout mapper is used
                    dialogWindow.setBackgroundDrawableResource(
                            R.color.ckey_colorDialogTransparent);
                }

                // The window fills the screen; the root view draws the visible dialog inside it.
                dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);

                if (getAnimations() != -1) {
                    dialogWindow.setWindowAnimations(getAnimations());
                }

            } catch (Exception e) {
                Logger.error("DialogFragment", "Caught exception trying to customize " +
                        "dialog window", e);
            }
        }

        return dialog;
    }

    /**
     * Sets the interface that is cancelled when this dialog is cancelled.
     * @param listener DialogInterface to set listener
     */
    protected void setListener(DialogInterface listener) {
        this.dialogListener = listener;
    }

    /**
     * Returns the host Activity of this fragment.
     * @return host Activity instance and its callbacks
     */
    protected HostActivity getHostActivity() {
        return (HostActivity) getActivity();
    }

    protected void tryDismiss() {
        final String TAG = "DialogFragment";

        Logger.debug(TAG, "tryDismiss()");
        try {
            dismiss();
        } catch (Exception e) {
            Logger.error(TAG, "Exception caught dismissing the dialog", e);
        }
    }

    /**
     * Cancelled from onCancel when set; may stay null.
     */
    private DialogInterface dialogListener;
    /**
     * Taken once at construction, so a later mapper change doesn't reach an existing dialog.
     */
    protected final LayoutMapper layoutMapper = CKey.getLayoutsMapper();
    StateViewModel viewModel;
    protected View rootView;
}

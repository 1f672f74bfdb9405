/*
 * Base of the SDK's fragments: on view creation it attaches to the StateViewModel shared across
 * the host activity, lets the subclass map its views and, only when mapping returns type 0, resets
 * defaults, initializes the views and applies the Appearance. A mapping error instead closes the
 * flow through the view model. requireFingerprint shows a strong-biometric BiometricPrompt and
 * reports each outcome to a FingerprintCallback. onWindowFocusChanged cancels a prompt that has
 * produced no result when the window regains focus.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ru.altatro.ckey.sdk.v1.utils.FragmentOnFocusListenable;

abstract class BaseFragment
        extends Fragment
        implements FragmentOnFocusListenable
{

    private static final String TAG = "Fragment";


    /**
     * Read once in the constructor from CKey; when its isUsed() is true, the Appearance is not
     * applied to the views.
     */
    protected final LayoutMapper layoutsMapper;
    protected View rootView;
    /**
     * Null until onViewCreated runs.
     */
    protected StateViewModel viewModel;


    /**
     * True after the prompt reported an error or success, and reset before each authenticate call;
     * onWindowFocusChanged reads it to tell a finished prompt from a pending one.
     */
    private Boolean fingerprintDone = false;
    private BiometricPrompt biometricPrompt;


    public BaseFragment()
    {
        super();
        layoutsMapper = CKey.getLayoutsMapper();

        Logger.verbose(TAG, " -- " + this.getClass().getSimpleName() + "()");
    }


    protected abstract View getRootView(LayoutInflater inflater, ViewGroup container);

    protected abstract ru.altatro.ckey.sdk.v1.utils.Error mapViews();

    /**
     * Stops at the first null view and returns Error(42); otherwise it returns Error(0). For
     * example, (a, null, b) logs a and returns 42 without looking at b. Every view passed must
     * have a resource id, since getResourceName throws for an unknown one.
     */
    protected ru.altatro.ckey.sdk.v1.utils.Error checkMappingAllSdkViews(View... views)
    {
        for (View view : views)
        {
            if (view == null)
            {
                Logger.error(TAG, "Error custom mapping view: view not found");
                return new ru.altatro.ckey.sdk.v1.utils.Error(42);
            }
            Logger.debug(TAG, "Mapping view ok: " + getResources().getResourceName(view.getId()));
        }
        return new ru.altatro.ckey.sdk.v1.utils.Error(0);
    }

    protected abstract void initializeViews();

    /**
     * Sets default visibilities of the SDK views.
     */
    protected abstract void resetSdkViewsToDefaultParams();

    protected abstract void setAppearance(Appearance appearance);

    /**
     * Both animations default to R.anim.nothing; subclasses override them for visible transitions.
     */
    protected int getEnterAnimation()
    {
        return R.anim.nothing;
    }

    protected int getExitAnimation()
    {
        return R.anim.nothing;
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        Logger.verbose(TAG, " -- onAttach()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.verbose(TAG, " -- onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.verbose(TAG, " -- onCreateView()");

        // The layout comes entirely from the subclass; the superclass view is not used.
        return getRootView(inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Logger.verbose(TAG, " -- onViewCreated()");

        rootView = view;

        // A clickable, focusable root consumes touches on its empty areas, so they do not reach
        // views beneath it.
        rootView.setClickable(true);
        rootView.setFocusable(true);

        // Scoped to the activity, so all fragments of one host share the same view model instance,
        // whose class the host activity chooses.
        viewModel = new ViewModelProvider(requireActivity()).get(getHostActivity().getViewModelClass());

        ru.altatro.ckey.sdk.v1.utils.Error resultMapping = mapViews();

        // Type 0 is the success value returned by checkMappingAllSdkViews.
        if (resultMapping.getType() == 0)
        {
            resetSdkViewsToDefaultParams();
            initializeViews();

            Appearance appearance = CKey.getAppearance();
            // The appearance is applied to the root first and then to the subclass's views, and
            // only when no custom layout mapper is in use.
            if (appearance != null && !layoutsMapper.isUsed())
            {
                appearance.applyView(rootView, appearance.views.main);
                setAppearance(appearance);
            }
        }
        else
        {
            viewModel.closeWithError(resultMapping);
        }
    }


    @Override
    public void onStart()
    {
        super.onStart();
        Logger.verbose(TAG, " -- onStart()");

        // The screen cannot run without the coordinator, so the host activity is finished as soon
        // as it becomes visible.
        if (CKey.getInstance() == null || CKey.getInstance().core.coordinator == null)
        {
            Logger.error(TAG, "Coordinator instance is lost");
            requireActivity().finish();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Logger.verbose(TAG, " -- onResume()");
    }


    @Override
    public void onPause()
    {
        Logger.verbose(TAG, " -- onPause()");

        super.onPause();
    }

    @Override
    public void onStop()
    {
        Logger.verbose(TAG, " -- onStop()");

        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        Logger.verbose(TAG, " -- onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        Logger.verbose(TAG, " -- onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        Logger.verbose(TAG, " -- onDetach()");

        super.onDetach();
    }


    protected void requireFingerprint(
            @NonNull String title,
            @NonNull String description,
            @NonNull String cancelText,
            @NonNull BiometricPrompt.CryptoObject cryptoObject,
            @NonNull FingerprintCallback callback)
    {
        // Without usable biometry no prompt is shown, and the callback gets a localized error at
        // once.
        if (!BiometryUtils.getInstance().isBiometryAvailable())
        {
            callback.onError(getString(R.string.ckey_error_fingerprint_not_supported));
            return;
        }

        // Only strong biometrics are allowed. Because device credentials are not, BiometricPrompt
        // requires the negative button text set here.
        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setDescription(description)
                        .setNegativeButtonText(cancelText)
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        .build();

        // The prompt is tied to this fragment, and its callbacks run on the host activity's main
        // thread.
        biometricPrompt = new BiometricPrompt(
                BaseFragment.this,
                ContextCompat.getMainExecutor(getHostActivity()),
                new BiometricPrompt.AuthenticationCallback()
                {

                    @Override
                    public void onAuthenticationError(int errorCode,
                                                      @NonNull CharSequence errString)
                    {
                        // Marked done first so that a later focus change does not cancel a prompt
                        // that has already ended.
                        fingerprintDone = true;
                        Logger.warning(TAG, "Biometric auth came to error: code = " + errorCode + "; error = " + errString);
                        // User cancel, system cancel and the negative button all go to onCancelled
                        // with their code; every other error goes to onError with the system's
                        // message.
                        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_CANCELED
                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)
                        {
                            Logger.info(TAG, "User cancelled submitting fingerprint");
                            callback.onCancelled(errorCode);
                        }
                        else
                        {
                            callback.onError(errString.toString());
                        }
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            @NonNull BiometricPrompt.AuthenticationResult result)
                    {
                        fingerprintDone = true;
                        // A success without a crypto object is reported as an error, since
                        // onSuccess needs one.
                        if (result.getCryptoObject() == null)
                        {
                            callback.onError(getString(R.string.ckey_error_fingerprint_no_crypto_object));
                        }
                        else
                        {
                            callback.onSuccess(result.getCryptoObject());
                        }
                    }

                    @Override
                    public void onAuthenticationFailed()
                    {
                        // A rejected attempt is only logged; the prompt stays open for another
                        // try, and the callback is not called.
                        Logger.warning(TAG, "Authentication with provided fingerprint failed");
                    }
                });

        // Reset after the new prompt is created and right before it starts, so the flag refers to
        // this prompt only.
        fingerprintDone = false;
        biometricPrompt.authenticate(promptInfo, cryptoObject);
    }

    protected void suggestUsingFingerprint(
            @NonNull BiometricPrompt.CryptoObject cryptoObject, @NonNull FingerprintCallback callback)
    {
        // Same prompt as requireFingerprint, with the SDK's own title, message and "no thanks"
        // button texts.
        requireFingerprint(
                getString(R.string.ckey_title_use_fingerprint),
                getString(R.string.ckey_message_use_fingerprint),
                getString(R.string.ckey_action_no_thanks),
                cryptoObject,
                callback
        );
    }

    /**
     * Returns null when the activity is not a HostActivity.
     */
    public HostActivity getHostActivity()
    {
        try
        {
            return (HostActivity) getActivity();
        }
        catch (ClassCastException e)
        {
            Logger.error(TAG, "Caught exception casting Activity to HostActivity", e);
            return null;
        }
    }

    protected StateViewModel getViewModel()
    {
        return viewModel;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Regaining focus while this prompt has no result means its dialog is gone before it was
        // shown, so the authentication is cancelled explicitly.
        if (hasFocus && biometricPrompt != null && !fingerprintDone)
        {
            Logger.warning(TAG, "User had cancelled fingerprint dialog before it was shown");
            biometricPrompt.cancelAuthentication();
        }
    }


    /**
     * Receives one call per finished prompt: onSuccess with the crypto object, onError with a
     * text, or onCancelled with the BiometricPrompt error code.
     */
    protected interface FingerprintCallback
    {
        void onSuccess(@NonNull BiometricPrompt.CryptoObject cryptoObject);

        void onError(@NonNull String errorText);

        void onCancelled(int errorCode);
    }
}

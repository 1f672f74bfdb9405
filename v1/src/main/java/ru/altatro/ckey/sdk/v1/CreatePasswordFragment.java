/*
 * Lets the user create a new PIN or password by entering it twice. initializeViews picks a
 * six-digit PIN pad or a free text field, based on the view model's isNumericPasswordOK, and both
 * inputs feed passEnteredComplete. The first entry is checked against the password policy and the
 * weak-password dictionary and kept in firstPin. The second entry must match it, after which the
 * view model protects the user with it, may add biometric protection, and saveUser is called.
 * Deleting past the start of the second entry, or clearing the text field, goes back to the first
 * step.
 */
package ru.altatro.ckey.sdk.v1;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import ru.altatro.ckey.sdk.v1.utils.Error;

public final class CreatePasswordFragment extends BasePinFragment {

    // Value entered on the first step; null while the first entry is still pending.
    private String firstPin;

    /**
     * Shows the password policy text; visible only in text-password mode.
     */
    private TextView instructionsLabel;

    /**
     * The enter title, repeat title and mismatch message resources are chosen by
     * prepareToInputPins or prepareToInputPass, so the same flow shows PIN or password wording.
     */
    private int enterTitleResId;

    private int repeatTitleResId;

    private int mismatchErrorResId;

    @Override
    protected View getRootView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(this.layoutsMapper.getFragments().getCreatePasswordFragmentLayoutId(), viewGroup, false);
    }

    @Override
    protected Error mapViews() {
        // Mapping an id into a field of the wrong view type throws ClassCastException, reported as
        // Error(41); otherwise checkMappingAllSdkViews checks the mapped views.
        try {
            this.toolbar = this.rootView.findViewById(R.id.ckey_toolbar);
            this.errorLabel = this.rootView.findViewById(R.id.ckey_label_password_error);
            this.titleLabel = this.rootView.findViewById(R.id.ckey_title_enter_pin);
            this.pinLayout = this.rootView.findViewById(R.id.ckey_layout_password_enter_dots);
            this.keyboard = this.rootView.findViewById(R.id.ckey_layout_keyboard);
            this.instructionsLabel = this.rootView.findViewById(R.id.ckey_label_pin_instructions);
            this.pinInput = this.rootView.findViewById(R.id.ckey_password_enter_text);
            this.actionLabel = this.rootView.findViewById(R.id.ckey_button_continue);
        } catch (ClassCastException e) {
            Logger.error("CreatePasswordFragment", "Error custom mapping view", e);
            return new Error(41);
        }
        return checkMappingAllSdkViews(this.toolbar, this.errorLabel, this.titleLabel, this.pinLayout, this.keyboard, this.instructionsLabel, this.pinInput, this.actionLabel);
    }

    @Override
    protected void initializeViews() {
        // Each initialization starts at the first entry, even when the fragment's views are
        // rebuilt mid-flow.
        this.firstPin = null;
        this.toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
        this.toolbar.setNavigationOnClickListener(view -> {
            getHostActivity().onBackPressed();
        });
        this.errorLabel.setVisibility(View.INVISIBLE);
        // The PIN pad reports a completed entry straight to passEnteredComplete, so PIN mode needs
        // no continue button.
        this.pinLayout.setListener(this::passEnteredComplete);
        this.actionLabel.setOnClickListener(view -> {
            passEnteredComplete(this.pinInput.getText().toString());
        });
        this.keyboard.setListener(new ViewCKeyKeyboard.KeyboardListener() {

            @Override
            public void onNumericButtonClicked(int number) {
                CreatePasswordFragment.this.errorLabel.setVisibility(View.INVISIBLE);
                CreatePasswordFragment.this.pinLayout.addDigit(number);
            }

            @Override
            public void onFingerprintButtonClicked() {
                Logger.debug("CreatePasswordFragment", "Fingerprint button clicked, but we do nothing");
            }

            @Override
            public void onDeleteButtonClicked() {
                CreatePasswordFragment.this.errorLabel.setVisibility(View.INVISIBLE);
                // On the repeat step an empty pad means the user deleted past its start, so
                // control returns to the first entry; otherwise, and on the first step, only one
                // digit is removed.
                if (CreatePasswordFragment.this.firstPin != null) {
                    if (CreatePasswordFragment.this.pinLayout.getPin().isEmpty()) {
                        CreatePasswordFragment.this.returnToFirstPinEntry();
                    } else {
                        CreatePasswordFragment.this.pinLayout.removeLastDigit();
                    }
                } else {
                    CreatePasswordFragment.this.pinLayout.removeLastDigit();
                }
            }
        });
        // This watcher is attached to the field only in prepareToInputPass, so it acts only in
        // password mode.
        this.passWatcher = new BasePinFragment.PassWatcher(new BasePinFragment.TextChangeListener() {

            @Override
            public void textChanged() {
                CreatePasswordFragment.this.errorLabel.setVisibility(View.INVISIBLE);
                // The continue button stays disabled while the field is empty.
                CreatePasswordFragment.this.actionLabel.setEnabled(CreatePasswordFragment.this.pinInput.getText().length() > 0);
                // Clearing the field on the repeat step returns to the first entry, just as
                // deleting past the start does on the PIN pad.
                if (CreatePasswordFragment.this.firstPin != null && CreatePasswordFragment.this.pinInput.getText().length() == 0) {
                    CreatePasswordFragment.this.returnToFirstPinEntry();
                }
            }
        });
        this.pinInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                try {
                    // Show the soft keyboard when the password field gets focus.
                    requireActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                } catch (IllegalStateException e) {
                    Logger.error("CreatePasswordFragment", "Not set focus to ckey_password_enter_text", e);
                }
            }
        });
        // The mode must be chosen before the title is set below, because it fills enterTitleResId.
        if (((ViewModelWithUser) this.viewModel).isNumericPasswordOK()) {
            prepareToInputPins();
        } else {
            prepareToInputPass();
        }
        this.titleLabel.setText(this.enterTitleResId);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        this.toolbar.setVisibility(View.VISIBLE);
        this.errorLabel.setVisibility(View.INVISIBLE);
        this.titleLabel.setVisibility(View.VISIBLE);
        // In PIN mode the text widgets are hidden and the method returns early; otherwise the
        // policy instructions are refreshed from the view model and shown.
        if (((ViewModelWithUser) this.viewModel).isNumericPasswordOK()) {
            this.instructionsLabel.setVisibility(View.GONE);
            this.pinLayout.setVisibility(View.VISIBLE);
            this.keyboard.setVisibility(View.VISIBLE);
            this.actionLabel.setVisibility(View.GONE);
            this.pinInput.setVisibility(View.GONE);
            return;
        }
        this.instructionsLabel.setText(((ViewModelWithUser) this.viewModel).getPasswordPolicyInstructions());
        this.instructionsLabel.setVisibility(View.VISIBLE);
        this.pinLayout.setVisibility(View.GONE);
        this.keyboard.setVisibility(View.GONE);
        this.actionLabel.setVisibility(View.VISIBLE);
        this.pinInput.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyToolbar(this.toolbar);
        appearance.applyLabel(this.titleLabel, appearance.labels.h1);
        appearance.applyLabel(this.errorLabel, appearance.labels.error);
        appearance.applyLabel(this.instructionsLabel, appearance.labels.subtitle);
        appearance.applyButtonToTextView(this.actionLabel, appearance.buttons.primary);
        appearance.applyLabel(this.pinInput, appearance.labels.editText);
        // The field always masks its text as a password, whatever the appearance sets.
        this.pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected int getEnterAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.createPinFragment.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.createPinFragment.animationExit;
        }
        return super.getExitAnimation();
    }

    protected void prepareToInputPins() {
        this.keyboard.prepareForPinInput();
        // Six digits for a PIN; prepareToInputPass sets 8 for a password.
        this.pinLength = 6;
        this.enterTitleResId = R.string.ckey_label_set_pin;
        this.mismatchErrorResId = R.string.ckey_error_pins_do_not_match;
        this.repeatTitleResId = R.string.ckey_label_repeat_pin;
        this.instructionsLabel.setVisibility(View.GONE);
        this.actionLabel.setVisibility(View.GONE);
        this.pinInput.setVisibility(View.GONE);
        this.pinLayout.setPinLength(this.pinLength);
        this.pinLayout.setVisibility(View.VISIBLE);
        this.keyboard.setVisibility(View.VISIBLE);
    }

    protected void prepareToInputPass() {
        // The shared text watcher is added here only, so the PIN pad mode never runs it.
        this.pinInput.addTextChangedListener(this.passWatcher);
        this.pinLength = 8;
        this.enterTitleResId = R.string.ckey_label_set_pas;
        this.mismatchErrorResId = R.string.ckey_error_pass_do_not_match;
        this.repeatTitleResId = R.string.ckey_label_repeat_pas;
        this.actionLabel.setText(getString(R.string.ckey_action_continue));
        // Disabled until the first character is typed; the watcher then enables it.
        this.actionLabel.setEnabled(false);
        this.pinInput.setVisibility(View.VISIBLE);
        this.instructionsLabel.setVisibility(View.VISIBLE);
        this.actionLabel.setVisibility(View.VISIBLE);
        this.pinLayout.setVisibility(View.GONE);
        this.keyboard.setVisibility(View.GONE);
    }

    /**
     * The first call checks the value and stores it, and the next call, with firstPin set, goes to
     * confirmRepeatedPin. A value failing the user's protocol policy shows the Error(12) text, and
     * one found in the weak dictionary shows the weak-PIN message. In both cases firstPin stays
     * null, so the user retries the first entry.
     */
    protected void passEnteredComplete(@NonNull String pin) {
        if (this.firstPin == null) {
            if (!((ViewModelWithUser) this.viewModel).user.protocol.meetsPasswordPolicy(pin, ((ViewModelWithUser) this.viewModel).getPasswordPolicy())) {
                showError(new Error(12).getMessage());
                this.titleLabel.setText(this.enterTitleResId);
            } else if (((ViewModelWithUser) this.viewModel).getWeakPasswordDictionary().contains(pin)) {
                showError(getString(R.string.ckey_error_weak_pins));
                this.titleLabel.setText(this.enterTitleResId);
            } else {
                this.firstPin = pin;
                Logger.info("CreatePasswordFragment", "Completed entering PIN");
                animateView(this.titleLabel, CKey.getAppearance() != null ? CKey.getAppearance().animations.titleEnteringPinCompleteFirstInput : new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_right), new PinAnimationCallback() {

                    @Override
                    public void onStart() {
                        // The keyboard is disabled for the whole animation, so no digit is typed
                        // between clearing the inputs and showing the repeat title.
                        CreatePasswordFragment.this.keyboard.setEnabled(false);
                    }

                    @Override
                    public void onEnterAnimationEnd() {
                        CreatePasswordFragment.this.titleLabel.setText(CreatePasswordFragment.this.repeatTitleResId);
                        // Both inputs are emptied so the second entry starts blank.
                        CreatePasswordFragment.this.pinLayout.clear();
                        CreatePasswordFragment.this.setTextToViewWithPassWatcher(CreatePasswordFragment.this.pinInput, "");
                    }

                    @Override
                    public void onAllAnimationsEnd() {
                        CreatePasswordFragment.this.keyboard.setEnabled(true);
                    }
                });
            }
        } else {
            Logger.info("CreatePasswordFragment", "Completed repeating PIN");
            confirmRepeatedPin(pin);
        }
    }

    private void confirmRepeatedPin(String pin) {
        // A mismatch clears firstPin, so the next value is treated as a new first entry, not
        // another repeat.
        if (!this.firstPin.equals(pin)) {
            this.firstPin = null;
            showError(getString(this.mismatchErrorResId));
            this.titleLabel.setText(this.enterTitleResId);
        } else if (this.firstPin.isEmpty()) {
            this.firstPin = null;
            showError(new Error(4).getMessage());
            this.titleLabel.setText(this.enterTitleResId);
        } else {
            ((ViewModelWithUser) this.viewModel).protectWithPIN(this.firstPin);
            if (((ViewModelWithUser) this.viewModel).canUseFingerprintInsteadOfPassword()) {
                suggestUsingFingerprint(((ViewModelWithUser) this.viewModel).cryptoObject, new BaseFragment.FingerprintCallback() {

                    @Override
                    public void onSuccess(BiometricPrompt.CryptoObject cryptoObject) {
                        ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).cryptoObject = cryptoObject;
                        // If biometric protection cannot be set up, a dialog explains it and its
                        // button continues without the fingerprint by calling saveUser.
                        if (!((ViewModelWithUser) CreatePasswordFragment.this.viewModel).protectWithFingerprint()) {
                            CreatePasswordFragment.this.viewModel.setMessage(new DialogMessage().setTitle(R.string.ckey_dialog_fingerprint_usage_failed).setText(CreatePasswordFragment.this.getString(R.string.ckey_error_fingerprint_usage_failed)).setPositiveButton(CreatePasswordFragment.this.getString(R.string.ckey_action_continue_without_fingerprint),
                                    () -> ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).saveUser()));
                        } else {
                            ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).saveUser();
                        }
                    }

                    @Override
                    public void onError(String errorText) {
                        CreatePasswordFragment.this.viewModel.setMessage(new DialogMessage().setTitle(R.string.ckey_dialog_fingerprint_usage_failed).setText(errorText).setPositiveButton(CreatePasswordFragment.this.getString(R.string.ckey_action_continue_without_fingerprint),
                                () -> ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).saveUser()));
                    }

                    // Cancelling the prompt saves without biometric protection and shows no
                    // dialog.
                    @Override
                    public void onCancelled(int errorCode) {
                        ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).saveUser();
                    }
                });
            } else {
                ((ViewModelWithUser) this.viewModel).saveUser();
            }
        }
    }

    // Goes back from the repeat step to the first entry, restoring the first value minus its last character.
    private void returnToFirstPinEntry() {
        animateView(this.titleLabel, CKey.getAppearance() != null ? CKey.getAppearance().animations.titleEnteringPinBackToFirstInput : new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_left), new PinAnimationCallback() {

            @Override
            public void onStart() {
                CreatePasswordFragment.this.keyboard.setEnabled(false);
            }

            @Override
            public void onEnterAnimationEnd() {
                CreatePasswordFragment.this.titleLabel.setText(CreatePasswordFragment.this.enterTitleResId);
            }

            @Override
            public void onAllAnimationsEnd() {
                CreatePasswordFragment.this.keyboard.setEnabled(true);
                // Example: with firstPin "123456" the pad shows "12345", while the text field gets
                // the whole "123456" with the cursor at its end.
                CreatePasswordFragment.this.pinLayout.setPin(CreatePasswordFragment.this.firstPin);
                CreatePasswordFragment.this.pinLayout.removeLastDigit();
                CreatePasswordFragment.this.setTextToViewWithPassWatcher(CreatePasswordFragment.this.pinInput, CreatePasswordFragment.this.firstPin);
                CreatePasswordFragment.this.actionLabel.setEnabled(true);
                EditText editText = CreatePasswordFragment.this.pinInput;
                editText.setSelection(editText.getText().length());
                // firstPin is cleared only after both inputs have been refilled from it.
                CreatePasswordFragment.this.firstPin = null;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cryptokey user changing protection through CommonViewModel goes on. Otherwise a user
        // who is not ready to sign cannot set a password here: registration closes with Error(40),
        // CommonViewModel returns to state -11, and any other view model is left as it is.
        if (((ViewModelWithUser) this.viewModel).user.getAuthKeyType() == AuthKeyType.cryptokey
                && this.viewModel instanceof CommonViewModel
                && ((CommonViewModel) this.viewModel).action == BaseCoordinator.Action.ChangeProtectionMethod) {
            Logger.info("CreatePasswordFragment", "Protocol change password started..");
        } else if (!((ViewModelWithUser) this.viewModel).user.isReadyToSign()) {
            StateViewModel stateViewModel = this.viewModel;
            if (stateViewModel instanceof RegistrationViewModel) {
                ((ViewModelWithUser) stateViewModel).closeWithError(new Error(40));
            } else if (stateViewModel instanceof CommonViewModel) {
                ((ViewModelWithUser) stateViewModel).postState(-11);
            }
        }
    }
}

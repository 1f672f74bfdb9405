package ru.altatro.ckey.sdk.v1;

import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricPrompt;

import ru.altatro.ckey.sdk.v1.utils.Error;

public final class CreatePasswordFragment extends BasePinFragment {

    // Value entered on the first step; null while the first entry is still pending.
    private String firstPin;

    private TextView instructionsLabel;

    private int enterTitleResId;

    private int repeatTitleResId;

    private int mismatchErrorResId;

    @Override
    protected View getRootView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(this.layoutsMapper.getFragments().getCreatePasswordFragmentLayoutId(), viewGroup, false);
    }

    @Override
    protected Error mapViews() {
        try {
            this.toolbar = (Toolbar) this.rootView.findViewById(R.id.ckey_toolbar);
            this.errorLabel = (TextView) this.rootView.findViewById(R.id.ckey_label_password_error);
            this.titleLabel = (TextView) this.rootView.findViewById(R.id.ckey_title_enter_pin);
            this.pinLayout = (ViewCkeyPINLayout) this.rootView.findViewById(R.id.ckey_layout_password_enter_dots);
            this.keyboard = (ViewCKeyKeyboard) this.rootView.findViewById(R.id.ckey_layout_keyboard);
            this.instructionsLabel = (TextView) this.rootView.findViewById(R.id.ckey_label_pin_instructions);
            this.pinInput = (EditText) this.rootView.findViewById(R.id.ckey_password_enter_text);
            this.actionLabel = (AppCompatTextView) this.rootView.findViewById(R.id.ckey_button_continue);
        } catch (ClassCastException e) {
            Logger.error("CreatePasswordFragment", "Error custom mapping view", e);
            return new Error(41);
        }
        return checkMappingAllSdkViews(new View[]{this.toolbar, this.errorLabel, this.titleLabel, this.pinLayout, this.keyboard, this.instructionsLabel, this.pinInput, this.actionLabel});
    }

    @Override
    protected void initializeViews() {
        this.firstPin = null;
        this.toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
        this.toolbar.setNavigationOnClickListener(view -> {
            getHostActivity().onBackPressed();
        });
        this.errorLabel.setVisibility(4);
        this.pinLayout.setListener(this::passEnteredComplete);
        this.actionLabel.setOnClickListener(view2 -> {
            passEnteredComplete((String) ((TextView) this.pinInput).getText().toString());
        });
        this.keyboard.setListener(new ViewCKeyKeyboard.KeyboardListener() {

            @Override
            public void onNumericButtonClicked(int i) {
                CreatePasswordFragment.this.errorLabel.setVisibility(4);
                CreatePasswordFragment.this.pinLayout.addDigit(i);
            }

            @Override
            public void onFingerprintButtonClicked() {
                Logger.debug("CreatePasswordFragment", "Fingerprint button clicked, but we do nothing");
            }

            @Override
            public void onDeleteButtonClicked() {
                CreatePasswordFragment.this.errorLabel.setVisibility(4);
                CreatePasswordFragment createPasswordFragment = CreatePasswordFragment.this;
                if (createPasswordFragment.firstPin != null) {
                    if (createPasswordFragment.pinLayout.getPin().isEmpty()) {
                        CreatePasswordFragment.this.returnToFirstPinEntry();
                    } else {
                        CreatePasswordFragment.this.pinLayout.removeLastDigit();
                    }
                } else {
                    createPasswordFragment.pinLayout.removeLastDigit();
                }
            }
        });
        this.passWatcher = new BasePinFragment.PassWatcher(new BasePinFragment.TextChangeListener() {

            @Override
            public void textChanged() {
                CreatePasswordFragment.this.errorLabel.setVisibility(4);
                AppCompatTextView appCompatTextView = CreatePasswordFragment.this.actionLabel;
                boolean z = true;
                if (((TextView) CreatePasswordFragment.this.pinInput).getText().length() <= 0) {
                    z = false;
                }
                appCompatTextView.setEnabled(z);
                if (CreatePasswordFragment.this.firstPin != null && ((TextView) CreatePasswordFragment.this.pinInput).getText().length() == 0) {
                    CreatePasswordFragment.this.returnToFirstPinEntry();
                }
            }
        });
        this.pinInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                try {
                    // Show the soft keyboard when the password field gets focus.
                    requireActivity().getWindow().setSoftInputMode(5);
                } catch (IllegalStateException e) {
                    Logger.error("CreatePasswordFragment", "Not set focus to ckey_password_enter_text", e);
                }
            }
        });
        if (((ViewModelWithUser) this.viewModel).isNumericPasswordOK()) {
            prepareToInputPins();
        } else {
            prepareToInputPass();
        }
        this.titleLabel.setText(this.enterTitleResId);
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        this.toolbar.setVisibility(0);
        this.errorLabel.setVisibility(4);
        this.titleLabel.setVisibility(0);
        if (((ViewModelWithUser) this.viewModel).isNumericPasswordOK()) {
            this.instructionsLabel.setVisibility(8);
            this.pinLayout.setVisibility(0);
            this.keyboard.setVisibility(0);
            this.actionLabel.setVisibility(8);
            this.pinInput.setVisibility(8);
            return;
        }
        this.instructionsLabel.setText(((ViewModelWithUser) this.viewModel).getPasswordPolicyInstructions());
        this.instructionsLabel.setVisibility(0);
        this.pinLayout.setVisibility(8);
        this.keyboard.setVisibility(8);
        this.actionLabel.setVisibility(0);
        this.pinInput.setVisibility(0);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyToolbar(this.toolbar);
        appearance.applyLabel(this.titleLabel, appearance.labels.h1);
        appearance.applyLabel(this.errorLabel, appearance.labels.error);
        appearance.applyLabel(this.instructionsLabel, appearance.labels.subtitle);
        appearance.applyButtonToTextView(this.actionLabel, appearance.buttons.primary);
        appearance.applyLabel(this.pinInput, appearance.labels.editText);
        this.pinInput.setInputType(129);
        ((TextView) this.pinInput).setTransformationMethod(PasswordTransformationMethod.getInstance());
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
        this.pinLength = 6;
        this.enterTitleResId = R.string.ckey_label_set_pin;
        this.mismatchErrorResId = R.string.ckey_error_pins_do_not_match;
        this.repeatTitleResId = R.string.ckey_label_repeat_pin;
        this.instructionsLabel.setVisibility(8);
        this.actionLabel.setVisibility(8);
        this.pinInput.setVisibility(8);
        this.pinLayout.setPinLength(this.pinLength);
        this.pinLayout.setVisibility(0);
        this.keyboard.setVisibility(0);
    }

    protected void prepareToInputPass() {
        ((TextView) this.pinInput).addTextChangedListener(this.passWatcher);
        this.pinLength = 8;
        this.enterTitleResId = R.string.ckey_label_set_pas;
        this.mismatchErrorResId = R.string.ckey_error_pass_do_not_match;
        this.repeatTitleResId = R.string.ckey_label_repeat_pas;
        this.actionLabel.setText(getString(R.string.ckey_action_continue));
        this.actionLabel.setEnabled(false);
        this.pinInput.setVisibility(0);
        this.instructionsLabel.setVisibility(0);
        this.actionLabel.setVisibility(0);
        this.pinLayout.setVisibility(8);
        this.keyboard.setVisibility(8);
    }

    protected void passEnteredComplete(@NonNull String str) {
        if (this.firstPin == null) {
            if (!((ViewModelWithUser) this.viewModel).user.protocol.verifyKey(str, ((ViewModelWithUser) this.viewModel).getPasswordPolicy())) {
                showError(new Error(12).getMessage());
                this.titleLabel.setText(this.enterTitleResId);
            } else if (((ViewModelWithUser) this.viewModel).getWeakPasswordDictionary().contains(str)) {
                showError(getString(R.string.ckey_error_weak_pins));
                this.titleLabel.setText(this.enterTitleResId);
            } else {
                this.firstPin = str;
                Logger.info("CreatePasswordFragment", "Completed entering PIN");
                animateView(this.titleLabel, CKey.getAppearance() != null ? CKey.getAppearance().animations.titleEnteringPinCompleteFirstInput : new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_right), new ru.altatro.ckey.sdk.v1.PinAnimationCallback() {

                    @Override
                    public void onStart() {
                        CreatePasswordFragment.this.keyboard.setEnabled(false);
                    }

                    @Override
                    public void onEnterAnimationEnd() {
                        CreatePasswordFragment.this.titleLabel.setText(CreatePasswordFragment.this.repeatTitleResId);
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
            confirmRepeatedPin(str);
        }
    }

    private void confirmRepeatedPin(String str) {
        String str2 = this.firstPin;
        if (!str2.equals(str)) {
            this.firstPin = null;
            showError(getString(this.mismatchErrorResId));
            this.titleLabel.setText(this.enterTitleResId);
        } else if (str2.isEmpty()) {
            this.firstPin = null;
            showError(new Error(4).getMessage());
            this.titleLabel.setText(this.enterTitleResId);
        } else {
            ((ViewModelWithUser) this.viewModel).protectWithPIN(str2);
            if (((ViewModelWithUser) this.viewModel).canUseFingerprintInsteadOfPassword()) {
                suggestUsingFingerprint(((ViewModelWithUser) this.viewModel).cryptoObject, new BaseFragment.FingerprintCallback() {

                    @Override
                    public void onSuccess(BiometricPrompt.CryptoObject cryptoObject) {
                        ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).cryptoObject = cryptoObject;
                        if (!((ViewModelWithUser) CreatePasswordFragment.this.viewModel).protectWithFingerprint()) {
                            ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).setMessage(new DialogMessage().setTitle(R.string.ckey_dialog_fingerprint_usage_failed).setText(CreatePasswordFragment.this.getString(R.string.ckey_error_fingerprint_usage_failed)).setPositiveButton(CreatePasswordFragment.this.getString(R.string.ckey_action_continue_without_fingerprint),
                                    () -> ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).saveUser()));
                        } else {
                            ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).saveUser();
                        }
                    }

                    @Override
                    public void onError(String str) {
                        ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).setMessage(new DialogMessage().setTitle(R.string.ckey_dialog_fingerprint_usage_failed).setText(str).setPositiveButton(CreatePasswordFragment.this.getString(R.string.ckey_action_continue_without_fingerprint),
                                () -> ((ViewModelWithUser) CreatePasswordFragment.this.viewModel).saveUser()));
                    }

                    @Override
                    public void onCancelled(int i) {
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
        animateView(this.titleLabel, CKey.getAppearance() != null ? CKey.getAppearance().animations.titleEnteringPinBackToFirstInput : new Appearance.AnimationAppearanceView(R.anim.slide_out_to_left, R.anim.slide_in_from_left), new ru.altatro.ckey.sdk.v1.PinAnimationCallback() {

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
                ViewCkeyPINLayout viewCkeyPINLayout = CreatePasswordFragment.this.pinLayout;
                viewCkeyPINLayout.setPin(CreatePasswordFragment.this.firstPin);
                CreatePasswordFragment.this.pinLayout.removeLastDigit();
                CreatePasswordFragment createPasswordFragment = CreatePasswordFragment.this;
                createPasswordFragment.setTextToViewWithPassWatcher(createPasswordFragment.pinInput, CreatePasswordFragment.this.firstPin);
                CreatePasswordFragment.this.actionLabel.setEnabled(true);
                EditText editText = CreatePasswordFragment.this.pinInput;
                editText.setSelection(editText.getText().length());
                CreatePasswordFragment.this.firstPin = null;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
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

package ru.altatro.ckey.sdk.v1;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import ru.altatro.ckey.sdk.v1.__ui_viewmodels_ViewModelWithUser.CredentialsType;
import ru.altatro.ckey.sdk.v1.utils.Error;

/**
 * Фрагмент ввода (придумывания) PIN / пароля / кода активации.
 */
public final class __ui_fragments_CredentialsFragment extends __ui_fradments_BasePinFragment {

    /**
     * Небольшая задержка для визуальных эффектов - перед показом SoftInput и отображением панели ввода отпечатка.
     */
    public static final int DELAY_BEFORE_ACTION_MS = 250;

    private AppCompatTextView          forgotPasswordLabel;
    private AppCompatImageView      fingerprintIcon;

    @Override
    protected View getRootView(final LayoutInflater inflater, final ViewGroup container) {
        return inflater.inflate(
                layoutsMapper.getFragments().getCredentialsFragmentLayoutId(),
                container,
                false);
    }

    @Override
    protected Error mapViews() {
        try {
            // Views that are common for all
            toolbar = rootView.findViewById(R.id.ckey_toolbar);
            title = rootView.findViewById(R.id.ckey_title_enter_pin);
            pinLayout = rootView.findViewById(R.id.ckey_layout_password_enter);
            keyboard = rootView.findViewById(R.id.ckey_layout_keyboard);
            alert2 = rootView.findViewById(R.id.ckey_label_password_error);

            // Views specific for this fragment
            forgotPasswordLabel = rootView.findViewById(R.id.ckey_label_forgot_password);
            passwordEditText = rootView.findViewById(R.id.ckey_password_enter_text);
            buttonContinue = rootView.findViewById(R.id.ckey_button_continue);
            fingerprintIcon = rootView.findViewById(R.id.ckey_icon_image_fingerprint);
        } catch (ClassCastException ex) { // Wrong views types!
            Logger.error("CredentialsFragment", "Error custom mapping view", ex);
            return new Error(41);
        }

        return checkMappingAllSdkViews(
                toolbar,
                title,
                pinLayout,
                keyboard,
                alert2,
                forgotPasswordLabel,
                passwordEditText,
                buttonContinue,
                fingerprintIcon
        );
    }

    /**
     * Инициализация визуальных компонентов.
     */
    @Override
    protected void initializeViews() {

        additionalCounter = 6;

        // Toolbar setup
        toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
        toolbar.setOnClickListener(v -> getHostActivity().onBackPressed());

        // Small label that represent error message mustn't be visible at the beginning
        alert2.setVisibility(View.INVISIBLE);

        // Set callback
        pinLayout.setListener(this::passEnteredComplete);

        buttonContinue.setOnClickListener(v ->
                passEnteredComplete(passwordEditText.getText().toString())
        );

        keyboard.setListener(new ViewCKeyKeyboard.KeyboardListener() {
            @Override
            public void onNumericButtonClicked(final int number) {
                alert2.setVisibility(View.INVISIBLE);
                pinLayout.addDigit(number);
            }

            @Override
            public void onFingerprintButtonClicked() {
                requestFingerprintAuth();
            }

            @Override
            public void onDeleteButtonClicked() {
                alert2.setVisibility(View.INVISIBLE);
                pinLayout.removeDigit();
            }
        });

        Logger.info("CredentialsFragment", "Credentials type: " + viewModel.credentialsType);

        switch (viewModel.credentialsType) {

            case PASSWORD_OR_PIN:
                forgotPasswordLabel.setVisibility(View.VISIBLE);
                forgotPasswordLabel.setOnClickListener(v -> viewModel.closeWithError(new Error(31)));
                if (viewModel.isNumericPasswordOK()) {
                    prepareToInputPins();
                } else {
                    prepareToInputPass();
                }
                break;


            case ACTIVATION_REQUIRED:
                toolbar.setTitle(getString(R.string.ckey_title_activation));
                title.setText(R.string.ckey_label_enter_activation_code);

                // Number of items in pinLayout changes dynamically, because we set different
                // length of OTP codes.
                pinLayout.setLength(viewModel.pendingAttempts == 0 ? 6 : viewModel.pendingAttempts);

                pinLayout.setVisibility(View.VISIBLE);
                buttonContinue.setVisibility(View.GONE);
                passwordEditText.setVisibility(View.GONE);
                keyboard.setVisibility(View.VISIBLE);

                fingerprintIcon.setVisibility(View.GONE);

                keyboard.hideFingerprintButton();
                break;

            case NEW_PIN_FOR_KEYS:
            case REQUIRED_PIN_FOR_KEYS: {
                setupKeysPinMode(); // При первом получении ключей локально нужно придумать PIN. При последующих - ввести ранее придуманный. Фингерпринт показывается опционально, если включен пользователем
                break;
            }

            default:
                break;
        }
    }

    /**
     * Может вызываться несколько раз.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewModel.credentialsType == CredentialsType.PASSWORD_OR_PIN) {
            applyAttemptLimit();
        }
    }

    private void applyAttemptLimit() {
        if (viewModel.shouldConsiderNumberOfWrongPasswordAttempts()) {
            final int wrongNumOfAttempts = viewModel.getNumberOfWrongPasswordAttempts();
            Logger.debug("CredentialsFragment", "Wrong number of attempts = " + wrongNumOfAttempts);
            if (viewModel.getNumberOfRemainingPasswordAttempts() <= 0) {
                int period = viewModel.calculatePeriod(wrongNumOfAttempts);

                Logger.debug("CredentialsFragment", "Calculated period = " + period);

                // Если задержка ещё не вышла, то нужно применить и блокировать ввод
                int periodToUI = period;

                Logger.debug("CredentialsFragment", "Remaining period = " + period);

                if (periodToUI > 0) {
                        viewModel.setPeriod(period);
                        updateInputBlocked(true);

                        String errorText = formatDelayMessage(periodToUI);

                        alert2.setVisibility(View.VISIBLE);
                        alert2.setText(errorText);

                        // Start timer
                        viewModel.startDelayTimer();
                    } else {
                        updateInputBlocked(false);
                    }
            }
        }
    }

    /**
     * Может вызываться несколько раз.
     */
    @Override
    public void onPause() {
        super.onPause();
        viewModel.stopDelayTimer();
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        toolbar.setVisibility(View.VISIBLE);
        alert2.setVisibility(View.INVISIBLE);
        title.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
        forgotPasswordLabel.setVisibility(View.GONE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.apply(toolbar);
        appearance.apply(title, appearance.labels.title);
        appearance.apply(alert2, appearance.labels.error);
        if (viewModel.credentialsType == CredentialsType.NEW_PIN_FOR_KEYS
                || viewModel.credentialsType == CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            appearance.apply(forgotPasswordLabel, appearance.buttons.useStandardKeyboard);
        } else {
            appearance.apply(forgotPasswordLabel, appearance.buttons.forgotPassword);
        }
        appearance.apply(buttonContinue, appearance.buttons.primary);
        appearance.apply(passwordEditText, appearance.labels.passwordInput);
        passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected int getEnterAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.credentials.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.credentials.animationExit;
        }
        return super.getExitAnimation();
    }

    /**
     * Установить обработчик ввода текстового пароля.
     * @param maxCount Количество символов, после превышения которого кнопка "Продолжить" становится доступной.
     */
    private void setupPasswordWatcher(final int maxCount) {
        textWatcher = new PassWatcher(() -> {
            if (passwordEditText.getText().length() > maxCount) {
                alert2.setVisibility(View.INVISIBLE);
                buttonContinue.setEnabled(true);
                final Appearance appearance = CKey.getAppearance();
                if (appearance != null) {
                    appearance.apply(buttonContinue, appearance.buttons.primary);
                    buttonContinue.setBackgroundTintList(null);
                }
            } else {
                updateContinueButtonTint();
            }
        });
        passwordEditText.addTextChangedListener(textWatcher);
        updateContinueButtonTint();
    }

    private void updateContinueButtonTint() {
        buttonContinue.setEnabled(false);

        final Appearance appearance = CKey.getAppearance();

        if (appearance != null) {
            // Преобразование цвета в цветовую модель HSV (гексагональный конус)
            final float[] fHSV = new float[3];
            Color.colorToHSV(
                    ContextCompat.getColor(
                            requireContext(),
                            appearance.buttons.primary.backgroundColor),
                    fHSV);

            // Уменьшаем насыщенность цвета в 2 раза и заполняем им кнопку.
            fHSV[1] *= 0.5;
            buttonContinue.setBackgroundTintList(new ColorStateList(
                    new int[][]{
                            // Только для состояния disabled
                            new int[]{-android.R.attr.state_enabled},
                    },
                    new int[]{
                            Color.HSVToColor(fHSV)
                    }));
        }

    }

    /**
     * Блокирует поле ввода PIN/пароля
     * @param classLockInput true - заблокировать, false - разблокировать
     */
    private void updateInputBlocked(boolean classLockInput) {
        if (viewModel.isNumericPasswordOK()) {
            keyboard.setEnabled(!classLockInput);
            fingerprintIcon.setClickable(!classLockInput);
        } else {
            buttonContinue.setEnabled(!classLockInput);
            passwordEditText.setEnabled(!classLockInput);

            if (classLockInput) {
                passwordEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            }
        }

        if (classLockInput) {
            title.setVisibility(View.INVISIBLE);
        } else {
            alert2.setVisibility(View.INVISIBLE);
            title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Показать({@code true})/скрыть({@code false}) кнопку отпечатка пальца.
     */
    private void toggleFingerprintIcon(final boolean show) {
        if (show) {
            fingerprintIcon.setVisibility(View.VISIBLE);
            fingerprintIcon.postDelayed(() -> {
                if (fingerprintIcon != null) {
                    requestFingerprintAuth();
                }
            }, DELAY_BEFORE_ACTION_MS);
        } else {
            fingerprintIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Подготовка к аутентификации с использованием фингепринта или нового фингерпринта.
     * Вызывается при нажатии соответствующей кнопки.
     */
    private void requestFingerprintAuth() {
        String fingerprintDialogTitle;
        if (viewModel.credentialsType == CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            fingerprintDialogTitle = getString(R.string.ckey_title_fingerprint_required_pin);
        } else {
            fingerprintDialogTitle = getString(R.string.ckey_title_fingerprint_required);
        }
        requestFingerprintWithTitle(fingerprintDialogTitle);
    }

    private void requestFingerprintWithTitle(String title) {

        if (viewModel.canRequestFingerprintForPasswordDecryption()) {

            // Если по каким-то причинам Крипто-объект не создан, нельзя звать сканер отпечатков

            if (viewModel.canAccessKeyForPasswordDecryption()) {
                requireFingerprint(
                        title,
                        getString(R.string.ckey_message_fingerprint_required),
                        getString(R.string.ckey_action_close),
                        viewModel.cryptoObject,
                        new FingerprintCallback() {
                            @Override
                            public void onSuccess(final BiometricPrompt.CryptoObject cryptoObject) {
                                viewModel.cryptoObject = cryptoObject;
                                viewModel.tryDecryptAndSubmitPassword();
                            }

                            @Override
                            public void onError(String message) {
                                viewModel.setMessage(new MessageBuilder()
                                        .title(R.string.ckey_dialog_fingerprint_usage_failed)
                                        .message(message)
                                        .action(getString(R.string.ckey_action_close), () -> {})
                                );
                            }

                            @Override
                            public void onCancelled(int code) {
                                // DO NOTHING!!!
                                Logger.warning("CredentialsFragment",
                                        "Cancelled providing fingerprint");
                            }
                        });
            } else { // Fingerprints have been invalidated!!!
                keyboard.hideFingerprintButton();
                fingerprintIcon.setVisibility(View.GONE);
                viewModel.setMessage(new MessageBuilder()
                        .title(R.string.ckey_dialog_fingerprint_invalidated)
                        .message(getString(R.string.ckey_message_fingerprint_invalidated))
                        .action(getString(R.string.ckey_action_close), () -> {})
                );
            }
        } else {
            Logger.error("CredentialsFragment", "Failed to prepare for biometric authentication request");
        }

    }

    /**
     * Конфигурирует фрагмент для вывода цифровой клавиатуры SDK.
     */
    private void setupKeysPinMode() {
        additionalCounter = 8;
        title.setText(R.string.ckey_title_device_pin_required);

        passwordEditText.setVisibility(View.GONE);
        buttonContinue.setVisibility(View.GONE);
        pinLayout.setLength(additionalCounter); // Количество выводимых символов в поле для PIN-кода
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);

        fingerprintIcon.setVisibility(View.GONE);

        forgotPasswordLabel.setVisibility(View.VISIBLE);
        forgotPasswordLabel.setText(R.string.ckey_label_use_standart_keyboard);
        forgotPasswordLabel.setOnClickListener(v -> {
            Logger.debug("CredentialsFragment", "Switch to standard keyboard");
        setupPasswordMode();
        setupPasswordWatcher(5);

            // Небольшая задержка для визуальных эффектов
            passwordEditText.postDelayed(() -> {
                if (passwordEditText != null) {
                    Logger.debug("CredentialsFragment", "Show SoftInput");
                    InputMethodManager imm = (InputMethodManager) requireActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordEditText, InputMethodManager.SHOW_IMPLICIT);
                    passwordEditText.requestFocus();
                }
            }, DELAY_BEFORE_ACTION_MS);

            // Убираем подсказку о переключении на стандартную клавиатуру
        title.setText(R.string.ckey_title_device_pin_required);
            forgotPasswordLabel.setVisibility(View.INVISIBLE);
        });

        if (viewModel.credentialsType == CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            if (viewModel.isFingerprintUsedByDefault()) {
                keyboard.showFingerprintButton();
                keyboard.postDelayed(() -> {
                    if (keyboard != null) {
                        requestFingerprintAuth();
                    }
                }, DELAY_BEFORE_ACTION_MS);
            } else {
                keyboard.hideFingerprintButton();
            }
        } else { // NEW_PIN_FOR_KEYS
            keyboard.hideFingerprintButton();
        }
    }

    /**
     * Подготовка к вводу PIN-кода.
     */
    protected void prepareToInputPins() {
        additionalCounter = 6;

        title.setText(R.string.ckey_label_enter_pin);

        buttonContinue.setVisibility(View.GONE);
        passwordEditText.setVisibility(View.GONE);
        pinLayout.setLength(additionalCounter);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);

        fingerprintIcon.setVisibility(View.GONE);

        if (!viewModel.isFingerprintUsedByDefault()) {
            keyboard.hideFingerprintButton();
        } else {
            keyboard.showFingerprintButton();
            // Небольшая задержка для визуальных эффектов
            keyboard.postDelayed(() -> {
                if (keyboard != null) {
                    requestFingerprintWithTitle(getString(R.string.ckey_title_fingerprint_required));
                }
            }, DELAY_BEFORE_ACTION_MS);
        }
    }

    /**
     * Подготовка к вводу пароля.
     */
    protected void prepareToInputPass() {
        setupPasswordMode();
        setupPasswordWatcher(0);
        toggleFingerprintIcon(viewModel.isFingerprintUsedByDefault());
    }

    private void setupPasswordMode() {
        additionalCounter = 8;
        title.setText(R.string.ckey_label_enter_pas);

        buttonContinue.setText(getString(R.string.ckey_action_continue));
        buttonContinue.setVisibility(View.VISIBLE);
        passwordEditText.setVisibility(View.VISIBLE);

        pinLayout.setVisibility(View.GONE);
        keyboard.setVisibility(View.GONE);

        passwordEditText.setOnFocusChangeListener((v, hasFocus) -> {
            Logger.debug("CredentialsFragment", "On focus change. Has focus: " + hasFocus);
            try {
                Activity activity = requireActivity();
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            } catch (IllegalStateException ex) {
                Logger.error("CredentialsFragment", "Focus not set, not set soft input mode", ex);
            }
        });

        fingerprintIcon.setOnClickListener(v -> requestFingerprintAuth());
    }

    /**
     * После ввода пароля/PIN-кода и нажатия кнопки (при вводе цифр она нажимается автоматически)
     * @param pas Пароль/PIN-код
     */
    @SuppressWarnings("ConstantConditions")
    protected void passEnteredComplete(@NonNull final String pas) {
        viewModel.provideCredentials(pas, (androidError, response) -> {
            String errorMsg = null;
            if (androidError != null) {
                if (androidError.getType() != 0) {
                    if (androidError.getType() == 5) {
                        errorMsg = getString(viewModel.isNumericPasswordOK()
                                ? R.string.ckey_net_error_invalid_pin
                                : R.string.ckey_net_error_invalid_pass);
                    } else {
                        errorMsg = androidError.getMessage();
                    }
                }
            } else {
                errorMsg = response.getMessage();
            }

            if (errorMsg != null) {
                showError(errorMsg);
            }
        });
    }

    @Override
    protected void showError(@NonNull String alertText, boolean largeFont) {

        // Проверяем, нужно ли учитывать задержку
        if (viewModel.credentialsType == CredentialsType.PASSWORD_OR_PIN && viewModel.shouldConsiderNumberOfWrongPasswordAttempts()) {
            final int numOfWrongAttempt = viewModel.getNumberOfWrongPasswordAttempts();
            final int numOfRemainingPasswordAttempts = viewModel.getNumberOfRemainingPasswordAttempts();
            final int period = viewModel.calculatePeriod(numOfWrongAttempt);

            // Есть еще попытки
            if (numOfRemainingPasswordAttempts > 0) {
                alertText = getString(viewModel.isNumericPasswordOK()
                        ? R.string.ckey_net_error_invalid_pin
                        : R.string.ckey_net_error_invalid_pass)
                        + ". " + getString(R.string.ckey_error_remaining_attempts, numOfRemainingPasswordAttempts);
            } else { // Попытки кончились! Блокируем ввод
                updateInputBlocked(true);
                largeFont = true;
                alertText = formatDelayMessage(period);

                // Запускаем отсчет необходимого времени
                viewModel.startDelayTimer();
            }
        }

        super.showError(alertText, largeFont);
    }

    /**
     * Форматирует сообщение о задержке в минутах и секундах.
     * @param period задержка в секундах.
     * @return отформатированное сообщение.
     */
    private String formatDelayMessage(int period) {
        int minutes = period / 60;
        int seconds = period % 60;
        return getString(viewModel.isNumericPasswordOK()
                ? R.string.ckey_net_error_invalid_pin
                : R.string.ckey_net_error_invalid_pass)
                + "\n"
                + getString(R.string.ckey_error_repeat_pins,
                String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
    }

    /**
     * Вывести диалог использования фингерпринта.
     * @param title Заголовок.
     * @param hint Подсказка.
     * @param negativeActionTitle Текст кнопки "Отмена".
     */
    void showFingerprintPrompt(String title, String hint, String negativeActionTitle) {
        if (viewModel.canUseFingerprintInsteadOfPassword()) {
            requireFingerprint(
                    title,
                    hint,
                    negativeActionTitle,
                    viewModel.cryptoObject,
                    new FingerprintCallback() {
                @Override
                public void onSuccess(final BiometricPrompt.CryptoObject cryptoObject) {
                    viewModel.cryptoObject = cryptoObject;
                    if (!viewModel.protectWithFingerprint()) {
                        viewModel.setMessage(new MessageBuilder()
                                .title(R.string.ckey_dialog_fingerprint_usage_failed)
                                .message(getString(R.string.ckey_error_fingerprint_usage_failed))
                                .action(getString(R.string.ckey_action_close), () ->
                                        viewModel.finishRegisteringNewFingerprint(false))
                        );
                    } else {
                        viewModel.finishRegisteringNewFingerprint(true);
                    }
                }

                @Override
                public void onError(String message) {
                    viewModel.setMessage(new MessageBuilder()
                            .title(R.string.ckey_dialog_fingerprint_usage_failed)
                            .message(message)
                            .action(getString(R.string.ckey_action_continue_without_fingerprint), () ->
                                    viewModel.finishRegisteringNewFingerprint(false))
                    );
                }

                @Override
                public void onCancelled(int cancellationCode) {
                    Logger.warning("CredentialsFragment", "Cancelled providing fingerprint");
                    viewModel.finishRegisteringNewFingerprint(false);
                }
            });
        } else {
            Logger.error("CredentialsFragment", "Failed to prepare for biometric authentication request");
            viewModel.finishRegisteringNewFingerprint(false);
        }
    }

    /**
     * Начинает отсчет времени задержки и формирует поясняющее сообщение,
     * а если задержка вышла - разблокирует ввод.
     */
    public void checkDenyInput() {
        final int period = viewModel.getPeriod();
        // Если задержка вышла
        if (period < 0) {
            updateInputBlocked(false);
        } else {
            alert2.setText(formatDelayMessage(period));
            viewModel.startDelayTimer();
        }
    }

}

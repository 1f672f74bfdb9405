/*
 * Collects the credentials a step needs, chosen by the view model's credentialsType: the user's
 * PIN or password, an activation code, or a PIN for keys that can switch to a text field. Every
 * entry, from the PIN pad or the continue button, goes to passEnteredComplete, which hands it to
 * the view model's provideCredentials and shows any error. For PIN or password entry it keeps to
 * the view model's wrong-attempt limit. showError and onResume lock the inputs and start the view
 * model's delay timer once no attempts remain, onPause stops that timer, and checkDenyInput
 * unlocks input when the period has run out. Fingerprint prompts can decrypt a stored password or
 * register a new fingerprint.
 */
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

import ru.altatro.ckey.sdk.v1.ViewModelWithUser.CredentialsType;
import ru.altatro.ckey.sdk.v1.utils.Error;

/**
 * Фрагмент ввода (придумывания) PIN / пароля / кода активации.
 */
public final class CredentialsFragment extends BasePinFragment {

    /**
     * Небольшая задержка для визуальных эффектов - перед показом SoftInput и отображением панели ввода отпечатка.
     */
    public static final int DELAY_BEFORE_ACTION_MS = 250;

    /**
     * Shown as the forgot-password link for PIN or password entry, and reused as the switch to the
     * standard keyboard in the keys PIN modes.
     */
    private AppCompatTextView          forgotPasswordLabel;
    /**
     * Fingerprint button of the text-password mode; the PIN pad has its own button, controlled
     * through the keyboard.
     */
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
        // A view of the wrong type throws ClassCastException here, which is reported as Error(41).
        try {
            // Views that are common for all
            toolbar = rootView.findViewById(R.id.ckey_toolbar);
            titleLabel = rootView.findViewById(R.id.ckey_title_enter_pin);
            pinLayout = rootView.findViewById(R.id.ckey_layout_password_enter);
            keyboard = rootView.findViewById(R.id.ckey_layout_keyboard);
            errorLabel = rootView.findViewById(R.id.ckey_label_password_error);

            // Views specific for this fragment
            forgotPasswordLabel = rootView.findViewById(R.id.ckey_label_forgot_password);
            pinInput = rootView.findViewById(R.id.ckey_password_enter_text);
            actionLabel = rootView.findViewById(R.id.ckey_button_continue);
            fingerprintIcon = rootView.findViewById(R.id.ckey_icon_image_fingerprint);
        } catch (ClassCastException ex) { // Wrong views types!
            Logger.error("CredentialsFragment", "Error custom mapping view", ex);
            return new Error(41);
        }

        return checkMappingAllSdkViews(
                toolbar,
                titleLabel,
                pinLayout,
                keyboard,
                errorLabel,
                forgotPasswordLabel,
                pinInput,
                actionLabel,
                fingerprintIcon
        );
    }

    /**
     * Инициализация визуальных компонентов.
     */
    @Override
    protected void initializeViews() {

        // Default length; prepareToInputPins, setupKeysPinMode and setupPasswordMode each set
        // their own.
        pinLength = 6;

        // Toolbar setup
        toolbar.setNavigationIcon(R.drawable.ckey_icon_back);
        toolbar.setNavigationOnClickListener(v -> getHostActivity().onBackPressed());

        // Small label that represent error message mustn't be visible at the beginning
        errorLabel.setVisibility(View.INVISIBLE);

        // Set callback
        pinLayout.setListener(this::passEnteredComplete);

        // The continue button submits the typed text; in PIN modes the pad submits by itself when
        // it is full.
        actionLabel.setOnClickListener(v ->
                passEnteredComplete(pinInput.getText().toString())
        );

        keyboard.setListener(new ViewCKeyKeyboard.KeyboardListener() {
            @Override
            public void onNumericButtonClicked(final int number) {
                errorLabel.setVisibility(View.INVISIBLE);
                pinLayout.addDigit(number);
            }

            @Override
            public void onFingerprintButtonClicked() {
                requestFingerprintAuth();
            }

            @Override
            public void onDeleteButtonClicked() {
                errorLabel.setVisibility(View.INVISIBLE);
                pinLayout.removeLastDigit();
            }
        });

        Logger.info("CredentialsFragment", "Credentials type: " + ((ViewModelWithUser) viewModel).credentialsType);

        switch (((ViewModelWithUser) viewModel).credentialsType) {

            case PASSWORD_OR_PIN:
                forgotPasswordLabel.setVisibility(View.VISIBLE);
                // Tapping the link ends the whole flow with Error(31) through the view model.
                forgotPasswordLabel.setOnClickListener(v -> ((ViewModelWithUser) viewModel).closeWithError(new Error(31)));
                if (((ViewModelWithUser) viewModel).isNumericPasswordOK()) {
                    prepareToInputPins();
                } else {
                    prepareToInputPass();
                }
                break;


            case ACTIVATION_REQUIRED:
                toolbar.setTitle(getString(R.string.ckey_title_activation));
                titleLabel.setText(R.string.ckey_label_enter_activation_code);

                // Number of items in pinLayout changes dynamically, because we set different
                // length of OTP codes.
                pinLayout.setPinLength(((ViewModelWithUser) viewModel).pendingAttempts == 0 ? 6 : ((ViewModelWithUser) viewModel).pendingAttempts);

                pinLayout.setVisibility(View.VISIBLE);
                actionLabel.setVisibility(View.GONE);
                pinInput.setVisibility(View.GONE);
                keyboard.setVisibility(View.VISIBLE);

                // Activation codes have no fingerprint option, so both fingerprint buttons are
                // hidden.
                fingerprintIcon.setVisibility(View.GONE);

                keyboard.hideFingerprintButton();
                break;

            case NEW_PIN_FOR_KEYS:
            case REQUIRED_PIN_FOR_KEYS: {
                setupKeysPinMode(); // При первом получении ключей локально нужно придумать PIN. При последующих - ввести ранее придуманный. Фингерпринт показывается опционально, если включен пользователем
                break;
            }

            // Any other credential type keeps only the common setup above.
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
        // Only PASSWORD_OR_PIN entry has an attempt limit, and the lock is applied again on every
        // resume, so a delay still running is enforced when the screen comes back.
        if (((ViewModelWithUser) viewModel).credentialsType == CredentialsType.PASSWORD_OR_PIN) {
            applyAttemptLimit();
        }
    }

    /**
     * Does nothing while attempts remain. With none left, the delay for the current wrong count
     * comes from calculatePeriod. A positive period is stored, locks input, shows the delay
     * message and starts the timer; zero or less unlocks input.
     */
    private void applyAttemptLimit() {
        if (((ViewModelWithUser) viewModel).shouldConsiderNumberOfWrongPasswordAttempts()) {
            final int wrongNumOfAttempts = ((ViewModelWithUser) viewModel).getNumberOfWrongPasswordAttempts();
            Logger.debug("CredentialsFragment", "Wrong number of attempts = " + wrongNumOfAttempts);
            if (((ViewModelWithUser) viewModel).getNumberOfRemainingPasswordAttempts() <= 0) {
                int period = ((ViewModelWithUser) viewModel).calculatePeriod(wrongNumOfAttempts);

                Logger.debug("CredentialsFragment", "Calculated period = " + period);

                // Если задержка ещё не вышла, то нужно применить и блокировать ввод
                Logger.debug("CredentialsFragment", "Remaining period = " + period);

                if (period > 0) {
                        ((ViewModelWithUser) viewModel).setPeriod(period);
                        updateInputBlocked(true);

                        String errorText = formatDelayMessage(period);

                        errorLabel.setVisibility(View.VISIBLE);
                        errorLabel.setText(errorText);

                        // Start timer
                        ((ViewModelWithUser) viewModel).startDelayTimer();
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
        // The timer stops whenever the fragment pauses; onResume starts it again through
        // applyAttemptLimit.
        super.onPause();
        ((ViewModelWithUser) viewModel).stopDelayTimer();
    }

    @Override
    protected void resetSdkViewsToDefaultParams() {
        // The forgot link is hidden here, and initializeViews shows it again only for the types
        // that use it.
        toolbar.setVisibility(View.VISIBLE);
        errorLabel.setVisibility(View.INVISIBLE);
        titleLabel.setVisibility(View.VISIBLE);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);
        forgotPasswordLabel.setVisibility(View.GONE);
    }

    @Override
    protected void setAppearance(@NonNull Appearance appearance) {
        appearance.applyToolbar(toolbar);
        appearance.applyLabel(titleLabel, appearance.labels.h1);
        appearance.applyLabel(errorLabel, appearance.labels.error);
        // In the keys PIN modes the link is styled as the standard-keyboard button, because
        // setupKeysPinMode reuses it for that.
        if (((ViewModelWithUser) viewModel).credentialsType == CredentialsType.NEW_PIN_FOR_KEYS
                || ((ViewModelWithUser) viewModel).credentialsType == CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            appearance.applyButtonToTextView(forgotPasswordLabel, appearance.buttons.useStandartKeyboard);
        } else {
            appearance.applyButtonToTextView(forgotPasswordLabel, appearance.buttons.forgotPIN);
        }
        appearance.applyButtonToTextView(actionLabel, appearance.buttons.primary);
        appearance.applyLabel(pinInput, appearance.labels.editText);
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    @Override
    protected int getEnterAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.pinFragment.animationEnter;
        }
        return super.getEnterAnimation();
    }

    @Override
    protected int getExitAnimation() {
        if (CKey.getAppearance() != null) {
            return CKey.getAppearance().animations.pinFragment.animationExit;
        }
        return super.getExitAnimation();
    }

    /**
     * Установить обработчик ввода текстового пароля.
     * @param maxCount Количество символов, после превышения которого кнопка "Продолжить" становится доступной.
     */
    private void setupPasswordWatcher(final int maxCount) {
        // Runs on each text change. A length above maxCount enables the button, restores the
        // primary style and clears the faded tint; otherwise the button is disabled with the faded
        // tint. With maxCount 5, five characters keep it disabled and six enable it.
        passWatcher = new PassWatcher(() -> {
            if (pinInput.getText().length() > maxCount) {
                errorLabel.setVisibility(View.INVISIBLE);
                actionLabel.setEnabled(true);
                final Appearance appearance = CKey.getAppearance();
                if (appearance != null) {
                    appearance.applyButtonToTextView(actionLabel, appearance.buttons.primary);
                    actionLabel.setBackgroundTintList(null);
                }
            } else {
                updateContinueButtonTint();
            }
        });
        pinInput.addTextChangedListener(passWatcher);
        // Applied once at setup, so the button starts disabled before any text is typed.
        updateContinueButtonTint();
    }

    private void updateContinueButtonTint() {
        // The button is always disabled here; the faded tint is applied only when an appearance is
        // set.
        actionLabel.setEnabled(false);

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
            // The tint list holds one entry, for the disabled state only, so the enabled look is
            // untouched; for example, a saturation of 0.8 becomes 0.4 while hue and brightness
            // stay the same.
            actionLabel.setBackgroundTintList(new ColorStateList(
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
     * @param lockInput true - заблокировать, false - разблокировать
     */
    private void updateInputBlocked(boolean lockInput) {
        // In PIN mode the pad and the fingerprint icon are locked; in text mode the continue
        // button and the field are.
        if (((ViewModelWithUser) viewModel).isNumericPasswordOK()) {
            keyboard.setEnabled(!lockInput);
            fingerprintIcon.setClickable(!lockInput);
        } else {
            actionLabel.setEnabled(!lockInput);
            pinInput.setEnabled(!lockInput);

            // On unlock the field takes focus and the soft keyboard is toggled, so typing can
            // resume at once.
            if (!lockInput) {
                pinInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            }
        }

        // The title is hidden while input is locked, leaving the delay message in the error label;
        // unlocking hides that message and shows the title again.
        if (lockInput) {
            titleLabel.setVisibility(View.INVISIBLE);
        } else {
            errorLabel.setVisibility(View.INVISIBLE);
            titleLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Показать({@code true})/скрыть({@code false}) кнопку отпечатка пальца.
     */
    private void toggleFingerprintIcon(final boolean show) {
        if (show) {
            fingerprintIcon.setVisibility(View.VISIBLE);
            // The prompt opens by itself after DELAY_BEFORE_ACTION_MS; the null check skips it
            // when the view is gone by then.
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
        // Keys PIN entry uses its own prompt title; every other type uses the general one.
        if (((ViewModelWithUser) viewModel).credentialsType == CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            fingerprintDialogTitle = getString(R.string.ckey_title_fingerprint_required_pin);
        } else {
            fingerprintDialogTitle = getString(R.string.ckey_title_fingerprint_required);
        }
        requestFingerprintWithTitle(fingerprintDialogTitle);
    }

    private void requestFingerprintWithTitle(String title) {

        // When the view model cannot prepare a fingerprint request, the only result is a log line.
        if (((ViewModelWithUser) viewModel).canRequestFingerprintForPasswordDecryption()) {

            // Если по каким-то причинам Крипто-объект не создан, нельзя звать сканер отпечатков

            if (((ViewModelWithUser) viewModel).canAccessKeyForPasswordDecryption()) {
                requireFingerprint(
                        title,
                        getString(R.string.ckey_message_fingerprint_required),
                        getString(R.string.ckey_action_close),
                        ((ViewModelWithUser) viewModel).cryptoObject,
                        new FingerprintCallback() {
                            // A successful scan replaces the view model's cryptoObject, which is
                            // then used to decrypt and submit the stored password.
                            @Override
                            public void onSuccess(final BiometricPrompt.CryptoObject cryptoObject) {
                                ((ViewModelWithUser) viewModel).cryptoObject = cryptoObject;
                                ((ViewModelWithUser) viewModel).tryDecryptAndSubmitPassword();
                            }

                            @Override
                            public void onError(String message) {
                                viewModel.setMessage(new DialogMessage()
                                        .setTitle(R.string.ckey_dialog_fingerprint_usage_failed)
                                        .setText(message)
                                        .setPositiveButton(getString(R.string.ckey_action_close), () -> {})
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
                // When the key cannot be accessed, both fingerprint buttons are hidden so the
                // option is not offered again, and a dialog says the fingerprints were
                // invalidated.
                keyboard.hideFingerprintButton();
                fingerprintIcon.setVisibility(View.GONE);
                viewModel.setMessage(new DialogMessage()
                        .setTitle(R.string.ckey_dialog_fingerprint_invalidated)
                        .setText(getString(R.string.ckey_message_fingerprint_invalidated))
                        .setPositiveButton(getString(R.string.ckey_action_close), () -> {})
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
        // The keys PIN takes eight digits on the pad; the text field and continue button stay
        // hidden until the user switches keyboards.
        pinLength = 8;
        titleLabel.setText(R.string.ckey_title_device_pin_required);

        pinInput.setVisibility(View.GONE);
        actionLabel.setVisibility(View.GONE);
        pinLayout.setPinLength(pinLength); // Количество выводимых символов в поле для PIN-кода
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);

        fingerprintIcon.setVisibility(View.GONE);

        forgotPasswordLabel.setVisibility(View.VISIBLE);
        forgotPasswordLabel.setText(R.string.ckey_label_use_standart_keyboard);
        forgotPasswordLabel.setOnClickListener(v -> {
            Logger.debug("CredentialsFragment", "Switch to standard keyboard");
        // Switching reuses password mode with a watcher threshold of 5, so at least six characters
        // are needed before continuing.
        setupPasswordMode();
        setupPasswordWatcher(5);

            // Небольшая задержка для визуальных эффектов
            pinInput.postDelayed(() -> {
                if (pinInput != null) {
                    Logger.debug("CredentialsFragment", "Show SoftInput");
                    InputMethodManager imm = (InputMethodManager) requireActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
                    pinInput.requestFocus();
                }
            }, DELAY_BEFORE_ACTION_MS);

            // Убираем подсказку о переключении на стандартную клавиатуру
        titleLabel.setText(R.string.ckey_title_device_pin_required);
            // The switch works one way only: after use the link is hidden.
            forgotPasswordLabel.setVisibility(View.INVISIBLE);
        });

        // Only an existing keys PIN can be replaced by a fingerprint, and only when the view model
        // uses fingerprint by default; NEW_PIN_FOR_KEYS never shows the button.
        if (((ViewModelWithUser) viewModel).credentialsType == CredentialsType.REQUIRED_PIN_FOR_KEYS) {
            if (((ViewModelWithUser) viewModel).isFingerprintUsedByDefault()) {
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
        pinLength = 6;

        titleLabel.setText(R.string.ckey_label_enter_pin);

        actionLabel.setVisibility(View.GONE);
        pinInput.setVisibility(View.GONE);
        pinLayout.setPinLength(pinLength);
        pinLayout.setVisibility(View.VISIBLE);
        keyboard.setVisibility(View.VISIBLE);

        fingerprintIcon.setVisibility(View.GONE);

        // With fingerprint by default, the pad shows its button and the prompt opens after the
        // delay with the general title, calling requestFingerprintWithTitle directly.
        if (!((ViewModelWithUser) viewModel).isFingerprintUsedByDefault()) {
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
        // A threshold of 0 means any single character enables the continue button.
        setupPasswordWatcher(0);
        // In text mode the separate fingerprint icon is used instead of the pad's button, and it
        // opens the prompt automatically when shown.
        toggleFingerprintIcon(((ViewModelWithUser) viewModel).isFingerprintUsedByDefault());
    }

    private void setupPasswordMode() {
        pinLength = 8;
        titleLabel.setText(R.string.ckey_label_enter_pas);

        actionLabel.setText(getString(R.string.ckey_action_continue));
        actionLabel.setVisibility(View.VISIBLE);
        pinInput.setVisibility(View.VISIBLE);

        pinLayout.setVisibility(View.GONE);
        keyboard.setVisibility(View.GONE);

        // On every focus change, gained or lost, the window is set to keep the soft keyboard
        // visible and the keyboard is shown for the field. requireActivity throws
        // IllegalStateException when the fragment is not attached; that case is only logged.
        pinInput.setOnFocusChangeListener((v, hasFocus) -> {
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

        // The icon can also be tapped to open the fingerprint prompt again.
        fingerprintIcon.setOnClickListener(v -> requestFingerprintAuth());
    }

    /**
     * После ввода пароля/PIN-кода и нажатия кнопки (при вводе цифр она нажимается автоматически)
     * @param pas Пароль/PIN-код
     */
    @SuppressWarnings("ConstantConditions")
    protected void passEnteredComplete(@NonNull final String pas) {
        ((ViewModelWithUser) viewModel).provideCredentials(pas, (androidError, response) -> {
            // The view model answers with either an Android error or a network response. An
            // Android error of type 0 shows nothing, type 5 shows the invalid PIN or password text
            // for the current mode, and any other type shows its own message. Without an Android
            // error, the response's message is shown when it is not null.
            String errorMsg = null;
            if (androidError != null) {
                if (androidError.getType() != 0) {
                    if (androidError.getType() == 5) {
                        errorMsg = getString(((ViewModelWithUser) viewModel).isNumericPasswordOK()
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
    protected void showError(@NonNull String alertText, boolean isBlocking) {

        // Проверяем, нужно ли учитывать задержку
        if (((ViewModelWithUser) viewModel).credentialsType == CredentialsType.PASSWORD_OR_PIN && ((ViewModelWithUser) viewModel).shouldConsiderNumberOfWrongPasswordAttempts()) {
            final int numOfWrongAttempt = ((ViewModelWithUser) viewModel).getNumberOfWrongPasswordAttempts();
            final int numOfRemainingPasswordAttempts = ((ViewModelWithUser) viewModel).getNumberOfRemainingPasswordAttempts();
            final int period = ((ViewModelWithUser) viewModel).calculatePeriod(numOfWrongAttempt);

            // Есть еще попытки
            if (numOfRemainingPasswordAttempts > 0) {
                // Example: with 2 attempts left in PIN mode the text is the invalid PIN message, a
                // period, then the remaining-attempts message filled with 2.
                alertText = getString(((ViewModelWithUser) viewModel).isNumericPasswordOK()
                        ? R.string.ckey_net_error_invalid_pin
                        : R.string.ckey_net_error_invalid_pass)
                        + ". " + getString(R.string.ckey_error_remaining_attempts, numOfRemainingPasswordAttempts);
            } else { // Попытки кончились! Блокируем ввод
                // With no attempts left, input is locked, the error becomes blocking, the delay
                // message replaces the text and the timer starts.
                updateInputBlocked(true);
                isBlocking = true;
                alertText = formatDelayMessage(period);

                // Запускаем отсчет необходимого времени
                ((ViewModelWithUser) viewModel).startDelayTimer();
            }
        }

        super.showError(alertText, isBlocking);
    }

    /**
     * Форматирует сообщение о задержке в минутах и секундах.
     * @param period задержка в секундах.
     * @return отформатированное сообщение.
     */
    private String formatDelayMessage(int period) {
        // Example: a period of 125 seconds gives 2 minutes and 5 seconds, shown as "02:05" under
        // the invalid PIN or password line; Locale.ENGLISH keeps the digits ASCII whatever the
        // device locale.
        int minutes = period / 60;
        int seconds = period % 60;
        return getString(((ViewModelWithUser) viewModel).isNumericPasswordOK()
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
        // Registers a new fingerprint. Every path ends in finishRegisteringNewFingerprint, which
        // gets true only when a successful scan is followed by a successful
        // protectWithFingerprint.
        if (((ViewModelWithUser) viewModel).canUseFingerprintInsteadOfPassword()) {
            requireFingerprint(
                    title,
                    hint,
                    negativeActionTitle,
                    ((ViewModelWithUser) viewModel).cryptoObject,
                    new FingerprintCallback() {
                @Override
                public void onSuccess(final BiometricPrompt.CryptoObject cryptoObject) {
                    ((ViewModelWithUser) viewModel).cryptoObject = cryptoObject;
                    if (!((ViewModelWithUser) viewModel).protectWithFingerprint()) {
                        viewModel.setMessage(new DialogMessage()
                                .setTitle(R.string.ckey_dialog_fingerprint_usage_failed)
                                .setText(getString(R.string.ckey_error_fingerprint_usage_failed))
                                .setPositiveButton(getString(R.string.ckey_action_close), () ->
                                        ((ViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false))
                        );
                    } else {
                        ((ViewModelWithUser) viewModel).finishRegisteringNewFingerprint(true);
                    }
                }

                @Override
                public void onError(String message) {
                    viewModel.setMessage(new DialogMessage()
                            .setTitle(R.string.ckey_dialog_fingerprint_usage_failed)
                            .setText(message)
                            .setPositiveButton(getString(R.string.ckey_action_continue_without_fingerprint), () ->
                                    ((ViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false))
                    );
                }

                @Override
                public void onCancelled(int cancellationCode) {
                    Logger.warning("CredentialsFragment", "Cancelled providing fingerprint");
                    ((ViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false);
                }
            });
        } else {
            Logger.error("CredentialsFragment", "Failed to prepare for biometric authentication request");
            ((ViewModelWithUser) viewModel).finishRegisteringNewFingerprint(false);
        }
    }

    /**
     * Начинает отсчет времени задержки и формирует поясняющее сообщение,
     * а если задержка вышла - разблокирует ввод.
     */
    public void checkDenyInput() {
        // A negative period means the delay is over and input unlocks; zero or more refreshes the
        // delay message and starts the timer again.
        final int period = ((ViewModelWithUser) viewModel).getPeriod();
        // Если задержка вышла
        if (period < 0) {
            updateInputBlocked(false);
        } else {
            errorLabel.setText(formatDelayMessage(period));
            ((ViewModelWithUser) viewModel).startDelayTimer();
        }
    }

}

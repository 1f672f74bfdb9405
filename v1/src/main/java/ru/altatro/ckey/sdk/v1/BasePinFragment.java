/*
 * Base for PIN-entry screens. Subclasses attach a PassWatcher to the PIN input so every text edit
 * runs their change action. showError shows an error text and then either animates and clears the
 * PIN layout or just empties the input. The view fields and passWatcher are not set here, so
 * subclasses must assign them before showError or setTextToViewWithPassWatcher runs.
 */
package ru.altatro.ckey.sdk.v1;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

abstract class  BasePinFragment extends  BaseFragment {
    /**
     * Subclasses must assign this before it is removed from or added to an EditText; it wraps the
     * action run on every edit of the PIN input.
     */
    @NonNull
    protected PassWatcher passWatcher;
    protected int pinLength = 6;
    protected Toolbar toolbar;
    protected EditText pinInput;
    protected ViewCKeyKeyboard keyboard;
    protected ViewCkeyPINLayout pinLayout;
    protected AppCompatTextView actionLabel;
    protected TextView errorLabel;
    protected TextView titleLabel;

    /**
     * Has a single abstract method, textChanged, so a lambda can serve as a PassWatcher action;
     * run simply forwards to it.
     */
    protected interface TextChangeListener extends Runnable {
        void textChanged();

        @Override
        default void run() {
            textChanged();
        }
    }

    /**
     * Only onTextChanged triggers the action; the before and after callbacks do nothing.
     */
    protected static class PassWatcher implements TextWatcher{

        private final Runnable actionOnChange;

        public PassWatcher(@NonNull Runnable actionOnTextChange){
            this.actionOnChange = actionOnTextChange;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            actionOnChange.run();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    /**
     * The watcher is removed around setText so a programmatic change, such as clearing the PIN,
     * does not run the change action; it is added back so later typing still fires it.
     */
    protected void setTextToViewWithPassWatcher(EditText input, String data){
        input.removeTextChangedListener(passWatcher);
        input.setText(data);
        input.addTextChangedListener(passWatcher);
    }

    @CallSuper
    @SuppressWarnings("unused")
    protected void showError(@NonNull String errorText){
        showError(errorText,false);
    }

    @CallSuper
    protected void showError(@NonNull String errorText, boolean isBlocking){
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(errorText);
        Appearance.AnimationAppearanceView animationAppearanceView;
        // Takes the pinNotMatchError animation from the configured appearance; without an
        // appearance it falls back to R.anim.shake with exit animation 0, meaning none.
        if (CKey.getAppearance() != null){
            animationAppearanceView = CKey.getAppearance().animations.pinNotMatchError;
        } else {
            animationAppearanceView = new Appearance.AnimationAppearanceView(R.anim.shake,0);
        }
        // Unchecked cast: showError requires the fragment's viewModel to be a ViewModelWithUser,
        // otherwise a ClassCastException is thrown.
        final ViewModelWithUser userViewModel = (ViewModelWithUser) viewModel;
        // The PIN layout is animated when activation is required or isNumericPasswordOK is true;
        // in every other case only the text input is emptied, without running the watcher.
        if (
            userViewModel.credentialsType == ViewModelWithUser.CredentialsType.ACTIVATION_REQUIRED
            || userViewModel.isNumericPasswordOK()
        ) {
            animateView(pinLayout, animationAppearanceView, new PinAnimationCallback() {
                @Override
                public void onStart() {
                    // Keeps digits from being entered while the animation runs.
                    keyboard.setEnabled(false);
                }

                @Override
                public void onEnterAnimationEnd() {

                }

                @Override
                public void onAllAnimationsEnd() {
                    // When isBlocking is true the keyboard stays disabled after the PIN is
                    // cleared.
                    pinLayout.clear();
                    keyboard.setEnabled(!isBlocking);
                }
            });
        } else {
            setTextToViewWithPassWatcher(pinInput,"");
        }
    }

    /**
     * The exit animation is loaded only when animationExit is non-zero, otherwise null is passed.
     * PinAnimationListener receives the exit animation, the view and the callback, and the enter
     * animation is then started on the view.
     */
    protected void animateView(View viewForAnim, Appearance.AnimationAppearanceView appearance, PinAnimationCallback listener){
        final Animation enterAnimation = AnimationUtils.loadAnimation(requireContext(), appearance.animationEnter);
        final Animation exitAnimation;
        if (appearance.animationExit != 0) {
            exitAnimation = AnimationUtils.loadAnimation(requireContext(), appearance.animationExit);
        } else {
            exitAnimation = null;
        }
        enterAnimation.setAnimationListener(new PinAnimationListener(this, listener, exitAnimation, viewForAnim));
        viewForAnim.startAnimation(enterAnimation);
    }
}

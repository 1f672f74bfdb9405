/*
 * Inflates a numeric keyboard, from the layout mapper's custom layout when one is registered and
 * otherwise from the default layout. It wires ten digit keys, a fingerprint key and a delete key
 * to one optional listener, and styles them from the global Appearance when allowed. The
 * overridden setEnabled enables or disables every key together, and prepareForPinInput uses it to
 * reset the keyboard for typing a new PIN.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Numeric keyboard of the PIN screens, with a delete key and an optional fingerprint key.
 */
public class ViewCKeyKeyboard extends FrameLayout {

    /**
     * Receives the keys pressed.
     */
    public interface KeyboardListener {
        /**
         * Receives the position of the pressed key in DIGIT_IDS, so the value is always 0 to 9.
         */
        void onNumericButtonClicked(int number);

        void onFingerprintButtonClicked();

        void onDeleteButtonClicked();
    }

    /**
     * The index in this array is the digit that key reports: entry i sends i. setEnabled walks the
     * same ids, so every id here must exist in the inflated layout.
     */
    private static final int[] DIGIT_IDS = {
            R.id.ckey_keyboard_button_0, R.id.ckey_keyboard_button_1, R.id.ckey_keyboard_button_2,
            R.id.ckey_keyboard_button_3, R.id.ckey_keyboard_button_4, R.id.ckey_keyboard_button_5,
            R.id.ckey_keyboard_button_6, R.id.ckey_keyboard_button_7, R.id.ckey_keyboard_button_8,
            R.id.ckey_keyboard_button_9
    };

    private final View fingerprintButton;
    private final View deleteButton;
    /**
     * May be null; every click handler checks it, so presses made before setListener, or after it
     * is set to null, are dropped.
     */
    private KeyboardListener listener;

    public ViewCKeyKeyboard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutMapper mapper = CKey.getLayoutsMapper();
        // Whichever layout is used must contain every id looked up below, because the found views
        // are used directly.
        LayoutInflater.from(context).inflate(
                mapper != null ? mapper.getCustomViews().getKeyboardLayoutId() : R.layout.ckey_layout_keyboard, this, true);
        Appearance appearance = CKey.getAppearance();
        // Styling applies only when an Appearance exists and no mapper is in use. A mapper that
        // reports isUsed() as false still allows styling.
        boolean styled = appearance != null && (mapper == null || !mapper.isUsed());

        for (int digit = 0; digit < DIGIT_IDS.length; digit++) {
            // Copies the loop index into a final local so each lambda captures its own digit
            // rather than the changing counter.
            final int number = digit;
            View key = findViewById(DIGIT_IDS[digit]);
            key.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onNumericButtonClicked(number);
                }
            });
            // Only TextView keys are styled, so other view kinds in a custom layout keep their own
            // look.
            if (styled && key instanceof TextView) {
                appearance.applyButtonToTextView((TextView) key, appearance.buttons.keyboard);
            }
        }
        fingerprintButton = findViewById(R.id.ckey_keyboard_button_fingerprint);
        fingerprintButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFingerprintButtonClicked();
            }
        });
        deleteButton = findViewById(R.id.ckey_keyboard_button_delete);
        deleteButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDeleteButtonClicked();
            }
        });
        // The images are applied only when both keys are ImageViews; otherwise neither key is
        // changed.
        if (styled && fingerprintButton instanceof ImageView && deleteButton instanceof ImageView) {
            appearance.applyImage((ImageView) fingerprintButton, appearance.images.keyboardFingerprint);
            appearance.applyImage((ImageView) deleteButton, appearance.images.keyboardRemove);
        }
    }

    public void setListener(@Nullable KeyboardListener listener) {
        this.listener = listener;
    }

    public void showFingerprintButton() {
        fingerprintButton.setVisibility(View.VISIBLE);
    }

    public void hideFingerprintButton() {
        // INVISIBLE rather than GONE keeps the key's space, so the other keys do not shift.
        fingerprintButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Keyboard for entering a new PIN: digits and delete only.
     */
    public void prepareForPinInput() {
        hideFingerprintButton();
        setEnabled(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling a FrameLayout does not disable its children, so each key is set explicitly
        // here.
        super.setEnabled(enabled);
        for (int id : DIGIT_IDS) {
            findViewById(id).setEnabled(enabled);
        }
        fingerprintButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);
    }
}

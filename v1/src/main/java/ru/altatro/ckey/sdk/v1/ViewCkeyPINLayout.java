/*
 * Keeps the typed PIN in a StringBuilder and draws one dot per digit of the configured length,
 * full opacity for entered digits and faded for the rest. addDigit, removeLastDigit, setPin and
 * clear all change the buffer and then refresh the dots. Once the buffer reaches the length,
 * addDigit hands the whole PIN to the optional listener.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.function.Consumer;

/**
 * Row of dots showing how many digits of a PIN are entered; reports the PIN once all its digits are entered.
 */
public class ViewCkeyPINLayout extends FrameLayout {

    private final LinearLayout dots;
    private final StringBuilder pin = new StringBuilder();
    /**
     * Six digits until setPinLength is called.
     */
    private int length = 6;
    private Consumer<String> listener;

    public ViewCkeyPINLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutMapper mapper = CKey.getLayoutsMapper();
        LayoutInflater.from(context).inflate(
                mapper != null ? mapper.getCustomViews().getPinLayoutId() : R.layout.ckey_layout_pin, this, true);
        dots = findViewById(R.id.ckey_layout_pin_dots);
        buildDots();
    }

    /**
     * @param listener receives the PIN when its last digit is entered
     */
    public void setListener(@Nullable Consumer<String> listener) {
        this.listener = listener;
    }

    public void setPinLength(int length) {
        this.length = length;
        // Clears before rebuilding, so a PIN typed for a longer length cannot outlast the change.
        clear();
        buildDots();
    }

    public void addDigit(int digit) {
        // Digits beyond the length are ignored. The listener therefore fires once per full PIN
        // until a digit is removed or the PIN is cleared.
        if (pin.length() >= length) {
            return;
        }
        // append(int) adds the decimal text. Keys 0 to 9 add one character each, but a larger
        // number would add several.
        pin.append(digit);
        updateDots();
        if (pin.length() == length && listener != null) {
            listener.accept(pin.toString());
        }
    }

    public void removeLastDigit() {
        if (pin.length() > 0) {
            pin.setLength(pin.length() - 1);
            updateDots();
        }
    }

    @NonNull
    public String getPin() {
        return pin.toString();
    }

    public void setPin(@Nullable String value) {
        pin.setLength(0);
        if (value != null) {
            // Truncates to the current length without calling the listener: "12345678" with length
            // 6 becomes "123456".
            pin.append(value, 0, Math.min(value.length(), length));
        }
        updateDots();
    }

    public void clear() {
        pin.setLength(0);
        updateDots();
    }

    private void buildDots() {
        dots.removeAllViews();
        Appearance appearance = CKey.getAppearance();
        // Turns 16 dp into pixels. At density 2.0 each dot is 32 px wide, with a 16 px margin on
        // each side.
        int size = (int) (getResources().getDisplayMetrics().density * 16);
        for (int i = 0; i < length; i++) {
            AppCompatImageView dot = new AppCompatImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setImageResource(appearance != null ? appearance.images.passedInputImage.icon : R.drawable.ckey_icon_password_success);
            dots.addView(dot, params);
            if (appearance != null) {
                appearance.applyDots(dot);
            }
        }
        updateDots();
    }

    private void updateDots() {
        for (int i = 0; i < dots.getChildCount(); i++) {
            // With 2 of 6 digits entered, dots 0 and 1 are opaque and the other four are at 0.3.
            dots.getChildAt(i).setAlpha(i < pin.length() ? 1f : 0.3f);
        }
    }
}

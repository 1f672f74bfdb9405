package ru.altatro.ckey.sdk.v1;

import androidx.annotation.StringRes;

/**
 * Message shown in the SDK's message dialog: an optional title, a text and up to two buttons.
 * Posted through {@link StateViewModel#setMessage(DialogMessage)}.
 */
class DialogMessage {

    @StringRes
    private int titleId;
    private CharSequence description;
    private String primaryActionText;
    private Runnable primaryAction;
    private String secondaryActionText;
    private Runnable secondaryAction;

    /**
     * Setters return this so a message can be built in one chained expression.
     */
    DialogMessage setTitle(@StringRes int titleId) {
        this.titleId = titleId;
        return this;
    }

    DialogMessage setText(CharSequence text) {
        this.description = text;
        return this;
    }

    /**
     * Each button setter replaces both text and action; a button that is never set keeps null for
     * both.
     */
    DialogMessage setPositiveButton(String text, Runnable action) {
        this.primaryActionText = text;
        this.primaryAction = action;
        return this;
    }

    DialogMessage setNegativeButton(String text, Runnable action) {
        this.secondaryActionText = text;
        this.secondaryAction = action;
        return this;
    }

    /**
     * @return string resource of the title, 0 when the dialog has no title
     */
    @StringRes
    int getTitleId() {
        return titleId;
    }

    CharSequence getDescription() {
        return description;
    }

    Runnable getPrimaryAction() {
        return primaryAction;
    }

    String getPrimaryActionText() {
        return primaryActionText;
    }

    Runnable getSecondaryAction() {
        return secondaryAction;
    }

    String getSecondaryActionText() {
        return secondaryActionText;
    }
}

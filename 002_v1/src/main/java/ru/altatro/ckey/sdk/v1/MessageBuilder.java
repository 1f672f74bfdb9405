package ru.altatro.ckey.sdk.v1;

import androidx.annotation.StringRes;

/**
 * {@link DialogMessage} with a title, a text and one action.
 */
final class MessageBuilder extends DialogMessage {

    MessageBuilder title(@StringRes int titleId) {
        setTitle(titleId);
        return this;
    }

    MessageBuilder message(String text) {
        setText(text);
        return this;
    }

    MessageBuilder action(String text, Runnable action) {
        setPositiveButton(text, action);
        return this;
    }
}

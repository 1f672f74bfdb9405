/*
 * Narrows DialogMessage's fluent setters so they return this subtype for chaining, and adds
 * setMessage, which resolves a string resource through the SDK context.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.StringRes;

/**
 * {@link DialogMessage} reporting an error or asking to confirm a step.
 */
final class ErrorDialogBuilder extends DialogMessage {

    @Override
    ErrorDialogBuilder setTitle(@StringRes int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    ErrorDialogBuilder setText(CharSequence text) {
        super.setText(text);
        return this;
    }

    ErrorDialogBuilder setMessage(@StringRes int messageId) {
        // When CKey.instance is null, the text is set to null instead of failing.
        return setText(CKey.instance == null ? null : CKey.instance.getContext().getString(messageId));
    }
}

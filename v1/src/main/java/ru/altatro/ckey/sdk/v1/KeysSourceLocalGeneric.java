/*
 * Default local key source; createKeyPair derives its PIN from the user id through
 * KeyInfo.generatePin.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

public final class KeysSourceLocalGeneric implements KeysSource, KeysSourceGenericPinAccessible {
    @Override
    @NonNull
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.localGeneric;
    }
}

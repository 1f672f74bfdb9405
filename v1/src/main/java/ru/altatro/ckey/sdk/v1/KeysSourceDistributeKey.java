/*
 * Reports distributeKey; createKeyPair rejects it with error 4, since it supplies no PIN.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

public final class KeysSourceDistributeKey implements KeysSource {
    @Override
    public @NonNull KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.distributeKey;
    }
}

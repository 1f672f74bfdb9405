/*
 * A keys source that always reports the local identifier and returns the PIN fixed at
 * construction.
 */
package ru.altatro.ckey.sdk.v1;

// Store keys with a PIN
final class PinKeysSource implements KeysSource, KeysSourcePinAccessible {
    private final String pin;

    public PinKeysSource(String pin) {
        this.pin = pin;
    }

    @Override
    public KeysSourceIdentifier getIdentifier() {
        return KeysSourceIdentifier.local;
    }

    @Override
    public String getPin() {
        return pin;
    }
}

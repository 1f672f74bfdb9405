package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

/**
 * PIN provider; createKeyPair uses its PIN and fails with error 4 when it is empty.
 */
public interface KeysSourcePinAccessible {
	@NonNull String getPin();
}

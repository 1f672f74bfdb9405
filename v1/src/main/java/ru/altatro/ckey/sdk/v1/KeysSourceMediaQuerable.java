/*
 * Supplies a media filter string that createKeyPair passes on to native key creation.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

public interface KeysSourceMediaQuerable {
	@NonNull String getMediaFilter();
}

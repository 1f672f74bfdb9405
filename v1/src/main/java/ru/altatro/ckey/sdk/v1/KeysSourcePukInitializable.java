/*
 * Optional PUK holder; createKeyPair passes the result of getPuk, possibly null, to native key
 * creation.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface KeysSourcePukInitializable {
	void setPuk(@NonNull String puk);
	@Nullable String getPuk();
}

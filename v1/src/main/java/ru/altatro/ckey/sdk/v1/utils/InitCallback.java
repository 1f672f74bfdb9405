package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.CKey;

/**
 * Receives the result of SDK initialisation.
 */
public interface InitCallback {
    /**
     * Appearance changes made in onCustomizationReady apply to the screens shown afterwards.
     */
    void success(@NonNull CKey instance);

    void error(@NonNull Error error);

    /**
     * Called when the SDK's appearance has been loaded.
     */
    void onCustomizationReady();
}

package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.KeyInfo;

/**
 * Receives a key restored from a backup.
 */
public interface KeyInfoRestorationCallback extends ErrorHandler {
    /**
     * Failures of the restoration arrive as Error, not NetworkError.
     */
    void success(@NonNull KeyInfo keyInfo);
}

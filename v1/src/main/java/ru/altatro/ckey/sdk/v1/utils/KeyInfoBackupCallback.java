package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * Receives the backup of a key.
 */
public interface KeyInfoBackupCallback extends ErrorHandler {
    /**
     * Failures arrive as Error through the inherited error method.
     */
    void success(@NonNull String backup);
}

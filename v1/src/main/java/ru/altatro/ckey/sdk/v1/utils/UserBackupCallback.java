/*
 * Callback receiving a user backup as a string, with errors through ErrorHandler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

public interface UserBackupCallback extends ErrorHandler {
    void success(@NonNull String userBackup);
}

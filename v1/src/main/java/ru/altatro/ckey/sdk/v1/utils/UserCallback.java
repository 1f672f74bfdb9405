/*
 * Callback receiving the current user on success, with errors through ErrorsHandler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.User;

public interface UserCallback extends ErrorsHandler {
    void success(@NonNull User currentUser);
}

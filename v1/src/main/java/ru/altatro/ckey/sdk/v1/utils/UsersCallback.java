/*
 * Callback receiving a list of users on success, with errors through ErrorHandler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.util.List;

import ru.altatro.ckey.sdk.v1.User;

public interface UsersCallback extends ErrorHandler {
    void success(@NonNull List<User> listOfUsers);
}

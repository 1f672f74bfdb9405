/*
 * Delivers one key together with its user on success, or an SDK Error through the inherited
 * handler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.KeyInfo;
import ru.altatro.ckey.sdk.v1.User;

/**
 * Receives a user's key.
 */
public interface KeyInfoCallback extends ErrorHandler {
    void success(@NonNull User user, @NonNull KeyInfo keyInfo);
}

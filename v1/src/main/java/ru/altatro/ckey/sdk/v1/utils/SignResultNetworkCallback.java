/*
 * Callback delivering an array of sign results on success, with errors reported through
 * ErrorsHandler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.OperationsManager;

public interface SignResultNetworkCallback extends ErrorsHandler {
    void success(@NonNull OperationsManager.SignResults[] signResults);
}

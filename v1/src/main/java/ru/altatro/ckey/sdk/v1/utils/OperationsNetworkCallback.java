/*
 * Delivers an array of operations on success, or a NetworkError through the inherited handler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Operation;

/**
 * Receives operations from the server.
 */
public interface OperationsNetworkCallback extends NetworkErrorHandler {
    void success(@NonNull Operation[] operations);
}

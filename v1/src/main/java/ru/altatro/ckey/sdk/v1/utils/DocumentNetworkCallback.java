package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Operation;

/**
 * Receives a document description from the server.
 */
public interface DocumentNetworkCallback extends NetworkErrorHandler {
    /**
     * Failures arrive through error(NetworkError) instead of this method.
     */
    void success(@NonNull Operation.Document document);
}

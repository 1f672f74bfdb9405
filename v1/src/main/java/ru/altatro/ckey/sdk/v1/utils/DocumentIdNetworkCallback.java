package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * Receives the id the server gave to an uploaded document.
 */
public interface DocumentIdNetworkCallback extends NetworkErrorHandler {
    /**
     * Failures arrive through error(NetworkError) instead of this method.
     */
    void success(@NonNull String docId);
}

package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * Receives the API versions supported by the server.
 */
public interface APIVersionsCallback extends NetworkErrorHandler {
    /**
     * versions is declared non-null; an empty array is not ruled out by this signature.
     */
    void success(@NonNull String[] versions);
}

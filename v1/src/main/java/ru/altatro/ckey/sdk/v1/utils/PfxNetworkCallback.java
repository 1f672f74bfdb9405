package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

/**
 * Receives a PFX archive from the server.
 */
public interface PfxNetworkCallback extends NetworkErrorHandler {
    /**
     * Receives the archive bytes. Failures arrive as NetworkError.
     */
    void success(@NonNull byte[] pfx);
}

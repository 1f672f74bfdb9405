/*
 * Delivers the server's policy Params on success, or a NetworkError through the inherited handler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Params;

/**
 * Receives the server policy parameters.
 */
public interface PolicyNetworkCallback extends NetworkErrorHandler {
    void success(@NonNull Params params);
}

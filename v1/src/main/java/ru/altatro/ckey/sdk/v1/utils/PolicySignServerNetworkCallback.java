/*
 * Delivers the signing server's SignServerParams on success, or a NetworkError through the
 * inherited handler.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.SignServerParams;

/**
 * Receives the signing server parameters.
 */
public interface PolicySignServerNetworkCallback extends NetworkErrorHandler {
    void success(@NonNull SignServerParams params);
}

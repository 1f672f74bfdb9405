package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Device;

/**
 * Receives the user's devices from the server.
 */
public interface DevicesNetworkCallback extends NetworkErrorHandler {
    /**
     * Called once the server has answered with the account's devices.
     */
    void success(@NonNull Device[] devices);
}

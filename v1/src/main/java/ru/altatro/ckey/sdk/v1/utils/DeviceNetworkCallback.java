package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Device;

/**
 * Receives a device from the server.
 */
public interface DeviceNetworkCallback extends NetworkErrorHandler {
    /**
     * device is declared non-null when this is called.
     */
    void success(@NonNull Device device);
}

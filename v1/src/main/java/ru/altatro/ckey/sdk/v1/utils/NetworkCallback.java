package ru.altatro.ckey.sdk.v1.utils;

/**
 * Callback of a network request without result data.
 */
public interface NetworkCallback extends NetworkErrorHandler {
    /**
     * Takes no arguments: only success or a NetworkError is reported.
     */
    void success();
}

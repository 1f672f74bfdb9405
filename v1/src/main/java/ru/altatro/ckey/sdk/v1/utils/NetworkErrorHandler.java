package ru.altatro.ckey.sdk.v1.utils;

/**
 * Callback that receives network errors.
 */
public interface NetworkErrorHandler extends AnyCallback {
    /**
     * Messages come from the ckey_network_error_ string resources, or a plain default text.
     */
    void error(NetworkError e);
}

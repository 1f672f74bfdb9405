package ru.altatro.ckey.sdk.v1.utils;

/**
 * Callback that receives both SDK and network errors.
 */
public interface ErrorsHandler extends AnyCallback {
    /**
     * SDK failures and server failures arrive through separate overloads.
     */
    void error(Error e);

    void error(NetworkError e);
}

package ru.altatro.ckey.sdk.v1.utils;

/**
 * Callback that receives SDK errors.
 */
public interface ErrorHandler extends AnyCallback {
    /**
     * Receives an SDK failure as an Error carrying its code.
     */
    void error(Error e);
}

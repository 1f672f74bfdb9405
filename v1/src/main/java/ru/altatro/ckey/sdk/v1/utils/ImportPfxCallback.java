package ru.altatro.ckey.sdk.v1.utils;

/**
 * Completion of a PFX operation (import).
 */
public interface ImportPfxCallback extends ErrorsHandler {
    /**
     * A wrong password arrives as NetworkError, and a local refusal arrives as Error.
     */
    void success();
}

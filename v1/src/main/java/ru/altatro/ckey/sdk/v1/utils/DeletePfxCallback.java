package ru.altatro.ckey.sdk.v1.utils;

/**
 * Completion of a PFX operation (delete).
 */
public interface DeletePfxCallback extends ErrorsHandler {
    /**
     * Takes no argument: the call itself signals that the delete finished.
     */
    void success();
}

package ru.altatro.ckey.sdk.v1.utils;

/**
 * Completion of a PFX operation (export).
 */
public interface ExportPfxCallback extends ErrorsHandler {
    /**
     * Takes no data. Failures arrive as Error or NetworkError.
     */
    void success();
}

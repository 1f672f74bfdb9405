package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Receives the downloaded binary content of a document.
 */
public interface GetDocumentBinaryDataCallback extends NetworkErrorHandler, DocumentDataReceiver {
    /**
     * Progress comes through onSomeBytesDownloaded, which does nothing unless overridden.
     */
    void success(@NonNull File document);
}

package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Receives a downloaded PDF and its page count.
 */
public interface PDFNetworkCallback extends NetworkErrorHandler, DocumentDataReceiver {
    /**
     * pages is the page count of the file. Progress comes through onSomeBytesDownloaded.
     */
    void success(@NonNull File file, int pages);
}

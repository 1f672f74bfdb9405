package ru.altatro.ckey.sdk.v1.utils;

/**
 * Receives the progress of a document download.
 */
public interface DocumentDataReceiver extends AnyCallback {
    /**
     * @param downloaded bytes downloaded so far
     * @param total      total size in bytes
     */
    default void onSomeBytesDownloaded(int downloaded, int total) {
    }
}

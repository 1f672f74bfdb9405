/*
 * Tracks whether one asynchronous operation was cancelled or has finished, and lets a caller stop
 * it by closing the streams the operation has registered. The operation sets and clears its input
 * and output streams as it works and calls markFinished at the end. Another thread may call
 * cancel, which sets the flag and closes whichever streams are registered at that moment. The
 * fields are volatile so writes from one thread are seen by the other.
 */
package ru.altatro.ckey.sdk.v1;

import java.io.InputStream;
import java.io.OutputStream;

public final class AsyncTask {
    private volatile boolean cancelled;
    private volatile boolean finished;

    private volatile InputStream inputStream = null;
    private volatile OutputStream outputStream = null;

    AsyncTask() {
        finished = false;
        cancelled = false;
    }

    boolean isCancelled() { return cancelled; }

    void setInputStream(InputStream inputStream) {
        Logger.debug("AsyncTask", (inputStream == null ? "Clearing" : "Setting") + " input stream");
        this.inputStream = inputStream;
    }

    void setOutputStream(OutputStream outputStream) {
        Logger.debug("AsyncTask", (outputStream == null ? "Clearing" : "Setting") + " output stream");
        this.outputStream = outputStream;
    }

    void markFinished() {
        finished = true;
    }

    public void cancel() {
        // Cancelling after markFinished does nothing, so a completed task's streams are not closed
        // here.
        if (finished) {
            Logger.debug("AsyncTask", "Task has been already finished");
            return;
        }

        if (cancelled) {
            Logger.debug("AsyncTask", "Task has been already cancelled");
            return;
        }

        // Set before the streams are closed, so a reader that fails on a closed stream already
        // sees isCancelled as true.
        cancelled = true;

        if (inputStream != null) {
            try {
                Logger.debug("AsyncTask", "Trying to close input stream");
                inputStream.close();
            } catch (Exception ex) {
                Logger.error("AsyncTask", "Failed to close input stream", ex);
            }
        }

        if (outputStream != null) {
            try {
                Logger.debug("AsyncTask", "Trying to close output stream");
                outputStream.close();
            } catch (Exception ex) {
                Logger.error("AsyncTask", "Failed to close output stream", ex);
            }
        }
    }
}

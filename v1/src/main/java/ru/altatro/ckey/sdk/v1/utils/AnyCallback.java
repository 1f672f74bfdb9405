package ru.altatro.ckey.sdk.v1.utils;

import ru.altatro.ckey.sdk.v1.AsyncTask;

/**
 * Base of every SDK callback.
 */
public interface AnyCallback {
    /**
     * Called when the SDK has started a cancellable task for the request.
     *
     * @param task task that can be cancelled
     */
    default void onTaskCreated(AsyncTask task) {
    }
}

/*
 * Gathers per-document signing results for a batch. Each SignCallback shares the confirmed list,
 * the one-slot error array and the latch with its siblings, so whoever waits on the latch sees
 * every document's outcome once all callbacks have fired.
 */
package ru.altatro.ckey.sdk.v1;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;

/**
 * Collects the result of signing one document: adds it to the confirmed documents or keeps the first error,
 * then counts the latch down.
 */
class SignCallback implements OperationsManagerNonQual.DocumentTaskListener {
    /**
     * Shared across callbacks, so additions lock on the list itself.
     */
    final List<OperationsManager.ConfirmedDocument> confirmed;
    final Operation.Document doc;
    /**
     * Every result method counts it down once, on success or failure, so its initial count should
     * equal the number of documents.
     */
    final CountDownLatch latch;
    /**
     * One-element array used as a shared slot: the first error stays, and later ones do not
     * replace it.
     */
    final Error[] error;
    final AnyCallback callback;

    SignCallback(List<OperationsManager.ConfirmedDocument> confirmed, Operation.Document doc, CountDownLatch latch, Error[] error, AnyCallback callback) {
        this.confirmed = confirmed;
        this.doc = doc;
        this.latch = latch;
        this.error = error;
        this.callback = callback;
    }

    OperationsManager.ConfirmedDocument confirm(String docId) {
        // The third argument is left null, and the id under which the result was uploaded goes
        // last.
        return new OperationsManager.ConfirmedDocument(doc.id, doc.documentHash, null, docId);
    }

    @Override
    public void onTaskCreated(AsyncTask task) {
        CallbackInvoker.notifyTaskCreated(callback, task);
    }

    @Override
    public void success(String docId) {
        Logger.info("OperationsManagerNonQual", "Document " + doc.id + " processed, result uploaded as " + docId);
        synchronized (confirmed) {
            confirmed.add(confirm(docId));
        }
        latch.countDown();
    }

    @Override
    public void error(Error e) {
        Logger.error("OperationsManagerNonQual", "Document " + doc.id + " not processed: " + e);
        synchronized (error) {
            if (error[0] == null) error[0] = e;
        }
        latch.countDown();
    }

    @Override
    public void error(NetworkError e) {
        Logger.error("OperationsManagerNonQual", "Document " + doc.id + " not processed: " + e);
        latch.countDown();
    }
}

package ru.altatro.ckey.sdk.v1;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;

/**
 * Collects the result of decrypting one document; the uploaded id is the decrypted document's id.
 */
class DecryptCallback extends SignCallback {
    DecryptCallback(List<OperationsManager.ConfirmedDocument> decrypted, Operation.Document doc, CountDownLatch latch, Error[] error, ApproveRequestNetworkCallback callback) {
        super(decrypted, doc, latch, error, callback);
    }

    /**
     * The id passed in is reported for the decrypted document and is stored beside the source
     * document's own id and hash.
     */
    @Override
    OperationsManager.ConfirmedDocument confirm(String docId) {
        return new OperationsManager.ConfirmedDocument(doc.id, doc.documentHash, docId);
    }
}

/*
 * Covers OperationsManager: listing, describing and confirming operations, resumable document
 * downloads, and signing on the SDK screens or offline. Screen tests start a call that launches an
 * activity, get it with startedActivity and drive its views by id. They then await the result the
 * callback stored in an AtomicReference. After each action the test reads back the server's own
 * record, such as the operation state or the decisions, so it checks both what the SDK reports and
 * what the server stored. Each test registers its own user. The download test restores the timeout
 * and chunk settings it changes in a finally block.
 */
package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import ru.altatro.ckey.sdk.v1.OperationsManager.ApproveRequest;
import ru.altatro.ckey.sdk.v1.OperationsManager.SignResults;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;

public class OperationsTest extends SdkTest {
    @Test
    public void listsOperationsAllByTypeByIdAndByClientId() throws Exception {
        User user = registerUser(unique("list"), "Secret#2026");
        // createOperation returns the operation id; this one is a plain SignDocument that names no
        // certificate.
        String sign = createOperation(user, "SignDocument", null, Map.of(), "contract.txt", "Pay 100 to Bob");
        // The second operation is of another type and carries client id "mobile-bank", which the
        // last check filters on.
        String other = createOperation(user, "SecondaryAuthSignDocs", null, Map.of("clientId", "mobile-bank", "documentSelectionMode", "none"),
                "order.txt", "Order 7");

        // ids collects into a sorted set, so listing order plays no part; a null type and a null
        // id list every operation of the user.
        assertEquals(Set.of(sign, other), ids(operations(user, null, null)));
        assertEquals(Set.of(sign), ids(operations(user, OperationsManager.OperationType.SignDocument, null)));
        // Listing by id returns only that operation, and its first document is described by its
        // file name.
        Operation[] byId = operations(user, null, other);
        assertEquals(Set.of(other), ids(byId));
        assertEquals("order.txt", byId[0].getDocuments()[0].getDocumentInfo());
        // The document hash is the upper-case hex SHA-256 of the content's UTF-8 bytes, as the
        // sha256 helper computes it.
        assertEquals(sha256("Order 7"), byId[0].getDocuments()[0].getDocumentHash());
        // getOperationsList with a client id returns only the operation carrying that id, so the
        // SignDocument operation is left out.
        assertEquals(Set.of(other), ids(expect(Operation[].class, call(OperationsNetworkCallback.class,
                c -> OperationsManager.getOperationsList(user, "mobile-bank", c)))));
    }

    @Test
    public void operationsInfoSinceAnInstantAndById() throws Exception {
        User user = registerCryptoKeyUser(unique("info"), "Secret#2026");
        String earlier = createOperation(user, "SignDocument", null, Map.of(), "a.txt", "A");
        // since is the next whole second in milliseconds: at a clock of 1234567 ms it is 1235000,
        // and the sleep lasts 433 ms. Waiting until then puts the earlier operation before the
        // boundary and the later one at or after it.
        long since = (System.currentTimeMillis() / 1000 + 1) * 1000;
        Thread.sleep(since - System.currentTimeMillis());
        String later = createOperation(user, "SignDocument", null, Map.of(), "b.txt", "B");

        // Only the operation created after the boundary is returned.
        OperationInfo[] recent = info(user, since, null);
        assertEquals(1, recent.length);
        assertEquals(later, recent[0].getId());
        OperationInfo[] byId = info(user, 0, earlier);
        assertEquals(1, byId.length);
        assertEquals(earlier, byId[0].getId());
        // An operation not yet confirmed reports the Created state.
        assertEquals(OperationInfo.State.Created, byId[0].getState());
    }

    @Test
    public void confirmOperationWithApproveRequestApprovesAndDeclines() throws Exception {
        User user = registerCryptoKeyUser(unique("approve"), "Secret#2026");
        String id = createOperation(user, "SignDocument", null, Map.of(), "pay.txt", "Pay 5", "loan.txt", "Loan 9");
        Operation.Document[] docs = operations(user, null, id)[0].getDocuments();
        // The request is built without any screen: docs[0] is confirmed and docs[1] declined, in
        // the order createOperation received them.
        ApproveRequest.Builder builder = ApproveRequest.builder().operationId(id).confirmedDocuments(List.of(docs[0]));
        builder.declinedDocuments(List.of(docs[1]));
        ApproveRequest request = builder.build(user);

        // Confirming through a plain NetworkCallback reports Boolean.TRUE on success. The server
        // then holds the operation as Completed, with one decision per document.
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> OperationsManager.confirmOperation(user, request, c)));
        assertEquals("Completed", server.operationState(id));
        assertEquals(Map.of(docs[0].getId(), OperationInfo.Action.ActionStatus.Approved,
                docs[1].getId(), OperationInfo.Action.ActionStatus.Declined), decisions(user, id));
    }

    @Test
    public void uploadedDocumentIsStoredAndDescribed() {
        User user = registerUser(unique("upload"), "Secret#2026");
        // upload returns the new document's id, which description then resolves.
        String id = upload(user, "statement.txt", "Balance 1000");

        Operation.Document doc = description(user, id);
        assertEquals(id, doc.getId());
        assertEquals("statement.txt", doc.getDocumentInfo());
        // The size is 12, the byte length of "Balance 1000", whose ASCII characters each take one
        // UTF-8 byte.
        assertEquals("Balance 1000".length(), doc.getFileSize());
        assertEquals(sha256("Balance 1000"), doc.getDocumentHash());
    }

    @Test
    public void documentDownloadReportsProgressAndResumes() throws Exception {
        User user = registerUser(unique("download"), "Secret#2026");
        byte[] content = new byte[20000];
        // A fixed seed of 7 gives the same 20000 bytes on every run, so the content check is
        // repeatable.
        new java.util.Random(7).nextBytes(content);
        // The server object takes raw bytes here, unlike the string-based createOperation helper.
        String op = server.createOperation(user.getUserId(), "SignDocument", null, Map.of(), Map.of("scan.bin", content));
        String id = operations(user, null, op)[0].getDocuments()[0].getId();
        // A 1.5 second timeout and a download chunk of 8000 bytes make the first download stop
        // after 8000 of the 20000 bytes and fail.
        CKey.getInstance().setRequestsTimeoutInterval(1500);
        server.setDownloadChunk(8000);
        try {
            Download first = new Download();
            OperationsManager.getDocumentBinaryData(user, id, first);
            // The failure arrives as a NetworkError of type 102, and the last progress report was
            // 8000 bytes.
            assertEquals(102, expect(NetworkError.class, await(first.result)).getType());
            assertEquals(8000, first.downloaded);
            // With the chunk limit lifted by -1, a second download of the same id succeeds.
            server.setDownloadChunk(-1);
            Download resumed = new Download();
            OperationsManager.getDocumentBinaryData(user, id, resumed);
            File file = expect(File.class, await(resumed.result));
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            // The progress total is 12000, that is 20000 minus the 8000 already fetched. So the
            // second download fetched only the rest, yet the file matches all 20000 bytes.
            assertEquals(content.length - 8000, resumed.total);
        } finally {
            // Restored even when an assertion fails, so later tests see neither the chunk limit
            // nor the short timeout.
            server.setDownloadChunk(-1);
            CKey.getInstance().setRequestsTimeoutInterval(0);
        }
    }

    @Test
    public void unknownOperationIdIsReported() throws Exception {
        User user = registerUser(unique("unknown"), PIN);
        // An unknown id lists as an empty array rather than an error, while confirming it reports
        // a NetworkError of type 4.
        assertEquals(0, operations(user, null, "no-such-operation").length);
        assertEquals(4, expect(NetworkError.class, call(NetworkCallback.class, c -> OperationsManager.confirmOperation(user,
                ApproveRequest.builder().operationId("no-such-operation").build(user), c))).getType());

        String id = createOperation(user, "SignDocument", null, Map.of(), "pay.txt", "Pay 5");
        // This snapshot is taken before the operation is confirmed, and is handed to the SDK after
        // the server has already completed it.
        Operation stale = operations(user, null, id)[0];
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> OperationsManager.confirmOperation(user,
                ApproveRequest.builder().operationId(id).build(user), c)));
        AtomicReference<Object> approved = new AtomicReference<>();
        // Screen confirmation of the stale snapshot reports no error through the callback. It
        // reports an ApproveRequest whose online confirmation result has type 41.
        OperationsManager.confirmOperation(user, stale, OperationsManager.SignMode.Online, false, false, approved(approved));
        startedActivity();
        assertEquals(41, expect(ApproveRequest.class, await(approved)).getOnlineConfirmationResult().getType());
    }

    @Test
    public void confirmOperationOnTheOperationScreen() throws Exception {
        User user = registerUser(unique("screen"), PIN);
        String id = createOperation(user, "SignDocument", null, Map.of(), "pay.txt", "Pay 5", "loan.txt", "Loan 9");
        Operation op = operations(user, null, id)[0];
        AtomicReference<Object> approved = new AtomicReference<>();
        OperationsManager.confirmOperation(user, op, OperationsManager.SignMode.Online, true, false, approved(approved));
        Activity screen = startedActivity();

        // The question icon opens an info dialog showing the first document's name. The dialog is
        // found by its fragment tag and dismissed before the list is used.
        click(screen, R.id.ckey_icon_question);
        assertEquals("pay.txt", ((TextView) find(screen, R.id.ckey_label_operation_info_value)).getText().toString());
        ((DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fragment_operation_info_tag")).dismiss();

        RecyclerView documents = (RecyclerView) find(screen, R.id.ckey_recyclerView);
        // Clicking the second row's checkbox unchecks it, as the single confirmed document at the
        // end shows.
        documents.getChildAt(1).findViewById(R.id.ckey_checkbox_document).performClick();
        documents.getAdapter().notifyItemChanged(1); // its row is bound again, as when scrolled back into view
        // The first row's menu opens a popup window. Its view-raw-document item shows that
        // document's pages, with the document's name as the toolbar title.
        documents.getChildAt(0).findViewById(R.id.ckey_icon_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ckey_menu_item_view_raw_document).performClick();
        find(screen, R.id.ckey_recycler_view_pages);
        View preview = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("pay.txt", ((Toolbar) preview.findViewById(R.id.ckey_toolbar)).getTitle());
        // The back arrow returns from the preview to the operation fragment.
        tapBackArrow(preview);

        // The list is looked up again in OperationFragment's view after returning, rather than
        // reusing the earlier reference.
        documents = screen(screen, OperationFragment.class).findViewById(R.id.ckey_recyclerView);
        // The second row must still be unchecked after being rebound and after the round trip to
        // the preview.
        assertFalse(((CheckBox) documents.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ckey_checkbox_document)).isChecked());
        click(screen, R.id.ckey_button_confirm_operation);
        ApproveRequest request = expect(ApproveRequest.class, await(approved));
        // A null online confirmation result comes with success here: only pay.txt is confirmed and
        // the operation is Completed.
        assertNull(request.getOnlineConfirmationResult());
        assertEquals(op.getDocuments()[0].getId(), request.getConfirmedDocuments().get(0).getId());
        assertEquals(1, request.getConfirmedDocuments().size());
        assertEquals("Completed", server.operationState(id));
    }

    @Test
    public void theOperationScreenKeepsConfirmingOffForAProblemCertificateAndItsBackArrowCancels() throws Exception {
        User user = registerUser(unique("problem"), PIN);
        Certificate crt = serverCertificate(user, user.getName());
        // The certificate is revoked for key compromise as of the current time in epoch seconds,
        // before any operation names it.
        assertEquals(Boolean.TRUE, call(NetworkCallback.class, c -> CertificatesManager.revokeCertificate(user, crt.getCertificateId(),
                CertificatesManager.RevokeReason.CRL_REASON_KEY_COMPROMISE, System.currentTimeMillis() / 1000, c)));
        String id = createOperation(user, "SignDocument", crt.getCertificateId(), Map.of(), "pay.txt", "Pay 5", "loan.txt", "Loan 9");
        AtomicReference<Object> approved = new AtomicReference<>();
        OperationsManager.confirmOperation(user, operations(user, null, id)[0], OperationsManager.SignMode.Online, true, false, true,
                approved(approved));
        Activity screen = startedActivity();
        RecyclerView documents = (RecyclerView) find(screen, R.id.ckey_recyclerView);
        documents.getChildAt(1).findViewById(R.id.ckey_checkbox_document).performClick();
        // Even after the selection changes, the confirm button stays disabled for an operation
        // bound to the revoked certificate.
        assertFalse(find(screen, R.id.ckey_button_confirm_operation).isEnabled());

        tapBackArrow(screen(screen, OperationFragment.class));
        // Backing out still reports an ApproveRequest, with offline error type 16, and the server
        // leaves the operation Created.
        assertEquals(16, expect(ApproveRequest.class, await(approved)).getOfflineError().getType());
        assertEquals("Created", server.operationState(id));
    }

    @Test
    public void expiredSessionAsksThePasswordAgainOnTheOperationScreen() throws Exception {
        User sdkUser = registerUser(unique("expired"), PIN);
        String id = createOperation(sdkUser, "SignDocument", null, Map.of(), "pay.txt", "Pay 5");
        // The session expires after the operation exists and before the screen opens, so
        // confirming asks for the password again.
        expireSession();
        AtomicReference<Object> approved = new AtomicReference<>();
        OperationsManager.confirmOperation(sdkUser, operations(sdkUser, null, id)[0], OperationsManager.SignMode.Online, false, false,
                approved(approved));
        Activity screen = startedActivity();
        click(screen, R.id.ckey_button_confirm_operation);
        // The PIN was registered as the user's password and is typed on the on-screen digit keys.
        typePin(screen, PIN);
        assertNull(expect(ApproveRequest.class, await(approved)).getOnlineConfirmationResult());
        assertEquals("Completed", server.operationState(id));

        // The second half repeats this for a crypto-key user and declines the operation instead of
        // confirming it.
        User sskUser = registerCryptoKeyUser(unique("expired-ssk"), PIN);
        id = createOperation(sskUser, "SignDocument", null, Map.of(), "loan.txt", "Loan 9");
        expireSession();
        AtomicReference<Object> declinedResult = new AtomicReference<>();
        OperationsManager.confirmOperation(sskUser, operations(sskUser, null, id)[0], OperationsManager.SignMode.Online, false, false,
                approved(declinedResult));
        screen = startedActivity();
        click(screen, R.id.ckey_button_decline_operation);
        // Declining goes through a second, primary-action button before the PIN is asked for.
        click(screen, R.id.ckey_button_primary_action);
        typePin(screen, PIN);
        ApproveRequest declined = expect(ApproveRequest.class, await(declinedResult));
        assertNull(declined.getOnlineConfirmationResult());
        assertEquals(1, declined.getDeclinedDocuments().size());
        // Declining the only document leaves the operation Declined, not Completed.
        assertEquals("Declined", server.operationState(id));
    }

    @Test
    public void signDocumentsOnTheSigningScreenIsAcceptedByServer() throws Exception {
        User user = registerUser(unique("sign-screen"), PIN);
        String certId = serverCertificate(user, user.getName()).getCertificateId();
        String docId = upload(user, "bill.txt", "Bill 42");
        AtomicReference<Object> signed = new AtomicReference<>();
        // The signing screen opens for the uploaded document id, and its confirm button starts the
        // signing.
        OperationsManager.signDocuments(user, new ArrayList<>(List.of(docId)), new OperationsManager.SignParams("1", certId),
                callback(SignResultNetworkCallback.class, signed));
        click(startedActivity(), R.id.ckey_button_confirm_operation);
        SignResults[] results = expect(SignResults[].class, await(signed));
        assertEquals(docId, results[0].getOriginalRefId());
        assertEquals("Success", results[0].getStatus());
    }

    @Test
    public void signDocumentsOfflineGivesACodeTheServerVerifies() throws Exception {
        User user = registerUser(unique("offline"), PIN);
        String docId = upload(user, "bill.txt", "Bill 42");
        AtomicReference<Object> approved = new AtomicReference<>();
        OperationsManager.signDocumentsOffline(parent(), user, new ArrayList<>(List.of(docId)), new OperationsManager.SignParams("1", "cert-1"),
                approved(approved));
        click(startedActivity(), R.id.ckey_button_confirm_operation);
        ApproveRequest request = expect(ApproveRequest.class, await(approved));
        assertNull(request.getOfflineError());
        assertEquals(docId, request.getConfirmedDocuments().get(0).getId());
        // The server checks the request's JSON, built with true, against the user's CKeyID.
        assertTrue(server.verifyOfflineApproval(user.getCKeyID(), request.toRequestJSON(true)));
    }

    // ---- helpers ----

    private static final String PIN = "135790";

    /** The app goes to the background for longer than the session lasts and comes back. */
    private static void expireSession() {
        // The timeout is set first, so the later stay of 10 in the background exceeds it.
        CKey.getInstance().setHandlesBackgroundTimeout(1);
        background(10);
    }

    private static void typePin(Activity screen, String pin) {
        // Each character minus '0' gives its digit, used as an index into DIGITS: '1' gives 1 and
        // '0' gives 0. The PIN must therefore hold only the digits 0 to 9.
        for (char digit : pin.toCharArray()) click(screen, DIGITS[digit - '0']);
    }

    private static ApproveRequestNetworkCallback approved(AtomicReference<Object> result) {
        return callback(ApproveRequestNetworkCallback.class, result);
    }

    private static Set<String> ids(Operation[] operations) {
        // A TreeSet makes the result independent of listing order and drops duplicates; Set.equals
        // then compares it with Set.of values by content.
        Set<String> ids = new TreeSet<>();
        for (Operation op : operations) ids.add(op.getOperationId());
        return ids;
    }

    static String sha256(String text) {
        try {
            // Upper-cased to match the form of the hashes the documents report.
            return BytesUtils.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so the checked exception is only rethrown
            // as a test failure.
            throw new AssertionError(e);
        }
    }

    /** Puts the file or the error it gets, and the progress it is told. */
    static final class Download implements GetDocumentBinaryDataCallback {
        /**
         * Holds either the File or the NetworkError, and the test awaits it until one is set.
         */
        final AtomicReference<Object> result = new AtomicReference<>();
        /**
         * Volatile because progress may be reported on a thread other than the test's.
         */
        volatile int downloaded, total;

        public void success(File file) {
            result.set(file);
        }

        public void error(NetworkError e) {
            result.set(e);
        }

        public void onSomeBytesDownloaded(int downloaded, int total) {
            // Each report overwrites the previous one, so after a failure these fields hold the
            // last progress seen.
            this.downloaded = downloaded;
            this.total = total;
        }
    }
}

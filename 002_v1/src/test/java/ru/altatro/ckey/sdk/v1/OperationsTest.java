package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import ru.altatro.ckey.sdk.v1.OperationsManager.ApproveRequest;
import ru.altatro.ckey.sdk.v1.OperationsManager.SignResults;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;

public class OperationsTest extends SdkTest {
    @Test
    public void listsOperationsAllByTypeByIdAndByClientId() throws Exception {
        User user = registerUser(unique("list"), "Secret#2026");
        String sign = createOperation(user, "SignDocument", Map.of(), "contract.txt", "Pay 100 to Bob");
        String other = createOperation(user, "SecondaryAuthSignDocs", Map.of("clientId", "mobile-bank"), "order.txt", "Order 7");

        assertEquals(Set.of(sign, other), ids(operations(user, null, null)));
        assertEquals(Set.of(sign), ids(operations(user, OperationsManager.OperationType.SignDocument, null)));
        Operation[] byId = operations(user, null, other);
        assertEquals(Set.of(other), ids(byId));
        assertEquals("order.txt", byId[0].getDocuments()[0].getDocumentInfo());
        assertEquals(sha256("Order 7"), byId[0].getDocuments()[0].getDocumentHash());
        Ops byClient = new Ops();
        OperationsManager.getOperationsList(user, "mobile-bank", byClient);
        assertEquals(Set.of(other), ids(expect(Operation[].class, await(byClient.result))));
    }

    @Test
    public void operationsInfoSinceAnInstantAndById() throws Exception {
        User user = registerCryptoKeyUser(unique("info"), "Secret#2026");
        String earlier = createOperation(user, "SignDocument", Map.of(), "a.txt", "A");
        long since = (System.currentTimeMillis() / 1000 + 1) * 1000;
        Thread.sleep(since - System.currentTimeMillis());
        String later = createOperation(user, "SignDocument", Map.of(), "b.txt", "B");

        OperationInfo[] recent = info(user, since, null);
        assertEquals(1, recent.length);
        assertEquals(later, recent[0].getId());
        OperationInfo[] byId = info(user, 0, earlier);
        assertEquals(1, byId.length);
        assertEquals(earlier, byId[0].getId());
        assertEquals(OperationInfo.State.Created, byId[0].getState());
    }

    @Test
    public void confirmOperationWithApproveRequestApprovesAndDeclines() throws Exception {
        User user = registerCryptoKeyUser(unique("approve"), "Secret#2026");
        String id = createOperation(user, "SignDocument", Map.of(), "pay.txt", "Pay 5", "loan.txt", "Loan 9");
        Operation.Document[] docs = operations(user, null, id)[0].getDocuments();
        ApproveRequest.Builder builder = ApproveRequest.builder().operationId(id).confirmedDocuments(List.of(docs[0]));
        builder.declinedDocuments(List.of(docs[1]));
        ApproveRequest request = builder.build(user);

        Done done = new Done();
        OperationsManager.confirmOperation(user, request, done);
        assertEquals(Boolean.TRUE, await(done.result));
        assertEquals("Completed", server.operationState(id));
        Map<String, OperationInfo.Action.ActionStatus> statuses = new HashMap<>();
        for (OperationInfo.Action action : info(user, 0, id)[0].getActions()) {
            statuses.put(action.getOriginalDocumentId(), action.getStatus());
        }
        assertEquals(Map.of(docs[0].getId(), OperationInfo.Action.ActionStatus.Approved,
                docs[1].getId(), OperationInfo.Action.ActionStatus.Declined), statuses);
    }

    @Test
    public void signDocumentsWithApproveRequestIsAcceptedByServer() throws Exception {
        User user = registerUser(unique("sign"), "Secret#2026");
        String certId = serverCertificate(user);
        String docId = upload(user, "bill.txt", "Bill 42");
        Operation.Document doc = description(user, docId);
        ApproveRequest request = ApproveRequest.builder().confirmedDocuments(List.of(doc))
                .signParams(new OperationsManager.SignParams("1", certId)).build(user);

        Signed signed = new Signed();
        OperationsManager.signDocuments(user, request, signed);
        SignResults[] results = expect(SignResults[].class, await(signed.result));
        assertEquals(1, results.length);
        assertEquals(docId, results[0].getOriginalRefId());
        assertEquals("Success", results[0].getStatus());
    }

    @Test
    public void uploadedDocumentIsStoredAndDescribed() {
        User user = registerUser(unique("upload"), "Secret#2026");
        String id = upload(user, "statement.txt", "Balance 1000");

        Operation.Document doc = description(user, id);
        assertEquals(id, doc.getId());
        assertEquals("statement.txt", doc.getDocumentInfo());
        assertEquals("Balance 1000".length(), doc.getFileSize());
        assertEquals(sha256("Balance 1000"), doc.getDocumentHash());
    }

    @Test
    public void documentDownloadReportsProgressAndResumes() throws Exception {
        User user = registerUser(unique("download"), "Secret#2026");
        byte[] content = new byte[20000];
        new java.util.Random(7).nextBytes(content);
        String op = createOperation(user, "SignDocument", Map.of(), Map.of("scan.bin", content));
        String id = operations(user, null, op)[0].getDocuments()[0].getId();
        CKey.getInstance().setRequestsTimeoutInterval(1500);
        server.setDownloadChunk(8000);
        try {
            Download first = new Download();
            OperationsManager.getDocumentBinaryData(user, id, first);
            assertEquals(102, expect(NetworkError.class, await(first.result)).getType());
            assertEquals(8000, first.downloaded);
            server.setDownloadChunk(-1);
            Download resumed = new Download();
            OperationsManager.getDocumentBinaryData(user, id, resumed);
            File file = expect(File.class, await(resumed.result));
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            assertEquals(content.length - 8000, resumed.total);
        } finally {
            server.setDownloadChunk(-1);
            CKey.getInstance().setRequestsTimeoutInterval(0);
        }
    }

    @Test
    public void unknownOperationIdIsReported() throws Exception {
        User user = registerUser(unique("unknown"), PIN);
        assertEquals(0, operations(user, null, "no-such-operation").length);
        Done done = new Done();
        OperationsManager.confirmOperation(user, ApproveRequest.builder().operationId("no-such-operation").build(user), done);
        assertEquals(4, expect(NetworkError.class, await(done.result)).getType());

        String id = createOperation(user, "SignDocument", Map.of(), "pay.txt", "Pay 5");
        Operation stale = operations(user, null, id)[0];
        Done elsewhere = new Done();
        OperationsManager.confirmOperation(user, ApproveRequest.builder().operationId(id).build(user), elsewhere);
        assertEquals(Boolean.TRUE, await(elsewhere.result));
        Approved approved = new Approved();
        OperationsManager.confirmOperation(user, stale, OperationsManager.SignMode.Online, false, false, approved);
        startedActivity();
        assertEquals(41, expect(ApproveRequest.class, await(approved.result)).getOnlineConfirmationResult().getType());
    }

    @Test
    public void confirmOperationOnTheOperationScreen() throws Exception {
        User user = registerUser(unique("screen"), PIN);
        String id = createOperation(user, "SignDocument", Map.of(), "pay.txt", "Pay 5", "loan.txt", "Loan 9");
        Operation op = operations(user, null, id)[0];
        Approved approved = new Approved();
        OperationsManager.confirmOperation(user, op, OperationsManager.SignMode.Online, true, false, approved);
        Activity screen = startedActivity();

        click(screen, R.id.ckey_icon_question);
        assertEquals("pay.txt", ((TextView) find(screen, R.id.ckey_label_operation_info_value)).getText().toString());
        ((DialogFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("fragment_operation_info_tag")).dismiss();

        RecyclerView documents = (RecyclerView) find(screen, R.id.ckey_recyclerView);
        documents.getChildAt(0).findViewById(R.id.ckey_icon_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.ckey_menu_item_view_raw_document).performClick();
        find(screen, R.id.ckey_recycler_view_pages);
        View preview = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("pay.txt", ((Toolbar) preview.findViewById(R.id.ckey_toolbar)).getTitle());
        screen.onBackPressed();

        documents = (RecyclerView) find(screen, R.id.ckey_recyclerView);
        documents.getChildAt(1).findViewById(R.id.ckey_checkbox_document).performClick();
        click(screen, R.id.ckey_button_confirm_operation);
        ApproveRequest request = expect(ApproveRequest.class, await(approved.result));
        assertNull(request.getOnlineConfirmationResult());
        assertEquals(op.getDocuments()[0].getId(), request.getConfirmedDocuments().get(0).getId());
        assertEquals(1, request.getConfirmedDocuments().size());
        assertEquals("Completed", server.operationState(id));
    }

    @Test
    public void expiredSessionAsksThePasswordAgainOnTheOperationScreen() throws Exception {
        User sdkUser = registerUser(unique("expired"), PIN);
        String id = createOperation(sdkUser, "SignDocument", Map.of(), "pay.txt", "Pay 5");
        expireSession();
        Approved approved = new Approved();
        OperationsManager.confirmOperation(sdkUser, operations(sdkUser, null, id)[0], OperationsManager.SignMode.Online, false, false, approved);
        Activity screen = startedActivity();
        click(screen, R.id.ckey_button_confirm_operation);
        typePin(screen, PIN);
        assertNull(expect(ApproveRequest.class, await(approved.result)).getOnlineConfirmationResult());
        assertEquals("Completed", server.operationState(id));

        User sskUser = registerCryptoKeyUser(unique("expired-ssk"), PIN);
        id = createOperation(sskUser, "SignDocument", Map.of(), "loan.txt", "Loan 9");
        expireSession();
        approved = new Approved();
        OperationsManager.confirmOperation(sskUser, operations(sskUser, null, id)[0], OperationsManager.SignMode.Online, false, false, approved);
        screen = startedActivity();
        click(screen, R.id.ckey_button_decline_operation);
        click(screen, R.id.ckey_button_primary_action);
        typePin(screen, PIN);
        ApproveRequest declined = expect(ApproveRequest.class, await(approved.result));
        assertNull(declined.getOnlineConfirmationResult());
        assertEquals(1, declined.getDeclinedDocuments().size());
        assertEquals("Declined", server.operationState(id));
    }

    @Test
    public void signDocumentsOnTheSigningScreenIsAcceptedByServer() throws Exception {
        User user = registerUser(unique("sign-screen"), PIN);
        String certId = serverCertificate(user);
        String docId = upload(user, "bill.txt", "Bill 42");
        Signed signed = new Signed();
        OperationsManager.signDocuments(user, new ArrayList<>(List.of(docId)), new OperationsManager.SignParams("1", certId), signed);
        click(startedActivity(), R.id.ckey_button_confirm_operation);
        SignResults[] results = expect(SignResults[].class, await(signed.result));
        assertEquals(docId, results[0].getOriginalRefId());
        assertEquals("Success", results[0].getStatus());
    }

    @Test
    public void signDocumentsOfflineGivesACodeTheServerVerifies() throws Exception {
        User user = registerUser(unique("offline"), PIN);
        String docId = upload(user, "bill.txt", "Bill 42");
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Approved approved = new Approved();
        OperationsManager.signDocumentsOffline(host, user, new ArrayList<>(List.of(docId)), new OperationsManager.SignParams("1", "cert-1"), approved);
        click(startedActivity(), R.id.ckey_button_confirm_operation);
        ApproveRequest request = expect(ApproveRequest.class, await(approved.result));
        assertNull(request.getOfflineError());
        assertEquals(docId, request.getConfirmedDocuments().get(0).getId());
        assertTrue(server.verifyOfflineApproval(user.getCKeyID(), request.toRequestJSON(true)));
    }

    // ---- helpers ----

    private static final String PIN = "135790";

    /** The app goes to the background for longer than the session lasts and comes back. */
    private static void expireSession() throws InterruptedException {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        CKey.getInstance().setHandlesBackgroundTimeout(1);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        Thread.sleep(10);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    private static void typePin(Activity screen, String pin) {
        int[] keys = {R.id.ckey_keyboard_button_0, R.id.ckey_keyboard_button_1, R.id.ckey_keyboard_button_2, R.id.ckey_keyboard_button_3,
                R.id.ckey_keyboard_button_4, R.id.ckey_keyboard_button_5, R.id.ckey_keyboard_button_6, R.id.ckey_keyboard_button_7,
                R.id.ckey_keyboard_button_8, R.id.ckey_keyboard_button_9};
        for (char digit : pin.toCharArray()) click(screen, keys[digit - '0']);
    }

    private static String unique(String prefix) {
        return prefix + "-" + System.nanoTime();
    }

    private static String createOperation(User user, String type, Map<String, String> parameters, String... namesAndTexts) throws Exception {
        Map<String, byte[]> docs = new LinkedHashMap<>();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            docs.put(namesAndTexts[i], namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        return createOperation(user, type, parameters, docs);
    }

    private static String createOperation(User user, String type, Map<String, String> parameters, Map<String, byte[]> docs) throws Exception {
        return server.createOperation(user.getUserId(), type, null, parameters, docs);
    }

    private static Operation[] operations(User user, OperationsManager.OperationType type, String id) {
        Ops ops = new Ops();
        OperationsManager.getOperationsList(user, type, id, ops);
        return expect(Operation[].class, await(ops.result));
    }

    private static OperationInfo[] info(User user, long since, String id) {
        Infos infos = new Infos();
        OperationsManager.getOperationsInfo(user, since, id, infos);
        return expect(OperationInfo[].class, await(infos.result));
    }

    private static Set<String> ids(Operation[] operations) {
        Set<String> ids = new TreeSet<>();
        for (Operation op : operations) ids.add(op.getOperationId());
        return ids;
    }

    private static String upload(User user, String title, String text) {
        DocId id = new DocId();
        OperationsManager.uploadDocument(user, title, null, null, text.getBytes(StandardCharsets.UTF_8), id);
        return expect(String.class, await(id.result));
    }

    private static Operation.Document description(User user, String id) {
        Doc doc = new Doc();
        OperationsManager.getDocumentDescription(user, id, doc);
        return expect(Operation.Document.class, await(doc.result));
    }

    /** Issues a certificate whose key the server holds, as the user would order it. */
    private static String serverCertificate(User user) {
        Cert cert = new Cert();
        CertificatesManager.createCertificate(user, 1, "1", new HashMap<>(Map.of("CN", user.getName())), cert);
        return expect(Certificate.class, await(cert.result)).getCertificateId();
    }

    static String sha256(String text) {
        try {
            return BytesUtils.toHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the first result or error a callback gets. */
    abstract static class Put {
        final AtomicReference<Object> result = new AtomicReference<>();

        public void error(NetworkError e) {
            result.compareAndSet(null, e);
        }

        public void error(Error e) {
            result.compareAndSet(null, e);
        }

        void put(Object o) {
            result.compareAndSet(null, o);
        }
    }

    static final class Ops extends Put implements OperationsNetworkCallback {
        public void success(Operation[] operations) { put(operations); }
    }

    static final class Infos extends Put implements OperationsInfoCallback {
        public void success(OperationInfo[] operations) { put(operations); }
    }

    static final class Done extends Put implements NetworkCallback {
        public void success() { put(Boolean.TRUE); }
    }

    static final class Signed extends Put implements SignResultNetworkCallback {
        public void success(SignResults[] results) { put(results); }
    }

    static final class Approved extends Put implements ApproveRequestNetworkCallback {
        public void success(ApproveRequest request) { put(request); }

        public void error(ApproveRequest request) { put(request); }
    }

    static final class Doc extends Put implements DocumentNetworkCallback {
        public void success(Operation.Document document) { put(document); }
    }

    static final class DocId extends Put implements DocumentIdNetworkCallback {
        public void success(String id) { put(id); }
    }

    static final class Cert extends Put implements CertificateNetworkCallback {
        public void success(Certificate certificate) { put(certificate); }
    }

    static final class Download extends Put implements GetDocumentBinaryDataCallback {
        volatile int downloaded, total;

        public void success(File file) { put(file); }

        public void onSomeBytesDownloaded(int downloaded, int total) {
            this.downloaded = downloaded;
            this.total = total;
        }
    }
}

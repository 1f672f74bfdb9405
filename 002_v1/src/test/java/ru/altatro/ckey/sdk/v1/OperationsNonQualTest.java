package ru.altatro.ckey.sdk.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import ru.altatro.ckey.sdk.v1.OperationsManager.ApproveRequest;
import ru.altatro.ckey.sdk.v1.OperationsManager.SignParams;
import ru.altatro.ckey.sdk.v1.OperationsManager.SignResults;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.KeyInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.QRCodeCallback;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * OperationsManagerNonQual against the server stand-in: previews, signing with a local or a split key, offline
 * signing, confirmation and decryption.
 */
public class OperationsNonQualTest extends SdkTest {

    @Test
    public void previewAndRawPdfPages() throws Exception {
        User user = registerUser(unique(), "Passw0rd!");
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 100; i++) text.append("Line ").append(i).append('\n');
        Operation.Document doc = operation(user, "SignDocument", null, Map.of(), text.toString()).getDocuments()[0];

        Object[] preview = (Object[]) call(c -> OperationsManagerNonQual.getDocumentPreview(user, doc.getId(), c));
        assertEquals(3, preview[1]);
        assertEquals(3, pdfPageCount((File) preview[0]));
        Object[] raw = (Object[]) call(c -> OperationsManagerNonQual.getDocumentRawPDF(user, doc.getId(), 1, 2, c));
        assertEquals(3, raw[1]);
        String pages = pdfText((File) raw[0]);
        assertEquals(2, pdfPageCount((File) raw[0]));
        assertTrue(pages.contains("(Line 41)") && pages.contains("(Line 100)") && !pages.contains("(Line 40)"));
    }

    @Test
    public void signDocumentsWithLocalKey() throws Exception {
        User user = registerUser(unique(), "Passw0rd!");
        String certId = localCertificate(user);
        List<Operation.Document> docs = List.of(upload(user, "hash signed"), upload(user, "cms signed"));

        SignResults[] gost = (SignResults[]) call(c -> OperationsManagerNonQual.signDocuments(user, docs.subList(0, 1),
                new SignParams("1", certId), new KeysSourceLocalGeneric(), c));
        SignResults[] cms = (SignResults[]) call(c -> OperationsManagerNonQual.signDocuments(user, docs.subList(1, 2),
                new SignParams("3", certId), new KeysSourceLocalGeneric(), c));
        assertEquals(docs.get(0).getId(), gost[0].getOriginalRefId());
        assertEquals("Success", gost[0].getStatus());
        assertEquals(docs.get(1).getId(), cms[0].getOriginalRefId());
        assertEquals("Success", cms[0].getStatus());
    }

    @Test
    public void signDocumentsWithSplitKey() throws Exception {
        User user = cryptoKeyUser(unique(), "Passw0rd!");
        KeyInfo key = new KeyInfo(user.getUserId());
        Certificate req = (Certificate) call(c -> CertificatesManagerNonQual.createCertificate(user, 1, "1",
                new HashMap<>(Map.of("CN", user.getName())), true, c));
        Certificate crt = (Certificate) call(c -> CertificatesManagerNonQual.signCertificateRequest(user, req, key,
                new KeysSourceDistributeKey(), c));
        call(c -> CertificatesManagerNonQual.installCertificate(user, crt, c));
        Operation.Document doc = upload(user, "split key signed");

        SignResults[] results = (SignResults[]) call(c -> OperationsManagerNonQual.signDocuments(user, List.of(doc),
                new SignParams("1", crt.getCertificateId()), new KeysSourceDistributeKey(), c));
        assertEquals(doc.getId(), results[0].getOriginalRefId());
        assertEquals("Success", results[0].getStatus());
    }

    @Test
    public void signDocumentsOfflineThenSendTheRequest() {
        User user = registerUser(unique(), "Passw0rd!");
        Certificate crt = (Certificate) call(c -> CertificatesManagerNonQual.createCertificate(user, 1, "1",
                new HashMap<>(Map.of("CN", user.getName())), false, c));
        Operation.Document doc = upload(user, "signed offline");

        ApproveRequest offline = (ApproveRequest) approve(c -> OperationsManagerNonQual.signDocumentsOffline(user, List.of(doc),
                new SignParams("1", crt.getCertificateId()), c));
        assertNotNull(offline.getConfirmationCode());
        SignResults[] results = (SignResults[]) call(c -> OperationsManagerNonQual.signDocuments(user, offline, c));
        assertEquals(doc.getId(), results[0].getOriginalRefId());
        assertEquals("Success", results[0].getStatus());
    }

    @Test
    public void confirmOperationSigningSomeDocumentsAndDecliningOthers() throws Exception {
        User user = registerUser(unique(), "Passw0rd!");
        String certId = localCertificate(user);
        Operation op = operation(user, "SignDocument", certId, Map.of("signatureType", "GOST3410"), "approve me", "decline me");
        Operation.Document approved = op.getDocuments()[0], declined = op.getDocuments()[1];

        ApproveRequest request = (ApproveRequest) approve(c -> OperationsManagerNonQual.confirmOperation(user, op, List.of(approved),
                List.of(declined), OperationsManager.SignMode.Online, new KeysSourceLocalGeneric(), c));
        assertEquals(approved.getId(), request.getConfirmedDocuments().get(0).getId());
        assertEquals(declined.getId(), request.getDeclinedDocuments().get(0).getId());
        OperationInfo info = ((OperationInfo[]) call(c -> OperationsManager.getOperationsInfo(user, 0, op.getOperationId(), c)))[0];
        assertEquals(OperationInfo.State.Completed, info.getState());
        Map<String, OperationInfo.Action.ActionStatus> decisions = new HashMap<>();
        for (OperationInfo.Action a : info.getActions()) decisions.put(a.getOriginalDocumentId(), a.getStatus());
        assertEquals(Map.of(approved.getId(), OperationInfo.Action.ActionStatus.Approved,
                declined.getId(), OperationInfo.Action.ActionStatus.Declined), decisions);
    }

    @Test
    public void confirmOperationDecryptsCmsAndXmlDocuments() throws Exception {
        User user = registerUser(unique(), "Passw0rd!");
        String certId = localCertificate(user);
        for (String encryption : List.of("CMS", "XML")) {
            Operation op = operation(user, "DecryptDocument", certId, Map.of("encryptionType", encryption), "secret " + encryption);
            ApproveRequest request = (ApproveRequest) approve(c -> OperationsManagerNonQual.confirmOperation(user, op,
                    Arrays.asList(op.getDocuments()), null, OperationsManager.SignMode.Online, new KeysSourceLocalGeneric(), c));
            assertNotNull(request.getConfirmedDocuments().get(0).getDecryptedDocId());
            assertEquals("Completed", server.operationState(op.getOperationId()));
        }
    }

    @Test
    public void wrongPinOfLocalKeyIsReported() throws Exception {
        User user = registerUser(unique(), "Passw0rd!");
        String certId = localCertificate(user);
        Operation op = operation(user, "SignDocument", certId, Map.of("signatureType", "GOST3410"), "not signed");

        ApproveRequest request = (ApproveRequest) approve(c -> OperationsManagerNonQual.confirmOperation(user, op,
                Arrays.asList(op.getDocuments()), null, OperationsManager.SignMode.Online, new WrongPin(), c));
        assertEquals(5, request.getOfflineError().getType());
        assertEquals("Created", server.operationState(op.getOperationId()));
    }

    // ---- helpers ----

    /** Registers a CryptoKey user with a KInit QR code issued by the server. */
    private User cryptoKeyUser(String name, String password) throws Exception {
        if (CKey.getInstance() == null) init();
        String qr = server.createKInitQr(server.createUser(name, null), password, 1);
        QRCodeKinit kinit = (QRCodeKinit) call(c -> CKey.activate((QRCodeKinit) CKey.analyzeQR(qr), password, c));
        User created = (User) call(c -> UsersManagerNonQual.createUserWithInitQR(name, null, kinit, null, "Test phone", null, c));
        return (User) call(c -> UsersManagerNonQual.store(created, name, password, c));
    }

    /** A key source of an app that passes a wrong PIN. */
    static final class WrongPin implements KeysSource, KeysSourcePinAccessible {
        @NonNull
        public KeysSourceIdentifier getIdentifier() {
            return KeysSourceIdentifier.localGeneric;
        }

        @NonNull
        public String getPin() {
            return "00000000";
        }
    }

    private static String unique() {
        return "nq-" + UUID.randomUUID();
    }

    /** Seeds an operation on the server and lists it as the app does. */
    private static Operation operation(User user, String type, String certId, Map<String, String> params, String... contents) throws Exception {
        Map<String, byte[]> docs = new LinkedHashMap<>();
        for (int i = 0; i < contents.length; i++) docs.put("doc" + i + ".txt", contents[i].getBytes(StandardCharsets.UTF_8));
        String id = server.createOperation(user.getUserId(), type, certId, params, docs);
        Operation[] ops = (Operation[]) call(c -> OperationsManager.getOperationsList(user, null, id, c));
        return ops[0];
    }

    private static Operation.Document upload(User user, String content) {
        String id = (String) call(c -> OperationsManager.uploadDocument(user, content + ".txt", null, null,
                content.getBytes(StandardCharsets.UTF_8), c));
        return (Operation.Document) call(c -> OperationsManager.getDocumentDescription(user, id, c));
    }

    /** Creates a local key pair and installs the certificate the server issues for it; the certificate id. */
    private static String localCertificate(User user) {
        KeyInfo key = (KeyInfo) call(c -> KeysManagerNonQual.createKeyPair(user, c));
        Certificate req = (Certificate) call(c -> CertificatesManagerNonQual.createCertificate(user, 1, "1",
                new HashMap<>(Map.of("CN", user.getName())), true, c));
        Certificate crt = (Certificate) call(c -> CertificatesManagerNonQual.signCertificateRequest(user, req, key,
                new KeysSourceLocalGeneric(), c));
        call(c -> CertificatesManagerNonQual.installCertificate(user, crt, key, new KeysSourceLocalGeneric(), c));
        return crt.getCertificateId();
    }

    private static int pdfPageCount(File pdf) throws Exception {
        String s = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        return s.split("/Type /Page ").length - 1;
    }

    private static String pdfText(File pdf) throws Exception {
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }

    interface Call<C> {
        void run(C c);
    }

    /** Runs an SDK call and waits for its callback; fails on an error. */
    static Object call(Call<Callbacks> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new Callbacks(result));
        return check(await(result));
    }

    /** Runs an SDK call that reports an ApproveRequest; returns the request whether it succeeded or not. */
    static Object approve(Call<Approvals> call) {
        AtomicReference<Object> result = new AtomicReference<>();
        call.run(new Approvals(result));
        return check(await(result));
    }

    private static Object check(Object r) {
        if (r instanceof Error || r instanceof NetworkError) throw new AssertionError("SDK error: " + r);
        return r;
    }

    /** Every callback type used here: puts the result or the error it gets. */
    static class Callbacks implements KeyInfoCallback, CertificateNetworkCallback, SignCertificateRequestCallback, UserCallback,
            PDFNetworkCallback, SignResultNetworkCallback, OperationsNetworkCallback,
            DocumentIdNetworkCallback, DocumentNetworkCallback, QRCodeCallback, OperationsInfoCallback {
        final AtomicReference<Object> result;

        Callbacks(AtomicReference<Object> result) {
            this.result = result;
        }

        public void success(@NonNull User user, @NonNull KeyInfo keyInfo) { result.set(keyInfo); }
        public void success(@NonNull Certificate certificate) { result.set(certificate); }
        public void success(@NonNull User user, @NonNull Certificate certificate, @NonNull KeysSource source) { result.set(certificate); }
        public void error(@NonNull Error e, KeysSource source) { result.set(e); }
        public void error(@NonNull NetworkError e, KeysSource source) { result.set(e); }
        public void success(@NonNull User user) { result.set(user); }
        public void success(@NonNull File file, int pages) { result.set(new Object[] {file, pages}); }
        public void success(@NonNull SignResults[] signResults) { result.set(signResults); }
        public void success(@NonNull Operation[] operations) { result.set(operations); }
        public void success(@NonNull String docId) { result.set(docId); }
        public void success(@NonNull Operation.Document document) { result.set(document); }
        public void success(@NonNull QRCodeKinit kinit) { result.set(kinit); }
        public void success(OperationInfo[] infos) { result.set(infos); }
        public void error(Error e) { result.set(e); }
        public void error(NetworkError e) { result.set(e); }
    }

    /** The SDK tells the callback types apart: this one also takes an ApproveRequest. */
    static final class Approvals extends Callbacks implements ApproveRequestNetworkCallback {
        Approvals(AtomicReference<Object> result) {
            super(result);
        }

        public void success(@NonNull ApproveRequest approveRequest) { result.set(approveRequest); }
        public void error(@NonNull ApproveRequest approveRequest) { result.set(approveRequest); }
    }
}

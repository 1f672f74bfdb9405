/*
 * Exercises OperationsManagerNonQual: page previews, signing with a local key or a split key,
 * offline signing, and confirming or decrypting operations. Each test registers its own user under
 * a unique name, so tests share no operations. SDK calls report through callbacks; call turns one
 * into a value and expect takes that value as the wanted type, so each test reads as straight-line
 * code. Signing is checked through each result's original reference id and status. Confirmation is
 * checked through the returned ApproveRequest and the operation state the server then reports.
 */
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
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.altatro.ckey.sdk.v1.OperationsManager.ApproveRequest;
import ru.altatro.ckey.sdk.v1.OperationsManager.SignParams;
import ru.altatro.ckey.sdk.v1.OperationsManager.SignResults;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PDFNetworkCallback;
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
        User user = registerUser(unique("nq"), "Passw0rd!");
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 100; i++) text.append("Line ").append(i).append('\n');
        // The text is uploaded inside an operation and taken back as that operation's first
        // document, so it has an id the preview calls accept.
        Operation.Document doc = operation(user, "SignDocument", null, Map.of(), "lines.txt", text.toString()).getDocuments()[0];

        Object[] preview = expect(Object[].class, call(PDFNetworkCallback.class, c -> OperationsManagerNonQual.getDocumentPreview(user, doc.getId(), c)));
        assertEquals(3, preview[1]);
        assertEquals(3, pdfPageCount((File) preview[0]));
        Object[] raw = expect(Object[].class, call(PDFNetworkCallback.class, c -> OperationsManagerNonQual.getDocumentRawPDF(user, doc.getId(), 1, 2, c)));
        assertEquals(3, raw[1]);
        String pages = pdfText((File) raw[0]);
        assertEquals(2, pdfPageCount((File) raw[0]));
        assertTrue(pages.contains("(Line 41)") && pages.contains("(Line 100)") && !pages.contains("(Line 40)"));
    }

    @Test
    public void signDocumentsWithLocalKey() throws Exception {
        User user = registerUser(unique("nq"), "Passw0rd!");
        String certId = installedLocalCertificate(user).getCertificateId();
        List<Operation.Document> docs = List.of(uploaded(user, "hash signed"), uploaded(user, "cms signed"));

        // Each document is signed in its own call with a different SignParams type code, "1" and
        // "3", so a failure points to a single code.
        SignResults[] gost = sign(c -> OperationsManagerNonQual.signDocuments(user, docs.subList(0, 1),
                new SignParams("1", certId), new KeysSourceLocalGeneric(), c));
        SignResults[] cms = sign(c -> OperationsManagerNonQual.signDocuments(user, docs.subList(1, 2),
                new SignParams("3", certId), new KeysSourceLocalGeneric(), c));
        // getOriginalRefId ties each result back to the id of the document it was made for.
        assertEquals(docs.get(0).getId(), gost[0].getOriginalRefId());
        assertEquals("Success", gost[0].getStatus());
        assertEquals(docs.get(1).getId(), cms[0].getOriginalRefId());
        assertEquals("Success", cms[0].getStatus());
    }

    @Test
    public void signDocumentsWithSplitKey() throws Exception {
        // A crypto-key user is registered here because the split key source is used; the
        // certificate request is made for the user's own name.
        User user = registerCryptoKeyUser(unique("nq"), "Passw0rd!");
        Certificate req = clientRequest(user, user.getName());
        // The request is signed with KeysSourceDistributeKey and the certificate is installed
        // before any document is signed, so the signing call below can use it by id.
        Certificate crt = signed(call(SignCertificateRequestCallback.class, c -> CertificatesManagerNonQual.signCertificateRequest(user, req,
                new KeyInfo(user.getUserId()), new KeysSourceDistributeKey(), c)));
        expect(User.class, call(UserCallback.class, c -> CertificatesManagerNonQual.installCertificate(user, crt, c)));
        Operation.Document doc = uploaded(user, "split key signed");

        // Signing uses the same kind of key source that signed the certificate request.
        SignResults[] results = sign(c -> OperationsManagerNonQual.signDocuments(user, List.of(doc),
                new SignParams("1", crt.getCertificateId()), new KeysSourceDistributeKey(), c));
        assertEquals(doc.getId(), results[0].getOriginalRefId());
        assertEquals("Success", results[0].getStatus());
    }

    @Test
    public void signDocumentsOfflineGivesTheRequestThatSignDocumentsSends() {
        User user = registerUser(unique("nq"), "Passw0rd!");
        // The certificate is only created on the server and not installed; offline signing below
        // is given just its id.
        Certificate crt = expect(Certificate.class, call(CertificateNetworkCallback.class, c -> CertificatesManagerNonQual.createCertificate(user, 1, "1",
                Map.of("CN", user.getName()), false, c)));
        Operation.Document doc = uploaded(user, "signed offline");

        // signDocumentsOffline reports an ApproveRequest carrying a confirmation code rather than
        // sign results. Passing that request to OperationsManager.signDocuments yields results
        // just like an online signing.
        ApproveRequest offline = approve(c -> OperationsManagerNonQual.signDocumentsOffline(user, List.of(doc),
                new SignParams("1", crt.getCertificateId()), c));
        assertNotNull(offline.getConfirmationCode());
        SignResults[] results = sign(c -> OperationsManager.signDocuments(user, offline, c));
        assertEquals(doc.getId(), results[0].getOriginalRefId());
        assertEquals("Success", results[0].getStatus());
    }

    @Test
    public void confirmOperationSigningSomeDocumentsAndDecliningOthers() throws Exception {
        User user = registerUser(unique("nq"), "Passw0rd!");
        String certId = installedLocalCertificate(user).getCertificateId();
        // The operation names the certificate and a GOST3410 signature type. Its documents keep
        // the order given, so index 0 is a.txt and index 1 is b.txt.
        Operation op = operation(user, "SignDocument", certId, Map.of("signatureType", "GOST3410"), "a.txt", "approve me", "b.txt", "decline me");
        Operation.Document approved = op.getDocuments()[0], declined = op.getDocuments()[1];

        // One document goes in the confirmed list and the other in the declined list, both in a
        // single online call.
        ApproveRequest request = approve(c -> OperationsManagerNonQual.confirmOperation(user, op, List.of(approved),
                List.of(declined), OperationsManager.SignMode.Online, new KeysSourceLocalGeneric(), c));
        assertEquals(approved.getId(), request.getConfirmedDocuments().get(0).getId());
        assertEquals(declined.getId(), request.getDeclinedDocuments().get(0).getId());
        // The operation is Completed even though one of its documents was declined; info with 0
        // and an id looks it up by id alone.
        assertEquals(OperationInfo.State.Completed, info(user, 0, op.getOperationId())[0].getState());
        // decisions maps each document id to the action recorded for it, so the approval and the
        // decline are both checked.
        assertEquals(Map.of(approved.getId(), OperationInfo.Action.ActionStatus.Approved,
                declined.getId(), OperationInfo.Action.ActionStatus.Declined), decisions(user, op.getOperationId()));
    }

    @Test
    public void confirmOperationDecryptsCmsAndXmlDocuments() throws Exception {
        User user = registerUser(unique("nq"), "Passw0rd!");
        String certId = installedLocalCertificate(user).getCertificateId();
        // Both encryption types run in one test, each on a fresh operation of its own.
        for (String encryption : List.of("CMS", "XML")) {
            Operation op = operation(user, "DecryptDocument", certId, Map.of("encryptionType", encryption), "secret.txt", "secret " + encryption);
            // A null declined list is passed, with every document of the operation confirmed.
            ApproveRequest request = approve(c -> OperationsManagerNonQual.confirmOperation(user, op,
                    Arrays.asList(op.getDocuments()), null, OperationsManager.SignMode.Online, new KeysSourceLocalGeneric(), c));
            // The confirmed document comes back with the id of its decrypted copy, and the server
            // marks the operation Completed.
            assertNotNull(request.getConfirmedDocuments().get(0).getDecryptedDocId());
            assertEquals("Completed", server.operationState(op.getOperationId()));
        }
    }

    @Test
    public void wrongPinOfLocalKeyIsReported() throws Exception {
        User user = registerUser(unique("nq"), "Passw0rd!");
        String certId = installedLocalCertificate(user).getCertificateId();
        Operation op = operation(user, "SignDocument", certId, Map.of("signatureType", "GOST3410"), "doc.txt", "not signed");

        // The wrong PIN does not take the callback's error path: confirmOperation still reports an
        // ApproveRequest, and its offline error has type 5 here.
        ApproveRequest request = approve(c -> OperationsManagerNonQual.confirmOperation(user, op,
                Arrays.asList(op.getDocuments()), null, OperationsManager.SignMode.Online, new WrongPin(), c));
        assertEquals(5, request.getOfflineError().getType());
        // Nothing was approved, so the operation stays Created.
        assertEquals("Created", server.operationState(op.getOperationId()));
    }

    // ---- helpers ----

    /** A key source of an app that passes a wrong PIN. */
    static final class WrongPin implements KeysSource, KeysSourcePinAccessible {
        /**
         * Reporting the local generic identifier makes this source act as the same key source as
         * KeysSourceLocalGeneric, differing only in its PIN.
         */
        @NonNull
        public KeysSourceIdentifier getIdentifier() {
            return KeysSourceIdentifier.localGeneric;
        }

        @NonNull
        public String getPin() {
            // A fixed eight-digit PIN that the test expects the local key to reject.
            return "00000000";
        }
    }

    /** Seeds an operation on the server and lists it as the app does. */
    private static Operation operation(User user, String type, String certId, Map<String, String> params, String... namesAndTexts)
            throws Exception {
        // createOperation yields the new operation's id, and listing by that id gives an array
        // whose single entry is taken; an empty list would throw ArrayIndexOutOfBoundsException.
        return operations(user, null, createOperation(user, type, certId, params, namesAndTexts))[0];
    }

    private static Operation.Document uploaded(User user, String content) {
        // The file is named after its content plus .txt. Its stored description is then fetched,
        // so the test holds a Document with a server id.
        return description(user, upload(user, content + ".txt", content));
    }

    private static SignResults[] sign(Consumer<SignResultNetworkCallback> call) {
        return expect(SignResults[].class, call(SignResultNetworkCallback.class, call));
    }

    /** The ApproveRequest a call reports, whether it succeeded or not. */
    private static ApproveRequest approve(Consumer<ApproveRequestNetworkCallback> call) {
        return expect(ApproveRequest.class, call(ApproveRequestNetworkCallback.class, call));
    }

    private static int pdfPageCount(File pdf) throws Exception {
        // Splitting on "/Type /Page " with its trailing space counts page objects but not the
        // "/Type /Pages" tree node. Markers inside the text give one more piece than markers,
        // hence the minus one: three pages split into four pieces.
        return pdfText(pdf).split("/Type /Page ").length - 1;
    }

    private static String pdfText(File pdf) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so binary PDF streams read without
        // decoding errors and text markers can be searched.
        return new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    }
}

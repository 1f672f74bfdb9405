// Stand-in for the signing server's operations, documents and history endpoints: lists operations, serves document
// content (resumable), previews and PDF pages, takes uploads, and checks approvals (HMAC) and the signatures, decryptions and
// agreed keys the device returns before it completes an operation.
package ru.altatro.ckey.stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.altatro.ckey.stubs.server.HttpsEndpoint.Request;
import ru.altatro.ckey.stubs.server.HttpsEndpoint.Response;
import ru.altatro.ckey.stubs.server.Model.Account;
import ru.altatro.ckey.stubs.server.Model.Cert;
import ru.altatro.ckey.stubs.server.Model.Device;
import ru.altatro.ckey.stubs.server.Model.Doc;
import ru.altatro.ckey.stubs.server.Model.Op;
import ru.altatro.ckey.stubs.wrapper.ServerProtocol;

final class Operations {
    private static final int LINES_PER_PAGE = 40;
    private final SigningServer server;

    Operations(SigningServer server) {
        this.server = server;
    }

    /** Creates an operation with new documents (encrypted or prepared as its type needs). */
    Op create(Account a, String type, String certificateId, Map<String, String> parameters, Map<String, byte[]> contents) throws JSONException {
        Cert cert = certificateId == null ? null : certificate(a, certificateId);
        if (certificateId != null && cert == null) {
            throw new IllegalArgumentException("No certificate " + certificateId);
        }
        List<Doc> docs = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : contents.entrySet()) {
            Doc doc = new Doc(SigningServer.newId(), a, e.getKey(), e.getValue());
            if (type.equals("DecryptDocument")) {
                doc.plain = e.getValue();
                byte[] crt = SigningServer.b64d(cert.content);
                if ("XML".equalsIgnoreCase(parameters.get("encryptionType"))) {
                    byte[][] xml = ServerProtocol.encryptXml(crt, doc.plain);
                    doc.content = xml[0];
                    doc.xmlEncryptedKey = SigningServer.hex(xml[1]);
                    Doc pre = new Doc(SigningServer.newId(), a, e.getKey(), xml[0]);
                    server.documents.put(pre.id, pre);
                    doc.preDataId = pre.id;
                } else {
                    doc.content = ServerProtocol.encryptCms(crt, doc.plain);
                }
            } else if (type.equals("PrivateKeyAccess")) {
                doc.agreeKey = ServerProtocol.newVkoKeyPair();
                doc.ukm = SigningServer.hex(SigningServer.random(8));
            }
            server.documents.put(doc.id, doc);
            docs.add(doc);
        }
        return create(a, type, cert, parameters, docs);
    }

    private Op create(Account a, String type, Cert cert, Map<String, String> parameters, List<Doc> docs) {
        Op op = new Op(SigningServer.newId(), a, type, parameters, cert, docs);
        for (Doc doc : docs) {
            doc.preSigned = op.clientSide() && !op.fullDocRequired();
            Device owner = cert == null || cert.dskKid == null ? null : server.devices.get(cert.dskKid);
            if (owner != null && type.equals("SignDocument")) {
                doc.dskServerR = SigningServer.hex(owner.protocol.dskSignPrepare(cert.rid, doc.id, SigningServer.sha256(doc.content)));
            }
        }
        server.operations.put(op.id, op);
        return op;
    }

    Response handle(Device d, String route, String id, Request r) throws Exception {
        Doc doc = id == null ? null : server.documents.get(id);
        if (route.startsWith("GET data/{}") && (doc == null || doc.account != d.account)) {
            return SigningServer.error(404, "document_not_found", id);
        }
        switch (route) {
            case "GET operations":
            case "GET operations/info":
                return list(d, r.query, route.endsWith("info"));
            case "POST operations/confirm":
            case "POST operations/confirm/ex":
                return confirm(d, new JSONObject(r.text()), route.endsWith("ex"));
            case "POST operations/sign":
            case "POST operations/sign/ex":
                return sign(d, new JSONObject(r.text()), route.endsWith("ex"));
            case "POST operations/commitment":
                JSONObject body = new JSONObject(r.text());
                Op op = server.operations.get(body.optString("opId"));
                Device owner = op == null || op.account != d.account || op.certificate == null ? null : server.devices.get(op.certificate.dskKid);
                if (owner == null) {
                    return SigningServer.error(400, "not_distributed_key_operation", body.optString("opId"));
                }
                for (Map.Entry<String, String> e : Model.map(body.optJSONObject("commitment")).entrySet()) {
                    owner.protocol.dskCommit(e.getKey(), SigningServer.unhex(e.getValue()));
                }
                return SigningServer.json(new JSONObject());
            case "GET history":
                return history(d.account, r.query);
            case "POST data":
                JSONObject info = new JSONObject(new String(SigningServer.b64d(r.headers.getOrDefault("MDAG-UPLOAD", "")), StandardCharsets.UTF_8));
                Doc upload = new Doc(SigningServer.newId(), d.account, info.optString("DocumentInfo", "document"), r.body);
                server.documents.put(upload.id, upload);
                return SigningServer.json(new JSONObject().put("docId", upload.id));
            case "GET data/{}":
                return SigningServer.json(doc.toJson(0));
            case "GET data/{}/preview":
                return pages(doc, 0, Integer.MAX_VALUE);
            case "GET data/{}/raw":
                return pages(doc, Integer.parseInt(r.query.getOrDefault("start", "0")), Integer.parseInt(r.query.getOrDefault("count", "1")));
            case "GET data/{}/content":
                int offset = (int) Math.min(doc.content.length, Long.parseLong(r.query.getOrDefault("offset", "0")));
                Response content = binary(Arrays.copyOfRange(doc.content, offset, doc.content.length));
                content.abortAfter = server.downloadChunk;
                return content;
            default:
                return null;
        }
    }

    private Response list(Device d, Map<String, String> q, boolean info) throws JSONException {
        JSONArray list = new JSONArray();
        long since = Long.parseLong(q.getOrDefault("interval", "0"));
        for (Op op : server.operations.values()) {
            if (op.account == d.account && (q.get("opid") == null || op.id.equals(q.get("opid"))) && (info || op.state.equals("Created"))
                    && (q.get("type") == null || op.type.equalsIgnoreCase(q.get("type"))) && op.createdAt >= since
                    && (q.get("clientid") == null || op.clientId().equals(q.get("clientid")))) {
                list.put(info ? op.toInfoJson() : op.toJson());
            }
        }
        return SigningServer.json(new JSONObject().put("operations", list));
    }

    /** OPERATIONS_CONFIRM(_EX): the approval of a listed operation, checked document by document. */
    private Response confirm(Device d, JSONObject body, boolean withResults) throws JSONException {
        Object approvedJson = body.opt("approvedOperation");
        String approvedText = approvedJson == null ? "{}" : approvedJson.toString();
        if (!hmacValid(d, approvedText, body.optString("hmac"))) {
            return SigningServer.error(400, "invalid_hmac", "Approval HMAC is wrong");
        }
        JSONObject approved = new JSONObject(approvedText);
        Op op = server.operations.get(approved.optString("id"));
        if (op == null || op.account != d.account) {
            return SigningServer.error(404, "operation_not_found", approved.optString("id"));
        }
        if (!op.state.equals("Created")) {
            return SigningServer.error(400, "operation_completed", "Operation is " + op.state);
        }
        Map<String, String> parameters = Model.map(approved.optJSONObject("parameters"));
        JSONArray confirmed = approved.optJSONArray("confirmedDocuments"), declined = approved.optJSONArray("declinedDocuments");
        JSONArray results = new JSONArray();
        List<String> processed = new ArrayList<>();
        String failure = null;
        op.confirmedAt = System.currentTimeMillis();
        for (int i = 0; confirmed != null && i < confirmed.length(); i++) {
            JSONObject c = confirmed.getJSONObject(i);
            Doc doc = document(op, c);
            String resultId = doc == null ? null : process(op, doc, c, parameters);
            failure = resultId == null ? "invalid_result" : failure;
            results.put(result(resultId, c.optString("id"), resultId == null ? "invalid_result" : null));
            op.actions.put(action(resultId, c.optString("id"), resultId == null ? "Error" : "Approved"));
            processed.add(c.optString("id"));
        }
        for (int i = 0; declined != null && i < declined.length(); i++) {
            op.actions.put(action(null, declined.getJSONObject(i).optString("id"), "Declined"));
        }
        op.completedAt = System.currentTimeMillis();
        op.state = failure != null ? "Error" : processed.isEmpty() && declined != null && declined.length() > 0 ? "Declined" : "Completed";
        server.record(op.account, 3, "Operation " + op.id + " " + op.state, op.id, op.certificate == null ? null : op.certificate.cid, processed);
        if (failure != null) {
            return SigningServer.error(400, failure, "A document result did not verify");
        }
        return SigningServer.json(withResults ? new JSONObject().put("results", results) : new JSONObject());
    }

    /** OPERATIONS_SIGN (server key: results) and OPERATIONS_SIGN_EX (client key: a new operation to sign locally). */
    private Response sign(Device d, JSONObject body, boolean clientKey) throws JSONException {
        JSONObject approved = body.optJSONObject("approvedOperation");
        if (approved == null || !hmacValid(d, approved.toString(), body.optString("hmac"))) {
            return SigningServer.error(400, "invalid_hmac", "Approval HMAC is wrong");
        }
        Map<String, String> parameters = Model.map(approved.optJSONObject("parameters"));
        Cert cert = certificate(d.account, parameters.get("certId"));
        if (cert == null || !"active".equals(cert.state) || cert.isClient != clientKey) {
            return SigningServer.error(400, "certificate_not_usable", parameters.get("certId"));
        }
        JSONArray confirmed = approved.optJSONArray("confirmedDocuments");
        List<Doc> docs = new ArrayList<>();
        JSONArray results = new JSONArray();
        for (int i = 0; confirmed != null && i < confirmed.length(); i++) {
            Doc doc = server.documents.get(confirmed.getJSONObject(i).optString("id"));
            if (doc == null || doc.account != d.account) {
                return SigningServer.error(400, "document_not_found", confirmed.getJSONObject(i).optString("id"));
            }
            docs.add(doc);
            if (!clientKey) {
                String resultId = serverSign(cert, doc);
                results.put(result(resultId, doc.id, resultId == null ? "signing_failed" : null));
            }
        }
        if (!clientKey) {
            server.record(d.account, 4, "Documents signed on the server", null, cert.cid, null);
            return SigningServer.json(new JSONObject().put("results", results));
        }
        String template = null;
        JSONArray templates = server.signServerParams.optJSONArray("processingTemplates");
        for (int i = 0; templates != null && i < templates.length(); i++) {
            JSONObject t = templates.getJSONObject(i);
            template = String.valueOf(t.optInt("id")).equals(parameters.get("signTemplateId")) ? t.optString("description", "GOST3410") : template;
        }
        if (template == null) {
            return SigningServer.error(400, "unknown_template", parameters.get("signTemplateId"));
        }
        Map<String, String> opParameters = new HashMap<>();
        opParameters.put("signatureType", template.split(" ")[0]);
        opParameters.put("isDetached", String.valueOf(template.contains("detached")));
        return SigningServer.json(create(d.account, "SignDocument", cert, opParameters, docs).toJson());
    }

    /** Checks what the device returned for one document; the id of the result document, or null if it is wrong. */
    private String process(Op op, Doc doc, JSONObject c, Map<String, String> parameters) {
        Cert cert = op.certificate;
        if (!op.clientSide()) {
            return cert != null && cert.serverKey != null && op.type.equals("SignDocument") ? serverSign(cert, doc) : doc.id;
        }
        byte[] crt = SigningServer.b64d(cert.content);
        switch (op.type) {
            case "DecryptDocument":
                Doc decrypted = server.documents.get(c.optString("decryptedDocId"));
                return decrypted != null && Arrays.equals(decrypted.content, doc.plain) ? decrypted.id : null;
            case "PrivateKeyAccess":
                byte[] agreed = SigningServer.unhex(parameters.get("AgreeKeyAgreeKey"));
                return Arrays.equals(agreed, ServerProtocol.vko(doc.agreeKey.getPrivate(), crt, SigningServer.unhex(doc.ukm), 1)) ? doc.id : null;
            default:
                break;
        }
        if (op.fullDocRequired()) {
            Doc signed = server.documents.get(c.optString("signedDocId"));
            boolean detached = Boolean.parseBoolean(op.parameters.get("isDetached"));
            return signed != null && ("GOST3410".equals(op.parameters.get("signatureType"))
                    ? ServerProtocol.verifySignature(crt, doc.content, false, signed.content)
                    : ServerProtocol.verifyCms(signed.content, detached ? doc.content : null)) ? signed.id : null;
        }
        byte[] hash = SigningServer.sha256(doc.content);
        byte[] signature = SigningServer.unhex(c.optString("signedHash", null));
        Device owner = cert.dskKid == null ? null : server.devices.get(cert.dskKid);
        if (owner != null) {
            signature = owner.protocol.dskSignFinish(doc.id, signature, SigningServer.unhex(c.optString("dskClientPublicKey", null)));
            return signature != null && ServerProtocol.dskVerify(crt, hash, signature) ? store(doc, signature) : null;
        }
        return signature != null && ServerProtocol.verifySignature(crt, hash, true, signature) ? store(doc, signature) : null;
    }

    boolean hmacValid(Device d, String approved, String hmac) {
        byte[] mac = SigningServer.b64d(hmac);
        return d.protocol.verifyMac(ServerProtocol.KEY_CONF, SigningServer.utf8(d.kid + approved), mac)
                || d.fingerprint != null && d.protocol.verifyMac(ServerProtocol.KEY_CONF,
                SigningServer.utf8(d.kid + new String(d.fingerprint, StandardCharsets.UTF_8) + approved), mac);
    }

    private Doc document(Op op, JSONObject confirmed) {
        for (Doc doc : op.documents) {
            if (doc.id.equals(confirmed.optString("id")) && (!confirmed.has("documentHash") || doc.hash().equals(confirmed.optString("documentHash")))) {
                return doc;
            }
        }
        return null;
    }

    /** Signs a document with a server-held key; the id of the signature document. */
    private String serverSign(Cert cert, Doc doc) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSAinP1363Format");
            s.initSign(cert.serverKey.getPrivate());
            s.update(doc.content);
            byte[] signature = s.sign();
            return ServerProtocol.verifySignature(SigningServer.b64d(cert.content), doc.content, false, signature) ? store(doc, signature) : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** A key pair for a server-held key. */
    static KeyPair serverKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    private String store(Doc of, byte[] result) {
        Doc doc = new Doc(SigningServer.newId(), of.account, of.info + ".sig", result);
        server.documents.put(doc.id, doc);
        return doc.id;
    }

    private Cert certificate(Account a, String cid) {
        for (Cert c : server.certificates) {
            if (c.account == a && c.type.equals("Crt") && !c.deleted && c.cid.equals(cid)) {
                return c;
            }
        }
        return null;
    }

    private static JSONObject result(String resultId, String docId, String error) throws JSONException {
        return new JSONObject().put("refId", resultId).put("originalRefId", docId).put("status", error == null ? "Success" : "Error")
                .put("error", error).put("errorDescription", error == null ? null : "The result did not verify");
    }

    private static JSONObject action(String resultId, String docId, String status) throws JSONException {
        return new JSONObject().put("id", SigningServer.newId()).put("documentId", resultId).put("originalDocumentId", docId)
                .put("status", status).put("state", status.equals("Error") ? "Error" : "Executed")
                .put("error", status.equals("Error") ? "invalid_result" : null);
    }

    private Response history(Account a, Map<String, String> q) throws JSONException {
        List<String> codes = q.get("OperationCodes") == null ? null : Arrays.asList(q.get("OperationCodes").split(","));
        int bookmark = Integer.parseInt(q.getOrDefault("bookmark", "0"));
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject record : server.history.getOrDefault(a, Collections.emptyList())) {
            if (codes == null || codes.contains(String.valueOf(record.getInt("operationCode")))) {
                matching.add(0, record);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject record : matching) {
            if ((bookmark <= 0 || record.getInt("id") < bookmark) && page.length() < Integer.parseInt(q.getOrDefault("count", "20"))) {
                page.put(record);
            }
        }
        int next = page.length() == 0 ? 0 : page.getJSONObject(page.length() - 1).getInt("id");
        return SigningServer.json(new JSONObject().put("totalCount", matching.size()).put("bookmark", next).put("records", page));
    }

    // ---- printable views ----

    static boolean isText(byte[] content) {
        try {
            String s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(content)).toString();
            return s.chars().allMatch(ch -> ch >= ' ' || ch == '\n' || ch == '\r' || ch == '\t');
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    /** {@code count} pages from {@code start} as a PDF with the total page count in CPDSS-TotalPageCount. */
    private static Response pages(Doc doc, int start, int count) throws JSONException {
        boolean pdf = doc.content.length > 4 && new String(doc.content, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-");
        List<List<String>> pages = new ArrayList<>();
        List<String> lines = isText(doc.content) ? Arrays.asList(new String(doc.content, StandardCharsets.UTF_8).split("\r?\n"))
                : List.of(doc.info, doc.content.length + " bytes", "SHA-256 " + doc.hash());
        for (int i = 0; i < lines.size(); i += LINES_PER_PAGE) {
            pages.add(lines.subList(i, Math.min(lines.size(), i + LINES_PER_PAGE)));
        }
        // A document that starts with "%PDF-" is counted as one page and sent back whole, whatever
        // its real page count, so only start 0 is accepted and any count returns the entire file.
        // Other content is split into pages of 40 lines; content that is not text becomes one page
        // with its name, size and hash.
        int total = pdf ? 1 : pages.size();
        if (start < 0 || start >= total || count < 1) {
            return SigningServer.error(400, "invalid_page_range", start + "+" + count + " of " + total);
        }
        Response r = binary(pdf ? doc.content : pdf(pages.subList(start, (int) Math.min(total, (long) start + count))));
        r.headers.put("CPDSS-TotalPageCount", String.valueOf(total));
        return r;
    }

    private static Response binary(byte[] content) {
        return new Response(200, "application/octet-stream", content);
    }

    /** A PDF of Helvetica text pages. */
    private static byte[] pdf(List<List<String>> pages) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        int n = pages.size();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < n; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [" + kids + "] /Count " + n + " >>", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        for (List<String> page : pages) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
            for (String line : page) {
                text.append('(').append(line.replaceAll("[^\\x20-\\x7E]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") '\n");
            }
            text.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (objects.size() + 2) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        write(out, "%PDF-1.4\n");
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        write(out, table + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }
}

// Stand-in for the signing server's database: the in-memory records of accounts, devices, operations, documents,
// certificates and history, each written as the JSON the SDK imports (Device, Operation, OperationInfo, Certificate).
package ru.altatro.ckey.stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.altatro.ckey.stubs.wrapper.ServerProtocol;

final class Model {

    /** A user of the bank. */
    static final class Account {
        final String uid;
        final String externalId;
        String activationCode;
        String profile;
        String verificationNonce;
        boolean nonceRequired;

        Account(String uid, String externalId) {
            this.uid = uid;
            this.externalId = externalId;
        }
    }

    /** A registered device (kid) with its side of the key protocol. */
    static final class Device {
        final String kid;
        final Account account;
        final ServerProtocol protocol;
        final byte[] fingerprint;
        final boolean added;
        String state = "Created";
        boolean approved;
        JSONObject info;
        int passwordAttempts = ServerProtocol.MAX_PASSWORD_ATTEMPTS;

        Device(String kid, Account account, ServerProtocol protocol, byte[] fingerprint, boolean added, JSONObject info) {
            this.kid = kid;
            this.account = account;
            this.protocol = protocol;
            this.fingerprint = fingerprint;
            this.added = added;
            this.info = info;
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject().put("kid", kid).put("uid", account.uid).put("state", state)
                    .put("alias", info.optString("alias", null)).put("userName", account.externalId)
                    .put("nonceRequired", account.nonceRequired);
            if (state.equals("ApproveRequired")) {
                o.put("qrCode", SigningServer.qrPicture(new JSONObject().put("type", "newDev").put("kid", kid)
                        .put("deviceName", info.optString("deviceName", null)).put("deviceModel", info.optString("deviceModel", null)).toString()));
            }
            return state.equals("NotVerified") ? o.put("profile", account.profile) : o;
        }
    }

    /** A document stored by the server: of an operation, uploaded, or a result. */
    static final class Doc {
        final String id;
        final Account account;
        final String info;
        byte[] content;
        byte[] plain;
        String xmlEncryptedKey;
        String preDataId;
        String dskServerR;
        KeyPair agreeKey;
        String ukm;
        boolean preSigned;

        Doc(String id, Account account, String info, byte[] content) {
            this.id = id;
            this.account = account;
            this.info = info;
            this.content = content;
        }

        String hash() {
            return SigningServer.hex(SigningServer.sha256(content));
        }

        String snippet() {
            String text = new String(content, StandardCharsets.UTF_8);
            return Operations.isText(content) ? text.substring(0, Math.min(200, text.length())) : info;
        }

        JSONObject toJson(int order) throws JSONException {
            String snippet = snippet();
            return new JSONObject().put("id", id).put("documentInfo", info).put("documentHash", hash())
                    .put("snippet", snippet).put("snippetHash", SigningServer.hex(SigningServer.sha256(snippet.getBytes(StandardCharsets.UTF_8))))
                    .put("fileSize", content.length).put("isPrintableViewAvailable", true).put("isRawViewAvailable", true)
                    .put("isSnippetViewAvailable", true).put("documentPreSignedHash", preSigned ? hash() : null)
                    .put("xmlEncryptedKey", xmlEncryptedKey).put("documentPreDataId", preDataId).put("dskServerPublicKey", dskServerR)
                    .put("agreeKeyUkm", ukm).put("agreeKeyPublicKey", agreeKey == null ? null : SigningServer.hex(ServerProtocol.encodePublicKey(agreeKey)))
                    .put("agreeKeyVkoAlgId", agreeKey == null ? null : 1).put("order", order);
        }
    }

    /** An operation waiting for the user, and what became of it. */
    static final class Op {
        final String id;
        final Account account;
        final String type;
        final Map<String, String> parameters;
        final Cert certificate;
        final List<Doc> documents;
        final long createdAt = System.currentTimeMillis();
        String state = "Created";
        long confirmedAt, completedAt;
        final JSONArray actions = new JSONArray();

        Op(String id, Account account, String type, Map<String, String> parameters, Cert certificate, List<Doc> documents) {
            this.id = id;
            this.account = account;
            this.type = type;
            this.parameters = parameters;
            this.certificate = certificate;
            this.documents = documents;
        }

        boolean clientSide() {
            return certificate != null && certificate.isClient;
        }

        boolean fullDocRequired() {
            String signature = parameters.get("signatureType");
            return clientSide() && ("CMS".equals(signature) || "CAdES".equals(signature) || type.equals("DecryptDocument")
                    || "true".equals(parameters.get("isFullDocRequired")));
        }

        String caption() throws JSONException {
            JSONObject keys = new JSONObject(), values = new JSONObject();
            int i = 0;
            for (Doc d : documents) {
                keys.put("k" + i, "Document " + (i + 1));
                values.put("k" + i++, d.info);
            }
            return new JSONObject().put("keys", keys).put("values", values).toString();
        }

        JSONObject toJson() throws JSONException {
            JSONArray docs = new JSONArray();
            for (Doc d : documents) {
                docs.put(d.toJson(docs.length()));
            }
            return new JSONObject().put("transactionId", id).put("createdAt", createdAt).put("expiresAt", createdAt + 86400000L)
                    .put("documentCount", documents.size()).put("isClientSide", clientSide()).put("isFullDocRequired", fullDocRequired())
                    .put("certificateId", certificate == null ? null : certificate.cid)
                    .put("description", new JSONObject().put("caption", caption()).put("type", type).put("description", parameters.get("description")))
                    .put("parameters", new JSONObject(parameters)).put("documents", docs)
                    .put("documentSelectionMode", parameters.get("documentSelectionMode"))
                    .put("appSystemInfo", new JSONObject().put("clientId", clientId()).put("title", "CKey signing server stand-in"));
        }

        String clientId() {
            return parameters.getOrDefault("clientId", "back-office");
        }

        JSONObject toInfoJson() throws JSONException {
            return new JSONObject().put("id", id).put("type", type).put("createdAt", createdAt).put("confirmedAt", confirmedAt)
                    .put("completedAt", completedAt).put("state", state).put("description", caption()).put("actions", actions);
        }
    }

    /** A certificate request ("Req") or certificate ("Crt"). */
    static final class Cert {
        final String type;
        final Account account;
        String cid, rid, content, friendlyName, state, revokeReason, pfxPin;
        JSONObject dn;
        int caId;
        boolean isDefault, isClient, deleted;
        long notBefore, notAfter;
        KeyPair serverKey;
        String dskKid;
        byte[] pfx, pfxNonce;

        Cert(String type, Account account) {
            this.type = type;
            this.account = account;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("type", type).put("cid", cid).put("rid", rid).put("content", content).put("dn", dn)
                    .put("state", state).put("caId", caId).put("friendlyName", friendlyName).put("isDefault", isDefault)
                    .put("isClient", isClient).put("isArchived", pfx != null).put("notBefore", notBefore).put("notAfter", notAfter);
        }
    }

    /** An audit record of the history. */
    static JSONObject record(int id, int code, String text, String opId, String certId, List<String> docs) throws JSONException {
        return new JSONObject().put("id", id).put("operationCode", code).put("text", text).put("date", System.currentTimeMillis())
                .put("parameters", new JSONObject().put("ssOperationID", opId).put("certificateID", certId)
                        .put("ssProcessedDocs", docs == null ? null : new JSONArray(docs).toString()));
    }

    static Map<String, String> map(JSONObject o) throws JSONException {
        Map<String, String> m = new LinkedHashMap<>();
        if (o != null) {
            for (Iterator<String> i = o.keys(); i.hasNext(); ) {
                String k = i.next();
                m.put(k, o.getString(k));
            }
        }
        return m;
    }
}

// Stand-in for the signing server's certificate authority endpoints: requests and certificates (server-held keys, signed
// PKCS#10 requests from device containers, distributed keys), their names, default, revocation and hold, and PFX escrow.
package ru.altatro.ckey.stubs.server;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.altatro.ckey.stubs.server.HttpsEndpoint.Request;
import ru.altatro.ckey.stubs.server.HttpsEndpoint.Response;
import ru.altatro.ckey.stubs.server.Model.Account;
import ru.altatro.ckey.stubs.server.Model.Cert;
import ru.altatro.ckey.stubs.server.Model.Device;
import ru.altatro.ckey.stubs.wrapper.ServerProtocol;

final class Certificates {
    private static final long VALIDITY_MS = 365L * 86400000L;
    private final SigningServer server;

    Certificates(SigningServer server) {
        this.server = server;
    }

    Response handle(Device d, String route, Request r) throws Exception {
        Account a = d.account;
        if (route.equals("GET certificates")) {
            JSONArray list = new JSONArray();
            for (Cert c : server.certificates) {
                if (c.account == a && !c.deleted) {
                    list.put(c.toJson());
                }
            }
            return SigningServer.json(new JSONObject().put("certificates", list));
        }
        if (!route.startsWith("POST certificates/")) {
            return null;
        }
        JSONObject b = new JSONObject(r.text());
        String rid = b.optString("RequestId", b.optString("requestId"));
        Cert crt = find(a, "Crt", b.optString("cid", b.optString("certificateId")));
        Cert req = find(a, "Req", rid);
        long now = System.currentTimeMillis();
        switch (route) {
            case "POST certificates/create":
                KeyPair key = Operations.serverKeyPair();
                Cert request = request(a, b, false);
                Cert issued = issue(request, ServerProtocol.issueCertificate(ServerProtocol.certificationRequest(SigningServer.b64d(request.content), key), now - 60000, now + VALIDITY_MS), null);
                issued.serverKey = key;
                return SigningServer.json(issued.toJson());
            case "POST certificates/create/unsigned":
                return SigningServer.json(request(a, b, true).toJson());
            case "POST certificates/create/signed":
                if (req == null || !"sign_wait".equals(req.state)) {
                    return SigningServer.error(400, "request_not_found", rid);
                }
                byte[] signed = ServerProtocol.issueCertificate(SigningServer.b64d(b.optString("content")), now - 60000, now + VALIDITY_MS);
                return signed == null ? SigningServer.error(400, "invalid_request_signature", rid) : SigningServer.json(issue(req, signed, null).toJson());
            case "POST certificates/kgen/genkey":
                return req == null ? SigningServer.error(400, "request_not_found", rid)
                        : SigningServer.json(new JSONObject().put("serverKey", SigningServer.b64(d.protocol.dskGenKey(rid, SigningServer.b64d(b.optString("CommitmentQ"))))));
            case "POST certificates/kgen/presign":
                ServerProtocol.PreSign ps = req == null ? null : d.protocol.dskPreSign(rid, SigningServer.b64d(b.optString("PublicKey")),
                        SigningServer.b64d(b.optString("OpQ")), dn(a, req.dn));
                return ps == null ? SigningServer.error(400, "invalid_key_share", rid) : SigningServer.json(new JSONObject()
                        .put("serverPublicKey", SigningServer.b64(ps.serverPublicKey)).put("message", SigningServer.b64(ps.message)));
            case "POST certificates/kgen/postsign":
                byte[] joint = req == null ? null : d.protocol.dskPostSign(rid, SigningServer.b64d(b.optString("ClientPublicKey")),
                        SigningServer.b64d(b.optString("OpR")), SigningServer.b64d(b.optString("ClientSignature")), now - 60000, now + VALIDITY_MS);
                return joint == null ? SigningServer.error(400, "invalid_signature", rid) : SigningServer.json(issue(req, joint, d.kid).toJson());
            case "POST certificates/install":
                X509Certificate x = x509(SigningServer.b64d(b.optString("crt")));
                if (x == null) {
                    return SigningServer.error(400, "invalid_certificate", "Not an X.509 certificate");
                }
                Cert installed = new Cert("Crt", a);
                installed.cid = SigningServer.newId();
                installed.content = b.optString("crt");
                installed.dn = new JSONObject().put("subject", x.getSubjectX500Principal().getName());
                installed.state = "active";
                installed.notBefore = x.getNotBefore().getTime() / 1000;
                installed.notAfter = x.getNotAfter().getTime() / 1000;
                server.certificates.add(installed);
                return SigningServer.json(installed.toJson());
            case "POST certificates/delete":
                for (Cert c : server.certificates) {
                    c.deleted |= c.account == a && (b.optString("cid").equals(c.cid) || b.has("rid") && b.optString("rid").equals(c.rid));
                }
                return SigningServer.json(new JSONObject());
            default:
                break;
        }
        if (crt == null) {
            return SigningServer.error(404, "certificate_not_found", b.optString("cid", b.optString("certificateId")));
        }
        switch (route) {
            case "POST certificates/friendlyname":
                crt.friendlyName = b.optString("friendlyName", null);
                break;
            case "POST certificates/default":
                for (Cert c : server.certificates) {
                    if (c.account == a && c.type.equals("Crt")) {
                        c.isDefault = c == crt;
                    }
                }
                break;
            case "POST certificates/revoke":
            case "POST certificates/hold":
            case "POST certificates/unhold":
                crt.state = route.endsWith("unhold") ? "active" : route.endsWith("hold") ? "hold" : "revoked";
                crt.revokeReason = route.endsWith("revoke") ? b.optString("revokeReason", null) : crt.revokeReason;
                server.record(a, 5, "Certificate " + crt.cid + " " + crt.state, null, crt.cid, null);
                break;
            case "POST certificates/archive":
                crt.pfx = SigningServer.b64d(b.optString("pfx"));
                crt.pfxNonce = headerNonce(r);
                crt.pfxPin = b.optString("pin", null);
                break;
            case "POST certificates/archive/export":
                if (crt.pfxPin != null && !crt.pfxPin.equals(b.optString("pin", null))) {
                    return SigningServer.error(400, "invalid_pin", "Wrong PFX password");
                }
                byte[] pfx = crt.pfx == null ? null : d.protocol.rewrapPfx(crt.pfx, crt.pfxNonce, headerNonce(r));
                return pfx == null ? SigningServer.error(400, "no_archive", crt.cid) : SigningServer.json(new JSONObject().put("pfx", SigningServer.b64(pfx)));
            case "POST certificates/archive/delete":
                crt.pfx = null;
                break;
            default:
                return null;
        }
        return SigningServer.json(new JSONObject());
    }

    private Cert find(Account a, String type, String id) {
        for (Cert c : server.certificates) {
            if (c.account == a && c.type.equals(type) && !c.deleted && id.equals(type.equals("Crt") ? c.cid : c.rid)) {
                return c;
            }
        }
        return null;
    }

    private Cert request(Account a, JSONObject b, boolean isClient) throws JSONException {
        Cert req = new Cert("Req", a);
        req.rid = SigningServer.newId();
        req.caId = b.optInt("caId");
        req.dn = b.optJSONObject("dn") == null ? new JSONObject() : b.getJSONObject("dn");
        req.content = SigningServer.b64(ServerProtocol.newRequestTemplate(dn(a, req.dn)));
        req.state = isClient ? "sign_wait" : "accepted";
        req.isClient = isClient;
        req.notBefore = System.currentTimeMillis() / 1000;
        req.notAfter = req.notBefore + 30 * 86400L;
        server.certificates.add(req);
        return req;
    }

    /** Issues the certificate of a request. */
    private Cert issue(Cert req, byte[] der, String dskKid) {
        X509Certificate x = x509(der);
        Cert c = new Cert("Crt", req.account);
        c.cid = SigningServer.newId();
        c.rid = req.rid;
        c.caId = req.caId;
        c.dn = req.dn;
        c.content = SigningServer.b64(der);
        c.state = "active";
        c.isClient = req.isClient;
        c.dskKid = dskKid;
        c.notBefore = x.getNotBefore().getTime() / 1000;
        c.notAfter = x.getNotAfter().getTime() / 1000;
        req.cid = c.cid;
        req.state = "accepted";
        server.certificates.add(c);
        server.record(req.account, 5, "Certificate " + c.cid + " issued", null, c.cid, null);
        return c;
    }

    /** The subject of a request: its DN entries, or CN = the user. */
    private static String dn(Account a, JSONObject dn) throws JSONException {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, String> e : Model.map(dn).entrySet()) {
            s.append(s.length() == 0 ? "" : ",").append(e.getKey()).append('=').append(e.getValue().replaceAll("([,+=\"\\\\<>;])", "\\\\$1"));
        }
        try {
            new X500Name(s.toString());
            return s.length() == 0 ? "CN=" + (a.externalId != null ? a.externalId : a.uid) : s.toString();
        } catch (IllegalArgumentException e) {
            return "CN=" + (a.externalId != null ? a.externalId : a.uid);
        }
    }

    private static X509Certificate x509(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] headerNonce(Request r) {
        String header = r.headers.getOrDefault("Authorization", "");
        return SigningServer.b64d(header.substring(header.lastIndexOf(':') + 1));
    }
}

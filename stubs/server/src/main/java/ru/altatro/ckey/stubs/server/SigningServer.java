// Stand-in for the signing server the SDK talks to (a CryptoPro DSS "myDSS" style service): HTTPS on 127.0.0.1 serving the
// HttpMethod endpoints with the server side of the key protocol (ServerProtocol of stubs/wrapper), state kept in memory.
// Tests and the example seed it through the back-office methods below; main() runs it on its own.
package ru.altatro.ckey.stubs.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.altatro.ckey.stubs.server.HttpsEndpoint.Request;
import ru.altatro.ckey.stubs.server.HttpsEndpoint.Response;
import ru.altatro.ckey.stubs.server.Model.Account;
import ru.altatro.ckey.stubs.server.Model.Device;
import ru.altatro.ckey.stubs.wrapper.ServerProtocol;

/**
 * The signing server stand-in. Start it with {@link #start()}, hand {@link #url()} to the SDK (as serviceUrl, in QR codes,
 * as the policy URL or serviceDomain) and seed it as a bank's back office would.
 */
public final class SigningServer {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final long SESSION_MS = 15 * 60000L;
    private static final String SDK_DEFAULT_CODE = "11111111";

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Model.Doc> documents = new HashMap<>();
    final Map<String, Model.Op> operations = new LinkedHashMap<>();
    final List<Model.Cert> certificates = new ArrayList<>();
    final Map<Account, List<JSONObject>> history = new HashMap<>();
    private final Map<String, ServerProtocol.KInit> kinits = new HashMap<>();
    private final Map<String, Account> kinitAccounts = new HashMap<>();
    private int passwordPolicy;
    private boolean fingerprintEnabled;
    JSONObject signServerParams;
    int downloadChunk = -1;
    private final Operations operationsApi = new Operations(this);
    private final Certificates certificatesApi = new Certificates(this);
    private final HttpsEndpoint endpoint;

    private SigningServer(int port) throws Exception {
        signServerParams = new JSONObject("{\"caPolicies\":[{\"id\":1,\"name\":\"CKey stand-in CA\",\"active\":true,"
                + "\"caType\":\"CryptoProCA20Enroll\",\"allowUserMode\":true,\"snChangesEnable\":true,\"namePolicy\":["
                + "{\"isRequired\":true,\"order\":0,\"oid\":\"2.5.4.3\",\"name\":\"CN\",\"stringIdentifier\":\"CN\"}]}],"
                + "\"processingTemplates\":[{\"id\":1,\"description\":\"GOST3410\"},{\"id\":2,\"description\":\"CMS\"},"
                + "{\"id\":3,\"description\":\"CMS detached\"}]}");
        endpoint = new HttpsEndpoint(port, this::handle);
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static SigningServer start() throws Exception {
        return start(0);
    }

    /** Starts a server on 127.0.0.1 on {@code port} (0 = a free one). */
    public static SigningServer start(int port) throws Exception {
        return new SigningServer(port);
    }

    /** @return the base URL, e.g. {@code https://127.0.0.1:40123/} */
    public String url() {
        return "https://127.0.0.1:" + endpoint.port() + "/";
    }

    /** Stops the server. */
    public void stop() {
        endpoint.close();
    }

    /** Runs the server on its own: {@code [port]}. */
    public static void main(String[] args) throws Exception {
        SigningServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Signing server stand-in at " + server.url());
        Thread.currentThread().join();
    }

    // ---- back office ----

    /**
     * Creates a user to be registered online with {@code externalId} (the SDK's externalId). Unknown externalIds are
     * created on registration without an activation code.
     *
     * @param activationCode the code the user must enter after registration, or null for none
     * @return the uid
     */
    public synchronized String createUser(String externalId, String activationCode) {
        Account a = new Account(newId(), externalId);
        a.activationCode = activationCode;
        accounts.put(a.uid, a);
        return a.uid;
    }

    /**
     * Issues a KInit QR code for a new device of user {@code uid}.
     *
     * @param password    the password the user enters when activating the code
     * @param authKeyType 0 (sdk) or 1 (cryptokey)
     * @return the QR code content (CKey.analyzeQR)
     */
    public synchronized String createKInitQr(String uid, String password, int authKeyType) throws JSONException {
        ServerProtocol.KInit k = ServerProtocol.issueKInit(newId(), password);
        kinits.put(k.kid, k);
        kinitAccounts.put(k.kid, account(uid));
        return new JSONObject().put("type", "Kinit").put("kid", k.kid).put("uid", uid).put("serviceUrl", url())
                .put("authKeyType", authKeyType).put("data", b64(k.data)).toString();
    }

    /** Sets the policy: password policy 0..3 and whether the device fingerprint joins the MACs. */
    public synchronized void setPolicy(int passwordPolicy, boolean fingerprintEnabled) {
        this.passwordPolicy = passwordPolicy;
        this.fingerprintEnabled = fingerprintEnabled;
    }

    /** Replaces the sign-server parameters (JSON with {@code caPolicies} and {@code processingTemplates}). */
    public synchronized void setSignServerParams(String json) throws JSONException {
        signServerParams = new JSONObject(json);
    }

    /** @return the sign-server parameters as JSON text */
    public synchronized String signServerParams() {
        return signServerParams.toString();
    }

    /** Approves a device waiting for approval, as an operator would. */
    public synchronized void approveDevice(String kid) {
        Device d = devices.get(kid);
        if (d == null) {
            throw new IllegalArgumentException("No device " + kid);
        }
        approve(d);
    }

    /**
     * Changes the profile of user {@code uid}: its active devices must verify it.
     *
     * @param profile JSON text {@code {"keys":{..},"values":{..}}}
     * @return the QR code content of type "verification" (needed when {@code nonceRequired})
     */
    public synchronized String requireVerification(String uid, String profile, boolean nonceRequired) throws JSONException {
        Account a = account(uid);
        a.profile = profile;
        a.nonceRequired = nonceRequired;
        a.verificationNonce = newId();
        for (Device d : devices.values()) {
            if (d.account == a && d.state.equals("Active")) {
                d.state = "NotVerified";
            }
        }
        return new JSONObject().put("type", "verification").put("nonce", a.verificationNonce).toString();
    }

    /**
     * Creates an operation for user {@code uid}.
     *
     * @param type          SignDocument, DecryptDocument, PrivateKeyAccess or any other description type
     * @param certificateId the certificate to use (a client one makes a client-side operation), or null
     * @param parameters    operation parameters, e.g. signatureType (GOST3410|CMS|CAdES), isDetached, encryptionType (CMS|XML),
     *                      isFullDocRequired ("true": GOST3410 over the whole document; CMS, CAdES and decryption always are),
     *                      clientId (the client system the operation comes from, "back-office" when absent)
     * @param documents     document names and contents (plain text for decryption)
     * @return the operation id
     */
    public synchronized String createOperation(String uid, String type, String certificateId, Map<String, String> parameters,
                                               Map<String, byte[]> documents) throws JSONException {
        return operationsApi.create(account(uid), type, certificateId, new LinkedHashMap<>(parameters), documents).id;
    }

    /**
     * Checks an offline approval that device {@code kid} made, as the bank does when the user hands over the code.
     *
     * @param approval {@code {"approvedOperation": <JSON text>, "hmac": <confirmation code>}}
     */
    public synchronized boolean verifyOfflineApproval(String kid, String approval) throws JSONException {
        JSONObject body = new JSONObject(approval);
        Device d = devices.get(kid);
        return d != null && operationsApi.hmacValid(d, body.getString("approvedOperation"), body.optString("hmac"));
    }

    /** @return the state of an operation (an OperationInfo.State name) */
    public synchronized String operationState(String operationId) {
        return operations.get(operationId).state;
    }

    /** @return the state of a device (a DeviceStatus name), or null once revoked */
    public synchronized String deviceState(String kid) {
        Device d = devices.get(kid);
        return d == null ? null : d.state;
    }

    /** @return the reason a certificate was revoked with (a RevokeReason name), or null */
    public synchronized String revocationReason(String certificateId) {
        for (Model.Cert c : certificates) {
            if (c.type.equals("Crt") && certificateId.equals(c.cid)) {
                return c.revokeReason;
            }
        }
        return null;
    }

    /** @return the data a device sent at registration and in its updates (JSON text), or null once revoked */
    public synchronized String deviceInfo(String kid) {
        Device d = devices.get(kid);
        return d == null ? null : d.info.toString();
    }

    /** Document downloads send at most {@code bytes} per request (then stall until the client times out); -1 for all. */
    public synchronized void setDownloadChunk(int bytes) {
        downloadChunk = bytes;
    }

    // ---- requests ----

    private Response handle(Request r) throws Exception {
        String[] s = r.path.replaceFirst("^/+", "").replaceFirst("^v1/", "").split("/");
        String id = null;
        if (s.length == 2 && s[1].equals("versions")) {
            id = s[0];
            s[0] = "{}";
        } else if (s.length >= 2 && (s[0].equals("data") || s[0].equals("devices") && r.method.equals("GET") && s.length == 2)) {
            id = s[1];
            s[1] = "{}";
        }
        String route = r.method + " " + String.join("/", s);
        synchronized (this) {
            try {
                return dispatch(route, id, r);
            } catch (JSONException | IllegalArgumentException e) {
                return error(400, "invalid_request", String.valueOf(e.getMessage()));
            }
        }
    }

    private Response dispatch(String route, String id, Request r) throws Exception {
        switch (route) {
            case "GET {}/versions":
                Response versions = new Response(200, "text/plain", new byte[0]);
                versions.headers.put("api-supported-versions", "1.0, 1.1, 1.2");
                return versions;
            case "GET policy":
                return json(new JSONObject().put("fingerprint", new JSONObject().put("enabled", fingerprintEnabled))
                        .put("keyProtectionFlags", new JSONObject().put("passwordPolicy", passwordPolicy)));
            case "POST devices/online":
            case "POST devices/add":
            case "POST devices/online/kinit":
                return register(route, r);
            case "HEAD ":
            case "GET ":
                return new Response(200, "text/plain", utf8("CKey signing server stand-in"));
            default:
                break;
        }
        Device d = authenticate(route, r);
        if (d == null) {
            return error(401, "invalid_authorization", "Authorization is missing or wrong");
        }
        Response response = devices(d, route, id, r);
        if (response == null && !d.state.equals("Active")) {
            return error(403, "device_not_active", "Device is " + d.state);
        }
        if (response == null && route.startsWith("GET policy/signserver")) {
            response = json(route.endsWith("extended") ? signServerParams : basicSignServerParams());
        }
        if (response == null) {
            response = operationsApi.handle(d, route, id, r);
        }
        if (response == null) {
            response = certificatesApi.handle(d, route, r);
        }
        return response != null ? response : error(404, "not_found", route);
    }

    /** Checks the Authorization MAC of an authenticated call; null if it is wrong. */
    private Device authenticate(String route, Request r) {
        String header = r.headers.get("Authorization");
        Device d = devices.get(ServerProtocol.headerKid(header));
        if (d == null) {
            return null;
        }
        int authType = route.equals("POST devices/ssk/change") ? ServerProtocol.KEY_CONF : ServerProtocol.KEY_AUTH;
        String signed = r.method.equals("GET") || route.equals("POST devices/check") || route.equals("POST data") ? null : r.text();
        return d.protocol.verifyAuthorization(header, authType, d.fingerprint, signed, System.currentTimeMillis(), 180) ? d : null;
    }

    private Response register(String route, Request r) throws Exception {
        JSONObject body = new JSONObject(r.text());
        Account account;
        String kid = newId();
        String code = null;
        if (route.endsWith("kinit")) {
            String header = r.headers.get("Authorization");
            ServerProtocol.KInit k = kinits.get(ServerProtocol.headerKid(header));
            if (k == null || !k.verifyAuthorization(header, r.text(), System.currentTimeMillis())) {
                return error(401, "invalid_authorization", "KInit is unknown or the MAC is wrong");
            }
            kinits.remove(k.kid);
            account = kinitAccounts.remove(k.kid);
            kid = k.kid;
        } else if (route.endsWith("add")) {
            account = accounts.get(body.optString("uid"));
            if (account == null) {
                return error(400, "unknown_user", "No user " + body.optString("uid"));
            }
        } else {
            String externalId = body.optString("userName", null);
            account = null;
            for (Account a : accounts.values()) {
                account = externalId != null && externalId.equals(a.externalId) ? a : account;
            }
            if (account == null) {
                account = accounts.get(createUser(externalId, null));
            }
            code = account.activationCode;
        }
        int authKeyType = body.optInt("authKeyType", ServerProtocol.SDK);
        ServerProtocol protocol;
        try {
            protocol = new ServerProtocol(authKeyType, kid, b64d(body.getString("publicKey")));
        } catch (IllegalArgumentException e) {
            return error(400, "invalid_public_key", e.getMessage());
        }
        String fingerprint = body.optString("deviceFingerprint", null);
        Device d = new Device(kid, account, protocol, fingerprint == null ? null : utf8(fingerprint), route.endsWith("add"), body);
        devices.put(kid, d);
        record(account, 1, "Device " + kid + " registered", null, null, null);
        long now = System.currentTimeMillis() / 1000;
        byte[] blobs = protocol.getEncryptedBlobs(code != null || authKeyType != ServerProtocol.SDK ? code : SDK_DEFAULT_CODE, passwordPolicy, true);
        return json(new JSONObject().put("uid", account.uid).put("kid", kid).put("publicKey", b64(protocol.getServerPublicKey()))
                .put("encryptedBlobs", b64(blobs)).put("seed", b64(random(32))).put("state", "Created").put("notBefore", now)
                .put("notAfter", now + 3 * 365 * 86400L).put("serviceUrl", url()).put("activationRequired", code != null)
                .put("alias", body.optString("alias", null)).put("userName", account.externalId));
    }

    /** The devices group: registration follow-ups, approval, SSK; null for other routes. */
    private Response devices(Device d, String route, String id, Request r) throws Exception {
        JSONObject body = route.startsWith("POST devices/") && r.body.length > 0 ? new JSONObject(r.text()) : new JSONObject();
        long expires = System.currentTimeMillis() + SESSION_MS;
        Device target = devices.get(id != null ? id : body.optString("kid"));
        switch (route) {
            case "POST devices/confirm":
                if (d.state.equals("Created")) {
                    d.state = d.added && !d.approved ? "ApproveRequired" : "Active";
                }
                return json(d.toJson());
            case "POST devices/check":
                return json(d.toJson());
            case "POST devices/verify":
                Account a = d.account;
                boolean verified = d.state.equals("NotVerified") && (!a.nonceRequired || a.verificationNonce.equals(body.optString("nonce")))
                        && d.protocol.verifyMac(ServerProtocol.KEY_CONF, utf8(a.profile), b64d(body.optString("profileHmac")));
                if (!verified) {
                    return error(400, "verification_failed", "Profile MAC or nonce is wrong");
                }
                d.state = "Active";
                return json(d.toJson());
            case "GET devices/{}":
            case "GET devices":
                JSONArray list = new JSONArray();
                for (Device o : devices.values()) {
                    if (o.account == d.account && (id == null || o == target)) {
                        list.put(o.toJson());
                    }
                }
                return json(new JSONObject().put("devices", list));
            case "POST devices/delete":
            case "POST devices/approve":
            case "POST devices/reject":
                if (target == null || target.account != d.account) {
                    return error(404, "device_not_found", body.optString("kid"));
                }
                if (route.endsWith("approve")) {
                    if (!d.state.equals("Active") || !target.state.matches("Created|ApproveRequired")) {
                        return error(400, "cannot_approve", "Device is " + target.state);
                    }
                    approve(target);
                } else {
                    devices.remove(target.kid);
                    record(d.account, 2, "Device " + target.kid + (route.endsWith("reject") ? " rejected" : " revoked"), null, null, null);
                }
                return json(new JSONObject());
            case "POST devices/update":
                for (Map.Entry<String, String> e : Model.map(body).entrySet()) {
                    d.info.put(e.getKey(), e.getValue());
                }
                return json(new JSONObject());
            case "POST devices/ssk":
                ServerProtocol.SskReply start = d.protocol.sskStart(b64d(body.optString("ClientA")), body.optInt("Type"), expires);
                d.passwordAttempts = start.passwordAttempts;
                return json(ssk(start, expires));
            case "POST devices/ssk/auth":
                boolean proved = d.protocol.sskAuth(b64d(body.optString("Response")), expires);
                JSONObject auth = new JSONObject().put("passwordAttempts", proved ? ServerProtocol.MAX_PASSWORD_ATTEMPTS : d.passwordAttempts);
                return json(proved ? auth.put("sessionExpiresAt", expires / 1000) : auth.put("error", "wrong_response").put("errorDescription", "Wrong password"));
            case "POST devices/ssk/change":
                return json(ssk(d.protocol.sskChange(b64d(body.optString("ClientA")), expires), expires));
            case "POST devices/ssk/confirm":
                return d.protocol.sskChangeConfirm() ? json(new JSONObject()) : error(400, "no_password_change", "No password change pending");
            default:
                return null;
        }
    }

    /** The sign-server parameters without the extended data of the CA policies (EKU and certificate templates). */
    private JSONObject basicSignServerParams() throws JSONException {
        JSONObject o = new JSONObject(signServerParams.toString());
        JSONArray cas = o.getJSONArray("caPolicies");
        for (int i = 0; i < cas.length(); i++) {
            cas.getJSONObject(i).remove("ekuTemplates");
            cas.getJSONObject(i).remove("templates");
        }
        return o;
    }

    private void approve(Device d) {
        d.approved = true;
        if (d.state.equals("ApproveRequired")) {
            d.state = "Active";
        }
        record(d.account, 2, "Device " + d.kid + " approved", null, null, null);
    }

    private static JSONObject ssk(ServerProtocol.SskReply reply, long expiresMs) throws JSONException {
        JSONObject o = new JSONObject().put("passwordAttempts", reply.passwordAttempts).put("lockOutDelta", 0);
        if (reply.error != null) {
            return o.put("error", reply.error).put("errorDescription", reply.error.replace('_', ' '));
        }
        return o.put("serverB", b64(reply.serverB)).put("random", reply.random == null ? null : b64(reply.random))
                .put("sessionExpiresAt", expiresMs / 1000);
    }

    // ---- helpers shared by the endpoint groups ----

    Account account(String uid) {
        Account a = accounts.get(uid);
        if (a == null) {
            throw new IllegalArgumentException("No user " + uid);
        }
        return a;
    }

    void record(Account a, int code, String text, String operationId, String certificateId, List<String> docs) {
        List<JSONObject> records = history.computeIfAbsent(a, k -> new ArrayList<>());
        try {
            records.add(Model.record(records.size() + 1, code, text, operationId, certificateId, docs));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Response json(JSONObject o) {
        return new Response(200, "application/json; charset=utf-8", utf8(o.toString()));
    }

    static Response error(int code, String error, String description) throws JSONException {
        return new Response(code, "application/json; charset=utf-8",
                utf8(new JSONObject().put("error", error).put("errorDescription", description).toString()));
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** @return the picture of a QR code holding {@code text} as the server sends it: a base64 PNG */
    public static String qrPicture(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 300; x++) {
                for (int y = 0; y < 300; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return b64(png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] b64d(String s) {
        try {
            return s == null ? null : Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String hex(byte[] b) {
        return HexFormat.of().withUpperCase().formatHex(b);
    }

    static byte[] unhex(String s) {
        return s == null || s.length() % 2 != 0 ? null : HexFormat.of().parseHex(s);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stand-in for the signing server's side of the native "wrapper" protocols (transport keys, key blobs, SSK exchange,
// Authorization MACs, distributed-key signing, certificates, CMS, PFX escrow). Shares its primitives with NativeStandIn.
package ru.altatro.ckey.stubs.wrapper;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Server side of one device's key protocol. The server stand-in keeps one instance per registered device (kid)
 * and calls it from the HTTP handlers; the static methods need no device.
 */
public final class ServerProtocol {
    /** {@code authKeyType} of the registration body: ProtocolSdk. */
    public static final int SDK = 0;
    /** {@code authKeyType} of the registration body: ProtocolCryptoKey. */
    public static final int CRYPTOKEY = 1;
    /** Auth types, numbered as the ordinals of {@code ru.altatro.ckey.sdk.v1.AuthType}. */
    public static final int KEY_AUTH = 1, KEY_CONF = 2;
    /** Wrong SSK passwords allowed before {@code error = "device_temporary_locked"}. */
    public static final int MAX_PASSWORD_ATTEMPTS = 10;

    private final int authKeyType;
    private final String kid;
    private final PublicKey clientTransport;
    private final KeyPair transport = Primitives.ecKeyPair();
    private final byte[] kAuth = Primitives.random(32);
    private final byte[] kConf = Primitives.random(32);
    private final Map<byte[], Long> sessions = new ConcurrentHashMap<>();
    private final Map<String, Dsk> dskKeys = new ConcurrentHashMap<>();
    private final Map<String, DocSign> dskDocs = new ConcurrentHashMap<>();
    private String activationCode;
    private ECPoint conf, pendingConf;
    private byte[] pendingSession, pendingRandom;
    private int attempts = MAX_PASSWORD_ATTEMPTS;

    /** A distributed key being generated or in use. */
    private static final class Dsk {
        byte[] commitmentQ, opQ, hash;
        BigInteger d;
        ECPoint qs, q;
        KeyPair nonce;
        X500Name subject;
    }

    /** A document being signed with a distributed key. */
    private static final class DocSign {
        Dsk key;
        byte[] hash, commitment;
        KeyPair nonce;
    }

    /**
     * Creates the keys of a newly registered device (DEVICE_ONLINE / DEVICE_ADD / DEVICE_ONLINE_WITH_KINIT).
     *
     * @param authKeyType               {@link #SDK} or {@link #CRYPTOKEY} (body field {@code authKeyType})
     * @param kid                       the kid the server issues for the device
     * @param clientTransportPublicKey  base64-decoded body field {@code publicKey}
     */
    public ServerProtocol(int authKeyType, String kid, byte[] clientTransportPublicKey) {
        this.authKeyType = authKeyType;
        this.kid = kid;
        this.clientTransport = Primitives.decodePublicKey(clientTransportPublicKey);
        if (clientTransport == null) {
            throw new IllegalArgumentException("not an EC public key");
        }
    }

    /** @return the server transport public key: response field {@code publicKey} (base64). */
    public byte[] getServerPublicKey() {
        return transport.getPublic().getEncoded();
    }

    /**
     * Response field {@code encryptedBlobs} (base64), encrypted for the client transport key.
     * SDK: kAuth blob ‖ kConf blob, both under {@code activationCode} ("11111111" when activationRequired is false).
     * CryptoKey: kAuth, password policy and biometry flag; a non-null activation code must then be proven in the first
     * KEY_SETUP SSK run ({@link #sskStart}); null means no activation is required.
     *
     * @param activationCode   see above
     * @param passwordPolicy   0..3 (CryptoKey Get 33)
     * @param biometryAllowed  CryptoKey Get 34
     */
    public byte[] getEncryptedBlobs(String activationCode, int passwordPolicy, boolean biometryAllowed) {
        byte[] plain;
        if (authKeyType == SDK) {
            byte[] code = Primitives.utf8(activationCode == null ? "11111111" : activationCode);
            plain = Primitives.concat(Primitives.keyBlob(Primitives.utf8(kid), code, 0, kAuth), Primitives.keyBlob(Primitives.utf8(kid), code, 0, kConf));
        } else {
            this.activationCode = activationCode;
            plain = Primitives.concat(kAuth, Primitives.intLe(passwordPolicy), Primitives.intLe(biometryAllowed ? 1 : 0));
        }
        return Primitives.seal(Primitives.kdf(Primitives.ecdh(transport.getPrivate(), clientTransport), "transport"), new byte[0], plain);
    }

    /**
     * Checks an Authorization header {@code "myDSS|CpKey <kid>:<b64 mac>:<b64 nonce>"} of this device.
     * The MAC is over kid ‖ fingerprint ‖ body (when not null and not "{}") ‖ nonce ‖ decimal(timeMs/1000/interval);
     * the time step before and after {@code nowMs} are accepted, and the message with and without the fingerprint.
     *
     * @param header       the Authorization header value
     * @param authType     {@link #KEY_AUTH} or {@link #KEY_CONF} (the endpoint's authType)
     * @param fingerprint  the registration body's {@code deviceFingerprint} as UTF-8, or null
     * @param body         the request body as signed by the client, or null
     * @param nowMs        server time in ms
     * @param interval     the device's codeExpirationInterval in seconds (180 by default)
     * @return true if the MAC is right
     */
    public boolean verifyAuthorization(String header, int authType, byte[] fingerprint, String body, long nowMs, int interval) {
        return checkHeader(header, keys(authType, nowMs), kid, fingerprint, body, nowMs, interval);
    }

    /**
     * Checks a MAC sent inside a body: the {@code hmac} of an approve request (over kid ‖ [fingerprint] ‖
     * approvedOperation JSON) or {@code profileHmac} of DEVICE_VERIFY (over the profile).
     *
     * @param authType  {@link #KEY_CONF} for both of these
     * @param message   the MAC-ed bytes
     * @param mac       base64-decoded MAC
     */
    public boolean verifyMac(int authType, byte[] message, byte[] mac) {
        for (byte[] key : keys(authType, System.currentTimeMillis())) {
            if (mac != null && MessageDigest.isEqual(Primitives.hmac(key, message), mac)) {
                return true;
            }
        }
        return false;
    }

    /** @return the kid of an Authorization header, or null if it does not parse. */
    public static String headerKid(String header) {
        String[] h = parseHeader(header);
        return h == null ? null : h[0];
    }

    /** A KInit issued for a QR code (type "Kinit"). */
    public static final class KInit {
        /** The kid in the QR code. */
        public final String kid;
        /** The QR content data, to be imported with the password. */
        public final byte[] data;
        private final byte[] key;

        KInit(String kid, byte[] data, byte[] key) {
            this.kid = kid;
            this.data = data;
            this.key = key;
        }

        /** Checks the Authorization header of DEVICE_ONLINE_WITH_KINIT (no fingerprint, interval 180). */
        public boolean verifyAuthorization(String header, String body, long nowMs) {
            return checkHeader(header, List.of(key), kid, null, body, nowMs, 180);
        }
    }

    /**
     * Issues a KInit for a QR code.
     *
     * @param kid       the kid written into the QR code (and then given to the registered device)
     * @param password  the password the user types when scanning
     */
    public static KInit issueKInit(String kid, String password) {
        byte[] key = Primitives.random(32);
        return new KInit(kid, Primitives.keyBlob(Primitives.utf8(kid), Primitives.utf8(password), 0, key), key);
    }

    /** Answer to an SSK request: the fields of the JSON SskResponse (byte fields base64). */
    public static final class SskReply {
        /** {@code serverB}. */
        public byte[] serverB;
        /** {@code random} (KEY_USAGE only, else null). */
        public byte[] random;
        /** {@code passwordAttempts}: attempts left if this one fails. */
        public int passwordAttempts;
        /** {@code error}: null on success (then omit the key), "device_temporary_locked", "wrong_activation_code" or "bad_request". */
        public String error;
    }

    /**
     * DEVICE_SSK ({@code {"ClientA", "Type"}}, KEY_AUTH). Type 1 (KEY_SETUP) registers the client's new password
     * (first proving the activation code if one is pending) and opens a session at once; type 0 (KEY_USAGE) answers a
     * password check that {@link #sskAuth} completes.
     *
     * @param clientA             base64-decoded {@code ClientA}
     * @param type                {@code Type}
     * @param sessionExpiresAtMs  expiry of the session opened by a KEY_SETUP run
     */
    public synchronized SskReply sskStart(byte[] clientA, int type, long sessionExpiresAtMs) {
        SskReply reply = new SskReply();
        ECPoint a = clientA == null || clientA.length != (type == 1 ? 162 : 65) ? null : Primitives.decodePoint(Arrays.copyOf(clientA, 65));
        ECPoint c = a == null || type != 1 ? null : Primitives.decodePoint(Arrays.copyOfRange(clientA, 65, 130));
        if (attempts <= 0) {
            reply.error = "device_temporary_locked";
        } else if (authKeyType != CRYPTOKEY || a == null || (type == 1 ? c == null : type != 0 || conf == null)) {
            reply.error = "bad_request";
        } else if (type == 1 && activationCode != null && !MessageDigest.isEqual(Arrays.copyOfRange(clientA, 130, 162),
                Primitives.kdf(Primitives.pbkdf2(Primitives.utf8(activationCode), Primitives.utf8(kid)), "setup",
                        Arrays.copyOf(clientA, 65), Arrays.copyOfRange(clientA, 65, 130)))) {
            attempts--;
            reply.error = "wrong_activation_code";
        } else if (type == 1) {
            activationCode = null;
            conf = c;
            attempts = MAX_PASSWORD_ATTEMPTS;
            sessions.put(serverB(reply, a, c), sessionExpiresAtMs);
        } else {
            pendingSession = serverB(reply, a, conf);
            pendingRandom = reply.random = Primitives.random(32);
            attempts--;
        }
        reply.passwordAttempts = attempts;
        return reply;
    }

    /**
     * DEVICE_SSK_AUTH ({@code {"Response"}}, KEY_AUTH): completes the last KEY_USAGE run.
     *
     * @param response            base64-decoded {@code Response}
     * @param sessionExpiresAtMs  session expiry to grant (reply {@code sessionExpiresAt} = this / 1000)
     * @return true if the client proved the password; the session then authorizes KEY_CONF MACs
     */
    public synchronized boolean sskAuth(byte[] response, long sessionExpiresAtMs) {
        if (pendingSession == null || response == null || !MessageDigest.isEqual(Primitives.hmac(pendingSession, pendingRandom), response)) {
            return false;
        }
        sessions.put(pendingSession, sessionExpiresAtMs);
        pendingSession = null;
        attempts = MAX_PASSWORD_ATTEMPTS;
        return true;
    }

    /**
     * DEVICE_SSK_CHANGE ({@code {"ClientA", "Type": 2}}, KEY_CONF): the new password of a password change.
     * Reply {@code serverB} and {@code sessionExpiresAt}; the new password holds after {@link #sskChangeConfirm}.
     */
    public synchronized SskReply sskChange(byte[] clientA, long sessionExpiresAtMs) {
        SskReply reply = new SskReply();
        ECPoint a = clientA == null || clientA.length != 162 ? null : Primitives.decodePoint(Arrays.copyOf(clientA, 65));
        ECPoint c = a == null ? null : Primitives.decodePoint(Arrays.copyOfRange(clientA, 65, 130));
        boolean proven = false;
        for (byte[] key : keys(KEY_CONF, System.currentTimeMillis())) {
            proven |= c != null && MessageDigest.isEqual(Arrays.copyOfRange(clientA, 130, 162),
                    Primitives.kdf(key, "change", Arrays.copyOf(clientA, 65), Arrays.copyOfRange(clientA, 65, 130)));
        }
        if (!proven) {
            reply.error = "bad_request";
        } else {
            pendingConf = c;
            sessions.put(serverB(reply, a, c), sessionExpiresAtMs);
        }
        reply.passwordAttempts = attempts;
        return reply;
    }

    /** DEVICE_SSK_CHANGE_CONFIRM (KEY_AUTH, no body). @return false if no change is pending. */
    public synchronized boolean sskChangeConfirm() {
        if (pendingConf == null) {
            return false;
        }
        conf = pendingConf;
        pendingConf = null;
        return true;
    }

    /** Presign answer: the fields of PreSignRequestResponse (base64). */
    public static final class PreSign {
        /** {@code serverPublicKey}: the server's signing commitment R. */
        public byte[] serverPublicKey;
        /** {@code message}: the bytes the distributed key signs (a certification request info). */
        public byte[] message;
    }

    /** CERTIFICATE_DSK_GENKEY: {@code CommitmentQ} → reply {@code serverKey} (the server share of the key). */
    public byte[] dskGenKey(String requestId, byte[] commitmentQ) {
        KeyPair share = Primitives.ecKeyPair();
        Dsk k = new Dsk();
        k.commitmentQ = commitmentQ;
        k.d = Primitives.scalar(share);
        k.qs = Primitives.pointOf(share.getPublic());
        dskKeys.put(requestId, k);
        return Primitives.encodePoint(k.qs);
    }

    /** CERTIFICATE_DSK_PRESIGN: {@code PublicKey} (client share), {@code OpQ} (nonce commitment). Null if they do not match. */
    public PreSign dskPreSign(String requestId, byte[] publicKey, byte[] opQ, String subjectDn) {
        Dsk k = dskKeys.get(requestId);
        ECPoint qc = Primitives.decodePoint(publicKey);
        if (k == null || qc == null || !MessageDigest.isEqual(Primitives.sha256(publicKey), k.commitmentQ)) {
            return null;
        }
        k.q = Primitives.add(qc, k.qs);
        k.opQ = opQ;
        k.subject = new X500Name(subjectDn);
        k.nonce = Primitives.ecKeyPair();
        PreSign ps = new PreSign();
        ps.serverPublicKey = Primitives.encodePoint(Primitives.pointOf(k.nonce.getPublic()));
        ps.message = Pkix.der(new CertificationRequestInfo(k.subject,
                SubjectPublicKeyInfo.getInstance(Primitives.publicKey(k.q).getEncoded()), new DERSet()));
        k.hash = Primitives.sha256(ps.message);
        return ps;
    }

    /**
     * CERTIFICATE_DSK_POSTSIGN: checks the joint signature of the presign message.
     *
     * @return the DER certificate issued for the distributed key, or null if the signature is wrong
     */
    public byte[] dskPostSign(String requestId, byte[] clientPublicKey, byte[] opR, byte[] clientSignature, long notBeforeMs, long notAfterMs) {
        Dsk k = dskKeys.get(requestId);
        if (k == null || k.nonce == null || opR == null || !MessageDigest.isEqual(Primitives.sha256(opR), k.opQ)
                || !Arrays.equals(clientPublicKey, Primitives.encodePoint(k.q))) {
            return null;
        }
        byte[] sig = jointSignature(k, k.nonce, k.hash, opR, clientSignature);
        k.nonce = null;
        if (sig == null) {
            return null;
        }
        Pkix.caCertificate();
        return Pkix.issue(k.subject, SubjectPublicKeyInfo.getInstance(Primitives.publicKey(k.q).getEncoded()), notBeforeMs, notAfterMs);
    }

    /**
     * Prepares a document of an operation for distributed signing with the key of {@code requestId}.
     *
     * @return {@code dskServerPublicKey} (put hex into the document, with {@code documentPreSignedHash} = hex(hash))
     */
    public byte[] dskSignPrepare(String requestId, String docId, byte[] hash) {
        Dsk k = dskKeys.get(requestId);
        if (k == null || k.q == null) {
            throw new IllegalArgumentException("no distributed key for request " + requestId);
        }
        DocSign doc = new DocSign();
        doc.key = k;
        doc.hash = hash;
        doc.nonce = Primitives.ecKeyPair();
        dskDocs.put(docId, doc);
        return Primitives.encodePoint(Primitives.pointOf(doc.nonce.getPublic()));
    }

    /** OPERATIONS_DSK_COMMITMENT: stores the hex-decoded commitment of a document. */
    public void dskCommit(String docId, byte[] commitment) {
        DocSign doc = dskDocs.get(docId);
        if (doc != null) {
            doc.commitment = commitment;
        }
    }

    /**
     * Approve of a distributed-key document: {@code signedHash} and {@code dskClientPublicKey} (hex-decoded).
     *
     * @return the joint signature (R ‖ s), or null if the commitment or the signature is wrong
     */
    public byte[] dskSignFinish(String docId, byte[] clientSignature, byte[] clientR) {
        DocSign doc = dskDocs.remove(docId);
        if (doc == null || doc.commitment == null || clientR == null || !MessageDigest.isEqual(Primitives.sha256(clientR), doc.commitment)) {
            return null;
        }
        return jointSignature(doc.key, doc.nonce, doc.hash, clientR, clientSignature);
    }

    /** Verifies a joint distributed-key signature of {@code hash} under the certificate issued by {@link #dskPostSign}. */
    public static boolean dskVerify(byte[] certificate, byte[] hash, byte[] signature) {
        X509Certificate cert = Primitives.certificate(certificate);
        return cert != null && Primitives.schnorrVerify(Primitives.pointOf(cert.getPublicKey()), hash, signature);
    }

    /**
     * SDK only: re-protects an escrowed PFX (CERTIFICATE_ARCHIVE stores it with the header nonce; CERTIFICATE_EXPORT_PFX
     * returns it under the export request's header nonce).
     */
    public byte[] rewrapPfx(byte[] pfx, byte[] fromNonce, byte[] toNonce) {
        Object[] entry = Pkix.openPfx(pfx, Primitives.pfxPassword(kConf, fromNonce));
        return entry == null ? null : Pkix.pfx((PrivateKey) entry[0], (byte[]) entry[1], Primitives.pfxPassword(kConf, toNonce));
    }

    /** @return the {@code content} of an unsigned request ("Req") for the subject DN, e.g. "CN=Ivan,O=Org". */
    public static byte[] newRequestTemplate(String subjectDn) {
        return Pkix.der(new X500Name(subjectDn));
    }

    /** @return the PKCS#10 request of a request template signed with a server-held key. */
    public static byte[] certificationRequest(byte[] template, KeyPair key) {
        return Pkix.certificationRequest(template, key);
    }

    /**
     * CERTIFICATE_CREATE_SIGNED: verifies a PKCS#10 request signed by a container and issues a certificate.
     *
     * @return DER X.509 ({@code content} of the "Crt"), or null if the request's signature is wrong
     */
    public static byte[] issueCertificate(byte[] signedRequest, long notBeforeMs, long notAfterMs) {
        return Pkix.issueForRequest(signedRequest, notBeforeMs, notAfterMs);
    }

    /**
     * Verifies a raw signature from a container ({@code signedHash}, hex-decoded).
     *
     * @param isHash true if {@code data} is the precomputed hash ({@code documentPreSignedHash}), false for the whole document
     */
    public static boolean verifySignature(byte[] certificate, byte[] data, boolean isHash, byte[] signature) {
        X509Certificate cert = Primitives.certificate(certificate);
        return cert != null && Pkix.verify(cert.getPublicKey(), isHash ? "NONEwithECDSAinP1363Format" : "SHA256withECDSAinP1363Format", data, signature);
    }

    /**
     * Verifies a CMS SignedData from a container.
     *
     * @param detachedContent the signed document if the signature is detached, else null
     * @return true if the signature verifies with the certificate embedded in the CMS and that certificate is issued by the CA
     */
    public static boolean verifyCms(byte[] cms, byte[] detachedContent) {
        return Pkix.verifyCms(cms, detachedContent);
    }

    /** @return a CMS EnvelopedData of {@code plaintext} for the holder of {@code certificate} (DecryptDocument, encryptionType CMS). */
    public static byte[] encryptCms(byte[] certificate, byte[] plaintext) {
        return Pkix.encryptCms(certificate, plaintext);
    }

    /**
     * XML encryption for the holder of {@code certificate} (encryptionType XML).
     *
     * @return {document content (an EncryptedData XML), xmlEncryptedKey (put hex into the document)}
     */
    public static byte[][] encryptXml(byte[] certificate, byte[] plaintext) {
        return Pkix.encryptXml(certificate, plaintext);
    }

    /** @return an ephemeral key pair for VKO; its public key is {@code agreeKeyPublicKey} (hex of {@link #encodePublicKey}). */
    public static KeyPair newVkoKeyPair() {
        return Primitives.ecKeyPair();
    }

    /** @return the encoding of a public key used everywhere in this protocol (X.509 SubjectPublicKeyInfo). */
    public static byte[] encodePublicKey(KeyPair keyPair) {
        return keyPair.getPublic().getEncoded();
    }

    /**
     * The agreed key a container computes with createVKO (approve parameter {@code AgreeKeyAgreeKey}, hex-decoded).
     *
     * @param ephemeral    private key of {@link #newVkoKeyPair}
     * @param certificate  the container's certificate
     * @param ukm          {@code agreeKeyUkm}
     * @param algId        {@code agreeKeyVkoAlgId}
     */
    public static byte[] vko(PrivateKey ephemeral, byte[] certificate, byte[] ukm, int algId) {
        return NativeStandIn.vko(ephemeral, Primitives.certificate(certificate).getPublicKey(), ukm, algId);
    }

    private List<byte[]> keys(int authType, long nowMs) {
        List<byte[]> keys = new ArrayList<>();
        if (authType == KEY_AUTH) {
            keys.add(kAuth);
        } else if (authType == KEY_CONF && authKeyType == SDK) {
            keys.add(kConf);
        } else if (authType == KEY_CONF) {
            sessions.forEach((key, expiresAt) -> {
                if (expiresAt > nowMs) {
                    keys.add(key);
                }
            });
        }
        return keys;
    }

    /** @return {kid, b64 mac, b64 nonce} of "scheme kid:mac:nonce", or null. */
    private static String[] parseHeader(String header) {
        int sp = header == null ? -1 : header.indexOf(' ');
        int n = header == null ? -1 : header.lastIndexOf(':');
        int m = n <= sp ? -1 : header.lastIndexOf(':', n - 1);
        return m <= sp ? null : new String[]{header.substring(sp + 1, m), header.substring(m + 1, n), header.substring(n + 1)};
    }

    private static boolean checkHeader(String header, List<byte[]> keys, String kid, byte[] fingerprint, String body, long nowMs, int interval) {
        String[] h = parseHeader(header);
        if (h == null || !h[0].equals(kid)) {
            return false;
        }
        byte[] mac, nonce;
        try {
            mac = Base64.getDecoder().decode(h[1]);
            nonce = Base64.getDecoder().decode(h[2]);
        } catch (IllegalArgumentException e) {
            return false;
        }
        byte[] signedBody = body == null || body.equals("{}") ? new byte[0] : Primitives.utf8(body);
        long t = nowMs / 1000L / interval;
        for (byte[] key : keys) {
            for (byte[] fp : fingerprint == null ? new byte[][]{new byte[0]} : new byte[][]{new byte[0], fingerprint}) {
                for (long step = t - 1; step <= t + 1; step++) {
                    byte[] msg = Primitives.concat(Primitives.utf8(kid), fp, signedBody, nonce, Primitives.utf8(Long.toString(step)));
                    if (MessageDigest.isEqual(Primitives.hmac(key, msg), mac)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Server half of an SSK run with ephemeral A and kConf public key C: fills serverB, returns the session key. */
    private byte[] serverB(SskReply reply, ECPoint a, ECPoint c) {
        KeyPair s = Primitives.ecKeyPair();
        byte[] ae = Primitives.encodePoint(a);
        byte[] se = Primitives.encodePoint(Primitives.pointOf(s.getPublic()));
        byte[] key = NativeStandIn.sskKey(kAuth, Primitives.ecdh(s.getPrivate(), Primitives.publicKey(c)),
                Primitives.ecdh(s.getPrivate(), Primitives.publicKey(a)), ae, se);
        reply.serverB = Primitives.concat(se, Primitives.kdf(key, "server", ae, se));
        return key;
    }

    /** Completes a two-party signature with the server share; null unless it verifies. */
    private static byte[] jointSignature(Dsk k, KeyPair nonce, byte[] hash, byte[] clientR, byte[] clientSignature) {
        ECPoint rc = Primitives.decodePoint(clientR);
        if (rc == null || clientSignature == null || clientSignature.length != 32) {
            return null;
        }
        ECPoint r = Primitives.add(rc, Primitives.pointOf(nonce.getPublic()));
        BigInteger s = new BigInteger(1, clientSignature).add(Primitives.scalar(nonce))
                .add(Primitives.challenge(r, k.q, hash).multiply(k.d)).mod(Primitives.N);
        byte[] sig = Primitives.concat(Primitives.encodePoint(r), Primitives.fixed(s));
        return Primitives.schnorrVerify(k.q, hash, sig) ? sig : null;
    }
}

// Stand-in for the native crypto library "wrapper" (libwrapper.so) that ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper
// declares: src/main/c/wrapper.c forwards each called JNI method here, with the arguments in the order the callers pass them.
package ru.altatro.ckey.stubs.wrapper;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The native methods of NativeLibraryWrapper, one static method each (same name and parameter types).
 * Error codes are those the SDK interprets: 6 wrong key password, 0x80090005 wrong SSK password,
 * 0x8010006B wrong PIN, 0x8010002C damaged container, 241 key not exportable, 259 end of listKeys.
 */
public final class NativeStandIn {
    static final int ERROR_INVALID_PASSWORD = 6;
    static final int NO_MORE_ITEMS = 259;
    static final int NTE_BAD_UID = 0x80090001;
    static final int NTE_BAD_KEY = 0x80090003;
    static final int NTE_BAD_LEN = 0x80090004;
    static final int NTE_BAD_DATA = 0x80090005;
    static final int NTE_BAD_TYPE = 0x8009000A;
    static final int NTE_BAD_KEY_STATE = 0x8009000B;
    static final int E_INVALIDARG = 0x80070057;
    private static final byte[] AUTH_BLOB = {'C', 'K', 'A', '1'};
    private static final byte[] CONF_BLOB = {'C', 'K', 'C', '1'};
    private static final Set<Integer> SETTABLE = Set.of(1, 3, 4, 6, 8, 10, 11, 17, 18, 22, 23, 25, 36, 37, 38, 40, 41, 43);
    private static final Map<Long, Object> HANDLES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(0x5A000010L);

    /** A symmetric key imported from a key blob (kAuth, kConf, KInit). */
    private static final class Key {
        final byte[] key;

        Key(byte[] key) {
            this.key = key;
        }
    }

    private static long put(Object o) {
        long h = NEXT.getAndAdd(16);
        HANDLES.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long h, Class<T> type) {
        Object o = HANDLES.get(h);
        return type.isInstance(o) ? (T) o : null;
    }

    private static byte[] part(byte[] b, int len) {
        return b == null ? new byte[0] : Arrays.copyOf(b, Math.max(0, Math.min(len, b.length)));
    }

    private static byte[] fail(int[] err, int code) {
        if (err != null && err.length > 0) {
            err[0] = code;
        }
        return null;
    }

    private static byte[] ok(int[] err, byte[] result) {
        if (err != null && err.length > 0) {
            err[0] = 0;
        }
        return result;
    }

    // ---- general ----

    /** The stand-in writes no log; as in the CSP, start-up makes the key store of the application. */
    public static void setLogLevel(int level) {
        Containers.keysDir();
    }

    public static int genNonce(byte[] buffer) {
        Primitives.RNG.nextBytes(buffer);
        return 0;
    }

    public static int addEntropy(byte[] entropy) {
        Primitives.RNG.setSeed(entropy);
        return 0;
    }

    public static int freeHandle(long handle) {
        return HANDLES.remove(handle) != null ? 0 : NTE_BAD_UID;
    }

    // ---- SDK keys ----

    public static int getTransportKey(long[] handle) {
        handle[0] = put(Primitives.ecKeyPair());
        return 0;
    }

    public static byte[] getPublicKeyInfo(long handle, int[] err) {
        KeyPair kp = get(handle, KeyPair.class);
        return kp == null ? fail(err, NTE_BAD_UID) : ok(err, kp.getPublic().getEncoded());
    }

    /** Transport decryption of the server's encryptedBlobs: ECDH(client transport key, server key), AES-GCM. */
    static byte[] transportOpen(KeyPair transport, byte[] serverPublicKey, byte[] blobs) {
        PublicKey server = Primitives.decodePublicKey(serverPublicKey);
        return server == null ? null : Primitives.open(Primitives.kdf(Primitives.ecdh(transport.getPrivate(), server), "transport"), new byte[0], blobs);
    }

    public static byte[] decryptEncryptedKey(long transport, byte[] serverPublicKey, int serverPublicKeyLength,
                                             byte[] blobs, int blobsLength, int[] err) {
        KeyPair kp = get(transport, KeyPair.class);
        if (kp == null) {
            return fail(err, NTE_BAD_UID);
        }
        byte[] plain = transportOpen(kp, part(serverPublicKey, serverPublicKeyLength), part(blobs, blobsLength));
        return plain == null ? fail(err, NTE_BAD_DATA) : ok(err, plain);
    }

    public static int importEncryptedKey(byte[] kid, int kidLength, byte[] blob, byte[] password, int passwordLength,
                                         long[] handle, byte[] flags) {
        if (!Primitives.isKeyBlob(blob)) {
            return NTE_BAD_DATA;
        }
        byte[] plain = Primitives.openKeyBlob(part(kid, kidLength), part(password, passwordLength), blob);
        if (plain == null) {
            return ERROR_INVALID_PASSWORD;
        }
        System.arraycopy(plain, 0, flags, 0, Math.min(4, flags.length));
        handle[0] = put(new Key(Arrays.copyOfRange(plain, 4, plain.length)));
        return 0;
    }

    public static byte[] exportKey(long key, byte[] kid, int kidLength, byte[] password, int passwordLength,
                                   int algId, byte[] flags, int[] err) {
        Key k = get(key, Key.class);
        if (k == null) {
            return fail(err, NTE_BAD_UID);
        }
        if (flags == null || flags.length < 4) {
            return fail(err, NTE_BAD_LEN);
        }
        return ok(err, Primitives.keyBlob(part(kid, kidLength), part(password, passwordLength), Primitives.leInt(flags, 0), k.key));
    }

    public static int generateHMAC(long key, byte[] data, int dataLength, int algId, byte[] out) {
        Key k = get(key, Key.class);
        if (k == null) {
            return NTE_BAD_UID;
        }
        byte[] mac = Primitives.hmac(k.key, part(data, dataLength));
        System.arraycopy(mac, 0, out, 0, Math.min(mac.length, out.length));
        return 0;
    }

    // ---- password-based data encryption (backups) ----

    private static final byte[] DATA_BLOB = {'C', 'K', 'E', '1'};

    public static byte[] encryptData(byte[] password, int passwordLength, byte[] data, int dataLength, int[] err) {
        return ok(err, Primitives.passwordSeal(DATA_BLOB, part(password, passwordLength), new byte[0], part(data, dataLength)));
    }

    public static byte[] decryptData(byte[] password, int passwordLength, byte[] data, int dataLength, int[] err) {
        byte[] plain = Primitives.passwordOpen(DATA_BLOB, part(password, passwordLength), new byte[0], part(data, dataLength));
        return plain == null ? fail(err, NTE_BAD_DATA) : ok(err, plain);
    }

    // ---- key containers ----

    public static String createKey(String provName, int provType, boolean exportable, String containerName, String pin,
                                   String puk, String mediaFilter, int[] err) {
        if (pin == null || pin.isEmpty()) {
            fail(err, Containers.WRONG_PIN);
            return null;
        }
        return Containers.create(containerName, exportable, pin, mediaFilter, null, null, err);
    }

    public static int deleteKeyPair(String provName, int provType, String containerName) {
        return Containers.delete(containerName);
    }

    public static int changePin(String provName, int provType, String containerName, String oldPin, String newPin) {
        return Containers.changePin(containerName, oldPin, newPin);
    }

    public static String[] listKeys(String provName, int provType, int[] err) {
        String[] names = Containers.list();
        err[0] = NO_MORE_ITEMS;
        return names;
    }

    public static byte[] getCertificate(String provName, int provType, String containerName, String pin, int[] err) {
        Containers.Container c = Containers.open(containerName, pin, err);
        if (c == null) {
            return null;
        }
        byte[] cert = c.certificate();
        return cert == null ? fail(err, Containers.CORRUPT) : ok(err, cert);
    }

    public static int installCertificate(String provName, int provType, String containerName, String pin, byte[] data, int dataLength) {
        return Containers.install(containerName, pin, part(data, dataLength));
    }

    public static byte[] signCertificateRequest(String provName, int provType, String containerName, String pin,
                                                byte[] request, int requestLength, int[] err) {
        Containers.Container c = Containers.open(containerName, pin, err);
        if (c == null) {
            return null;
        }
        try {
            return ok(err, Pkix.certificationRequest(part(request, requestLength), new KeyPair(c.publicKey, c.key)));
        } catch (RuntimeException e) {
            return fail(err, NTE_BAD_DATA);
        }
    }

    public static byte[] exportPFX(String provName, int provType, String containerName, String pin, byte[] nonce,
                                   long kConf, int[] err) {
        Containers.Container c = Containers.open(containerName, pin, err);
        if (c == null) {
            return null;
        }
        Key k = get(kConf, Key.class);
        if (!c.exportable) {
            return fail(err, Containers.NOT_EXPORTABLE);
        }
        if (k == null || c.certificate() == null) {
            return fail(err, k == null ? NTE_BAD_UID : Containers.CORRUPT);
        }
        return ok(err, Pkix.pfx(c.key, c.certificate(), Primitives.pfxPassword(k.key, nonce)));
    }

    /** Imports a PFX into a new local container; provType[0] receives the container's provider type. */
    public static String importPFX(String containerName, String pin, boolean exportable, byte[] nonce, byte[] pfx,
                                   int pfxLength, long kConf, int[] provType, int[] err) {
        Key k = get(kConf, Key.class);
        Object[] entry = k == null ? null : Pkix.openPfx(part(pfx, pfxLength), Primitives.pfxPassword(k.key, nonce));
        if (entry == null) {
            fail(err, k == null ? NTE_BAD_UID : NTE_BAD_DATA);
            return null;
        }
        byte[] cert = (byte[]) entry[1];
        String name = Containers.create(containerName, exportable, pin, null,
                new KeyPair(Primitives.certificate(cert).getPublicKey(), (PrivateKey) entry[0]), cert, err);
        provType[0] = 80;
        return name;
    }

    /** Opens a container: handles[0] = key, handles[1] = certificate. */
    public static int openContainer(String provName, int provType, String containerName, String pin, long[] handles) {
        int[] err = new int[1];
        Containers.Container c = Containers.open(containerName, pin, err);
        if (c != null) {
            handles[0] = put(c);
            handles[1] = put(new Object[]{c.certificate()});
        }
        return err[0];
    }

    public static void closeContainer(long key, long certificate) {
        HANDLES.remove(key);
        HANDLES.remove(certificate);
    }

    private static byte[] certificateOf(long handle) {
        Object[] c = get(handle, Object[].class);
        return c == null ? null : (byte[]) c[0];
    }

    /** Raw signature (r ‖ s) of a hash ({@code isHash}) or of the data. */
    public static byte[] sign(int provType, long key, boolean isHash, byte[] data, int dataLength, int[] err) {
        Containers.Container c = get(key, Containers.Container.class);
        if (c == null) {
            return fail(err, NTE_BAD_UID);
        }
        return ok(err, Pkix.sign(c.key, isHash ? "NONEwithECDSAinP1363Format" : "SHA256withECDSAinP1363Format", part(data, dataLength)));
    }

    public static byte[] signCms(long key, long certificate, boolean detached, byte[] data, int dataLength, int[] err) {
        Containers.Container c = get(key, Containers.Container.class);
        byte[] cert = certificateOf(certificate);
        if (c == null || cert == null) {
            return fail(err, c == null ? NTE_BAD_UID : Containers.CORRUPT);
        }
        return ok(err, Pkix.signCms(c.key, cert, detached, part(data, dataLength)));
    }

    public static byte[] decryptCms(long key, long certificate, byte[] cms, int cmsLength, int[] err) {
        Containers.Container c = get(key, Containers.Container.class);
        if (c == null) {
            return fail(err, NTE_BAD_UID);
        }
        byte[] plain = Pkix.decryptCms(c.key, part(cms, cmsLength));
        return plain == null ? fail(err, NTE_BAD_DATA) : ok(err, plain);
    }

    /** XML decryption: {@code content} is the EncryptedData document, {@code encryptedKey} its key for this container. */
    public static byte[] decryptXml(long key, long certificate, int flags, byte[] content, int contentLength,
                                    byte[] encryptedKey, int encryptedKeyLength, int[] err) {
        Containers.Container c = get(key, Containers.Container.class);
        if (c == null) {
            return fail(err, NTE_BAD_UID);
        }
        byte[] plain = Pkix.decryptXml(c.key, part(content, contentLength), part(encryptedKey, encryptedKeyLength));
        return plain == null ? fail(err, NTE_BAD_DATA) : ok(err, plain);
    }

    /** Key agreement of the container key with the server's public key and UKM: the agreed key. */
    public static byte[] createVKO(String provName, int provType, String containerName, String pin, byte[] publicKey,
                                   int publicKeyLength, byte[] ukm, int ukmLength, int algId, int[] err) {
        Containers.Container c = Containers.open(containerName, pin, err);
        if (c == null) {
            return null;
        }
        PublicKey other = Primitives.decodePublicKey(part(publicKey, publicKeyLength));
        return other == null ? fail(err, NTE_BAD_KEY) : ok(err, vko(c.key, other, part(ukm, ukmLength), algId));
    }

    static byte[] vko(PrivateKey own, PublicKey other, byte[] ukm, int algId) {
        return Primitives.kdf(Primitives.ecdh(own, other), "vko", ukm, Primitives.intLe(algId));
    }

    // ---- CryptoKey contexts ----

    /** State of a CryptoKey protocol context. */
    private static final class Ctx {
        final int type;
        final Map<Integer, byte[]> params = new HashMap<>();
        final Set<Integer> fresh = new HashSet<>();
        byte[] kid, kAuth, kInit, session, confBlob, clientA, newClientA;
        KeyPair transport;
        int policy, biometry;
        boolean finalized;
        BigInteger c, cOld, sskStatic;
        KeyPair sskEphemeral;
        byte[] sskSecret;
        int sskMode;
        BigInteger d, k;
        ECPoint qc, q, rc;
        byte[] signature, dmask;
        long authContext;

        Ctx(int type) {
            this.type = type;
        }
    }

    private static final int USAGE = 0, SETUP = 1, CHANGE = 2;

    public static int CryptoKeyInitContext(long[] handle, int type) {
        if (type != 1 && type != 4 && type != 16 && type != 32 && type != 64) {
            return NTE_BAD_TYPE;
        }
        handle[0] = put(new Ctx(type));
        return 0;
    }

    public static int CryptoKeyReleaseContext(long handle) {
        return HANDLES.remove(handle) != null ? 0 : NTE_BAD_UID;
    }

    public static int CryptoKeySetParam(long handle, int id, long value) {
        Ctx ctx = get(handle, Ctx.class);
        if (ctx == null || id != 29) {
            return ctx == null ? NTE_BAD_UID : NTE_BAD_TYPE;
        }
        if (get(value, Ctx.class) == null) {
            return NTE_BAD_UID;
        }
        ctx.authContext = value;
        ctx.fresh.add(29);
        return 0;
    }

    public static int CryptoKeySetParam(long handle, int id, byte[] value, int length) {
        Ctx ctx = get(handle, Ctx.class);
        if (ctx == null) {
            return NTE_BAD_UID;
        }
        if (!SETTABLE.contains(id)) {
            return NTE_BAD_TYPE;
        }
        byte[] v = part(value, length);
        if (id == 22) {
            if (v.length != 36 || !Arrays.equals(AUTH_BLOB, Arrays.copyOf(v, 4))) {
                return NTE_BAD_KEY;
            }
            ctx.kAuth = Arrays.copyOfRange(v, 4, 36);
        } else if (id == 23) {
            if (v.length != 52 || !Arrays.equals(CONF_BLOB, Arrays.copyOf(v, 4))) {
                return NTE_BAD_KEY;
            }
            ctx.confBlob = v;
        } else if (id == 40) {
            ctx.kid = v;
        } else if (id == 38) {
            if (!Primitives.isKeyBlob(ctx.params.get(37))) {
                return NTE_BAD_DATA;
            }
            byte[] plain = ctx.kid == null ? null : Primitives.openKeyBlob(ctx.kid, v, ctx.params.get(37));
            if (plain == null) {
                return ERROR_INVALID_PASSWORD;
            }
            ctx.kInit = Arrays.copyOfRange(plain, 4, plain.length);
        }
        ctx.params.put(id, v);
        ctx.fresh.add(id);
        return 0;
    }

    public static byte[] CryptoKeyGetParam(long handle, int id, int[] err) {
        Ctx ctx = get(handle, Ctx.class);
        if (ctx == null) {
            return fail(err, NTE_BAD_UID);
        }
        byte[] message = ctx.params.get(25);
        byte[] r;
        switch (id) {
            case 2: r = ctx.clientA; break;
            case 5: r = ctx.qc == null ? null : Primitives.sha256(Primitives.encodePoint(ctx.qc)); break;
            case 6: r = ctx.type == 16 ? ctx.dmask : null; break;
            case 9: r = ctx.signature; break;
            case 12: case 13: r = ctx.signature == null ? null : Primitives.encodePoint(ctx.rc); break;
            case 14: r = ctx.qc == null ? null : Primitives.encodePoint(ctx.qc); break;
            case 16: r = ctx.transport == null ? null : ctx.transport.getPublic().getEncoded(); break;
            case 22: r = ctx.kAuth == null ? null : Primitives.concat(AUTH_BLOB, ctx.kAuth); break;
            case 23: r = ctx.confBlob; break;
            case 26: r = ctx.session == null || message == null ? null : Primitives.hmac(ctx.session, message); break;
            case 27: r = ctx.kAuth == null || message == null ? null : Primitives.hmac(ctx.kAuth, message); break;
            case 39: r = ctx.kInit == null || message == null ? null : Primitives.hmac(ctx.kInit, message); break;
            case 28: r = Primitives.intLe(ctx.finalized ? 1 : 0); break;
            case 30: case 32: r = ctx.rc == null ? null : Primitives.sha256(Primitives.encodePoint(ctx.rc)); break;
            case 31: r = ctx.q == null ? null : Primitives.encodePoint(ctx.q); break;
            case 33: r = Primitives.intLe(ctx.policy); break;
            case 34: r = Primitives.intLe(ctx.biometry); break;
            case 35: r = Primitives.random(32); break;
            case 42: r = ctx.newClientA; break;
            case 44: r = rewrapDmask(ctx, ctx.params.get(6)); break;
            default: return fail(err, NTE_BAD_TYPE);
        }
        return r == null ? fail(err, NTE_BAD_KEY_STATE) : ok(err, r);
    }

    public static int CryptoKeyPerform(long handle) {
        Ctx ctx = get(handle, Ctx.class);
        if (ctx == null) {
            return NTE_BAD_UID;
        }
        Set<Integer> in = new HashSet<>(ctx.fresh);
        ctx.fresh.clear();
        try {
            if (in.contains(29)) {
                Ctx from = get(ctx.authContext, Ctx.class);
                if (from == null) {
                    return NTE_BAD_UID;
                }
                copy(from, ctx);
                if (ctx.type == 4 || ctx.type == 16) {
                    if (ctx.c == null || !ctx.finalized) {
                        return NTE_BAD_KEY_STATE;
                    }
                    if (ctx.type == 16) {
                        KeyPair share = Primitives.ecKeyPair();
                        ctx.d = Primitives.scalar(share);
                        ctx.qc = Primitives.pointOf(share.getPublic());
                    }
                    newNonce(ctx);
                }
                return 0;
            }
            switch (ctx.type) {
                case 1:
                    if (ctx.transport == null) {
                        ctx.transport = Primitives.ecKeyPair();
                        return 0;
                    }
                    if (in.contains(17)) {
                        return openBlobs(ctx);
                    }
                    if (in.contains(1)) {
                        return sskStart(ctx, SETUP, ctx.params.get(1));
                    }
                    return in.contains(3) ? sskFinish(ctx, ctx.params.get(3)) : 0;
                case 32:
                case 64:
                    if (in.contains(1)) {
                        return sskStart(ctx, USAGE, ctx.params.get(1));
                    }
                    if (in.contains(3)) {
                        return sskFinish(ctx, ctx.params.get(3));
                    }
                    if (ctx.type == 64 && in.contains(41)) {
                        return sskStart(ctx, CHANGE, ctx.params.get(41));
                    }
                    return ctx.type == 64 && in.contains(43) ? sskFinish(ctx, ctx.params.get(43)) : NTE_BAD_KEY_STATE;
                case 4:
                    return in.contains(11) || in.contains(8) || in.contains(6)
                            ? dskSign(ctx, ctx.params.get(11), ctx.params.get(6)) : NTE_BAD_KEY_STATE;
                default:
                    if (in.contains(4)) {
                        ECPoint qs = Primitives.decodePoint(ctx.params.get(4));
                        if (qs == null || ctx.qc == null) {
                            return NTE_BAD_DATA;
                        }
                        ctx.q = Primitives.add(ctx.qc, qs);
                        return 0;
                    }
                    if (in.contains(10) && ctx.q != null) {
                        int rc = dskSign(ctx, Primitives.sha256(ctx.params.get(10)), null);
                        ctx.dmask = rc == 0 ? wrapDmask(ctx.c, ctx.d, ctx.q) : null;
                        return rc;
                    }
                    return NTE_BAD_KEY_STATE;
            }
        } catch (RuntimeException e) {
            return E_INVALIDARG;
        }
    }

    /** A context derived from another (param 29) takes that context's state at Perform. */
    private static void copy(Ctx from, Ctx to) {
        to.kid = from.kid;
        to.kAuth = from.kAuth;
        to.c = from.c;
        to.session = from.session;
        to.finalized = from.finalized;
        to.confBlob = from.confBlob;
        to.policy = from.policy;
        to.biometry = from.biometry;
    }

    private static int openBlobs(Ctx ctx) {
        byte[] plain = transportOpen(ctx.transport, ctx.params.get(18), ctx.params.get(17));
        if (plain == null || plain.length != 40) {
            return NTE_BAD_DATA;
        }
        ctx.kAuth = Arrays.copyOf(plain, 32);
        ctx.policy = Primitives.leInt(plain, 32);
        ctx.biometry = Primitives.leInt(plain, 36);
        return 0;
    }

    /** The password pad of a kConf blob: PBKDF2(secret, salt ‖ kid). */
    private static BigInteger pad(byte[] secret, byte[] salt, byte[] kid, BigInteger value) {
        return value.xor(new BigInteger(1, Primitives.pbkdf2(secret, Primitives.concat(salt, kid))));
    }

    /**
     * First SSK step. ClientA = A (usage) or A ‖ C ‖ proof (setup / change), where A is an ephemeral key, C the public
     * key of the new kConf and proof = HMAC(PBKDF2(secret, kid) for setup or the session key for change, label ‖ A ‖ C).
     */
    private static int sskStart(Ctx ctx, int mode, byte[] secret) {
        if (ctx.kid == null || ctx.kAuth == null || secret == null) {
            return NTE_BAD_KEY_STATE;
        }
        ctx.sskEphemeral = Primitives.ecKeyPair();
        ctx.sskMode = mode;
        ctx.sskSecret = secret;
        byte[] a = Primitives.encodePoint(Primitives.pointOf(ctx.sskEphemeral.getPublic()));
        if (mode == USAGE) {
            if (ctx.confBlob == null) {
                return NTE_BAD_KEY_STATE;
            }
            ctx.sskStatic = pad(secret, Arrays.copyOfRange(ctx.confBlob, 4, 20), ctx.kid, new BigInteger(1, Arrays.copyOfRange(ctx.confBlob, 20, 52)));
            ctx.clientA = a;
            return 0;
        }
        if (mode == CHANGE && ctx.session == null) {
            return NTE_BAD_KEY_STATE;
        }
        KeyPair conf = Primitives.ecKeyPair();
        ctx.sskStatic = Primitives.scalar(conf);
        byte[] c = Primitives.encodePoint(Primitives.pointOf(conf.getPublic()));
        byte[] proofKey = mode == SETUP ? Primitives.pbkdf2(secret, ctx.kid) : ctx.session;
        byte[] clientA = Primitives.concat(a, c, Primitives.kdf(proofKey, mode == SETUP ? "setup" : "change", a, c));
        if (mode == SETUP) {
            ctx.clientA = clientA;
        } else {
            ctx.newClientA = clientA;
        }
        return 0;
    }

    /** Session key of an SSK run: from ECDH(kConf, S), ECDH(A, S) and kAuth. */
    static byte[] sskKey(byte[] kAuth, byte[] z1, byte[] z2, byte[] a, byte[] s) {
        return Primitives.kdf(kAuth, "ssk", z1, z2, a, s);
    }

    /** Second SSK step: serverB = S ‖ HMAC(K, "server" ‖ A ‖ S); a wrong password gives a wrong K (0x80090005). */
    private static int sskFinish(Ctx ctx, byte[] serverB) {
        if (ctx.sskEphemeral == null || serverB == null) {
            return NTE_BAD_KEY_STATE;
        }
        ECPoint s = serverB.length == 97 ? Primitives.decodePoint(Arrays.copyOf(serverB, 65)) : null;
        if (s == null) {
            return NTE_BAD_LEN;
        }
        BigInteger c = ctx.sskStatic;
        if (c.signum() == 0 || c.compareTo(Primitives.N) >= 0) {
            return NTE_BAD_DATA;
        }
        byte[] a = Primitives.encodePoint(Primitives.pointOf(ctx.sskEphemeral.getPublic()));
        byte[] sb = Arrays.copyOf(serverB, 65);
        byte[] key = sskKey(ctx.kAuth, Primitives.ecdh(c, s), Primitives.ecdh(ctx.sskEphemeral.getPrivate(), Primitives.publicKey(s)), a, sb);
        if (!java.security.MessageDigest.isEqual(Primitives.kdf(key, "server", a, sb), Arrays.copyOfRange(serverB, 65, 97))) {
            return NTE_BAD_DATA;
        }
        ctx.session = key;
        ctx.finalized = true;
        ctx.sskEphemeral = null;
        if (ctx.sskMode != USAGE) {
            byte[] salt = Primitives.random(16);
            ctx.cOld = ctx.c;
            ctx.confBlob = Primitives.concat(CONF_BLOB, salt, Primitives.fixed(pad(ctx.sskSecret, salt, ctx.kid, c)));
        }
        ctx.c = c;
        return 0;
    }

    private static byte[] dmaskKey(BigInteger c) {
        return Primitives.kdf(Primitives.fixed(c), "dmask");
    }

    /** The client share of a distributed key, d ‖ Q, sealed by the kConf. */
    private static byte[] wrapDmask(BigInteger c, BigInteger d, ECPoint q) {
        return Primitives.seal(dmaskKey(c), new byte[0], Primitives.concat(Primitives.fixed(d), Primitives.encodePoint(q)));
    }

    private static byte[] rewrapDmask(Ctx ctx, byte[] dmask) {
        byte[] plain = ctx.cOld == null || ctx.c == null ? null : Primitives.open(dmaskKey(ctx.cOld), new byte[0], dmask);
        return plain == null ? null : Primitives.seal(dmaskKey(ctx.c), new byte[0], plain);
    }

    private static void newNonce(Ctx ctx) {
        KeyPair nonce = Primitives.ecKeyPair();
        ctx.k = Primitives.scalar(nonce);
        ctx.rc = Primitives.pointOf(nonce.getPublic());
        ctx.signature = null;
    }

    /**
     * Client half of a two-party Schnorr signature: s = k + H(R_c + R_s ‖ Q ‖ hash)·d mod n.
     * For type 4 the share d and the joint key Q come from the dmask (param 6) opened with the kConf.
     */
    private static int dskSign(Ctx ctx, byte[] hash, byte[] dmask) {
        ECPoint rs = Primitives.decodePoint(ctx.params.get(8));
        if (ctx.k == null || rs == null || hash == null) {
            return NTE_BAD_KEY_STATE;
        }
        if (ctx.type == 4) {
            byte[] plain = dmask == null ? null : Primitives.open(dmaskKey(ctx.c), new byte[0], dmask);
            ECPoint q = plain == null || plain.length != 97 ? null : Primitives.decodePoint(Arrays.copyOfRange(plain, 32, 97));
            if (q == null) {
                return NTE_BAD_KEY;
            }
            ctx.d = new BigInteger(1, Arrays.copyOf(plain, 32));
            ctx.q = q;
        }
        BigInteger e = Primitives.challenge(Primitives.add(ctx.rc, rs), ctx.q, hash);
        ctx.signature = Primitives.fixed(ctx.k.add(e.multiply(ctx.d)).mod(Primitives.N));
        ctx.k = null;
        return 0;
    }
}

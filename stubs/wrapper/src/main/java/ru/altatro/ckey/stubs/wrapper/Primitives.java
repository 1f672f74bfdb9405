// Stand-in for the cryptographic core of the native library "wrapper": the primitives that NativeStandIn (client)
// and ServerProtocol (server) share. JDK providers only (HMAC-SHA256, AES-GCM, AES key wrap, EC P-256, PBKDF2);
// BouncyCastle is used only for ASN.1 encoding.
package ru.altatro.ckey.stubs.wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class Primitives {
    static final SecureRandom RNG = new SecureRandom();
    static final ECParameterSpec P256;
    static final BigInteger P, N;
    private static final byte[] KEY_BLOB = {'C', 'K', 'B', '1'};

    static {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec("secp256r1"));
            P256 = ap.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        P = ((java.security.spec.ECFieldFp) P256.getCurve().getField()).getP();
        N = P256.getOrder();
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        RNG.nextBytes(b);
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] intLe(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static int leInt(byte[] b, int off) {
        return ByteBuffer.wrap(b, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static byte[] sha256(byte[]... parts) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(concat(parts));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** HMAC-SHA256 of the concatenated parts. */
    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(concat(parts));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Key derivation: HMAC-SHA256 keyed by the secret over a label and the context parts. */
    static byte[] kdf(byte[] secret, String label, byte[]... parts) {
        return hmac(secret, concat(utf8(label), concat(parts)));
    }

    static byte[] pbkdf2(byte[] password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-256-GCM: iv(12) ‖ ciphertext ‖ tag. */
    static byte[] seal(byte[] key, byte[] aad, byte[] plain) {
        try {
            byte[] iv = random(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            c.updateAAD(aad);
            return concat(iv, c.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Inverse of {@link #seal}; null if the key, the aad or the data are wrong. */
    static byte[] open(byte[] key, byte[] aad, byte[] data) {
        if (data == null || data.length < 28) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
            c.updateAAD(aad);
            return c.doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    /** Password-protected blob: magic ‖ salt(16) ‖ seal(PBKDF2(password), aad, plain). */
    static byte[] passwordSeal(byte[] magic, byte[] password, byte[] aad, byte[] plain) {
        byte[] salt = random(16);
        return concat(magic, salt, seal(pbkdf2(password, salt), aad, plain));
    }

    /** Inverse of {@link #passwordSeal}; null if the password (or aad) is wrong or the blob is not one. */
    static byte[] passwordOpen(byte[] magic, byte[] password, byte[] aad, byte[] blob) {
        if (blob == null || blob.length < 20 || !Arrays.equals(magic, Arrays.copyOf(blob, 4))) {
            return null;
        }
        return open(pbkdf2(password, Arrays.copyOfRange(blob, 4, 20)), aad, Arrays.copyOfRange(blob, 20, blob.length));
    }

    /** Key blob of importEncryptedKey/exportKey: flags (4 LE) ‖ key, bound to the kid and protected by the password. */
    static byte[] keyBlob(byte[] kid, byte[] password, int flags, byte[] key) {
        return passwordSeal(KEY_BLOB, password, kid, concat(intLe(flags), key));
    }

    /** @return true if the bytes have the form of a key blob (whatever its password). */
    static boolean isKeyBlob(byte[] blob) {
        return blob != null && blob.length == 84 && Arrays.equals(KEY_BLOB, Arrays.copyOf(blob, 4));
    }

    /** @return flags (4 LE) ‖ key, or null on a wrong password or kid. */
    static byte[] openKeyBlob(byte[] kid, byte[] password, byte[] blob) {
        return passwordOpen(KEY_BLOB, password, kid, blob);
    }

    // ---- EC P-256 ----

    static KeyPair ecKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(P256, RNG);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static PublicKey decodePublicKey(byte[] x509) {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(x509));
        } catch (Exception e) {
            return null;
        }
    }

    static PublicKey publicKey(ECPoint q) {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(q, P256));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static PrivateKey privateKey(BigInteger d) {
        try {
            return KeyFactory.getInstance("EC").generatePrivate(new ECPrivateKeySpec(d, P256));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ECDH shared secret (x coordinate). */
    static byte[] ecdh(PrivateKey own, PublicKey other) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(own);
            ka.doPhase(other, true);
            return ka.generateSecret();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] ecdh(BigInteger own, ECPoint other) {
        return ecdh(privateKey(own), publicKey(other));
    }

    static byte[] fixed(BigInteger v) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[32];
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, 32 - n, n);
        return out;
    }

    /** Uncompressed point 04 ‖ X ‖ Y. */
    static byte[] encodePoint(ECPoint q) {
        return concat(new byte[]{4}, fixed(q.getAffineX()), fixed(q.getAffineY()));
    }

    /** @return the point, or null if the bytes are not a point of P-256. */
    static ECPoint decodePoint(byte[] b) {
        if (b == null || b.length != 65 || b[0] != 4) {
            return null;
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(b, 1, 33));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(b, 33, 65));
        BigInteger rhs = x.pow(3).add(P256.getCurve().getA().multiply(x)).add(P256.getCurve().getB()).mod(P);
        return x.compareTo(P) < 0 && y.compareTo(P) < 0 && y.multiply(y).mod(P).equals(rhs) ? new ECPoint(x, y) : null;
    }

    static ECPoint pointOf(PublicKey key) {
        return ((ECPublicKey) key).getW();
    }

    static BigInteger scalar(KeyPair kp) {
        return ((java.security.interfaces.ECPrivateKey) kp.getPrivate()).getS();
    }

    static ECPoint add(ECPoint p, ECPoint q) {
        if (p.equals(ECPoint.POINT_INFINITY)) {
            return q;
        }
        if (q.equals(ECPoint.POINT_INFINITY)) {
            return p;
        }
        BigInteger x1 = p.getAffineX(), y1 = p.getAffineY(), x2 = q.getAffineX(), y2 = q.getAffineY();
        BigInteger l;
        if (x1.equals(x2)) {
            if (y1.add(y2).mod(P).signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            l = x1.pow(2).multiply(BigInteger.valueOf(3)).add(P256.getCurve().getA()).multiply(y1.shiftLeft(1).modInverse(P));
        } else {
            l = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(P));
        }
        l = l.mod(P);
        BigInteger x3 = l.pow(2).subtract(x1).subtract(x2).mod(P);
        return new ECPoint(x3, l.multiply(x1.subtract(x3)).subtract(y1).mod(P));
    }

    static ECPoint multiply(BigInteger k, ECPoint p) {
        ECPoint r = ECPoint.POINT_INFINITY;
        for (int i = k.bitLength() - 1; i >= 0; i--) {
            r = add(r, r);
            if (k.testBit(i)) {
                r = add(r, p);
            }
        }
        return r;
    }

    /** Challenge of the distributed (two-party Schnorr) signature: H(R ‖ Q ‖ hash) mod n. */
    static BigInteger challenge(ECPoint r, ECPoint q, byte[] hash) {
        return new BigInteger(1, sha256(encodePoint(r), encodePoint(q), hash)).mod(N);
    }

    /** Verifies a joint signature R(65) ‖ s(32): s·G = R + e·Q. */
    static boolean schnorrVerify(ECPoint q, byte[] hash, byte[] sig) {
        if (sig == null || sig.length != 97) {
            return false;
        }
        ECPoint r = decodePoint(Arrays.copyOf(sig, 65));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, 65, 97));
        return r != null && s.compareTo(N) < 0
                && multiply(s, P256.getGenerator()).equals(add(r, multiply(challenge(r, q, hash), q)));
    }

    static X509Certificate certificate(byte[] der) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    /** AES key wrap (RFC 3394). */
    static byte[] wrap(byte[] kek, byte[] key) {
        try {
            Cipher c = Cipher.getInstance("AESWrap");
            c.init(Cipher.WRAP_MODE, new SecretKeySpec(kek, "AES"));
            return c.wrap(new SecretKeySpec(key, "AES"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] unwrap(byte[] kek, byte[] wrapped) {
        try {
            Cipher c = Cipher.getInstance("AESWrap");
            c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(kek, "AES"));
            return c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
        } catch (Exception e) {
            return null;
        }
    }

    /** ANSI X9.63 KDF with SHA-256 (one block: 32 bytes), as CMS ECDH uses. */
    static byte[] x963(byte[] z, byte[] sharedInfo) {
        return sha256(z, new byte[]{0, 0, 0, 1}, sharedInfo);
    }

    /** Password of a PFX moved between a container and the server: base64(HMAC(kConf, nonce)). */
    static char[] pfxPassword(byte[] kConf, byte[] nonce) {
        return java.util.Base64.getEncoder().encodeToString(hmac(kConf, nonce)).toCharArray();
    }
}

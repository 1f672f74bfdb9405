// Stand-in for the PKI formats of the native library "wrapper" and of the signing server: certification requests,
// certificates of the stand-in CA, CMS SignedData / EnvelopedData (ECDH key agreement), XML encryption and PFX.
// Both NativeStandIn and ServerProtocol use these; DER is written with BouncyCastle's ASN.1 classes, crypto is the JDK's.
package ru.altatro.ckey.stubs.wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

final class Pkix {
    private static final ASN1ObjectIdentifier DATA = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");
    private static final ASN1ObjectIdentifier SIGNED_DATA = new ASN1ObjectIdentifier("1.2.840.113549.1.7.2");
    private static final ASN1ObjectIdentifier ENVELOPED_DATA = new ASN1ObjectIdentifier("1.2.840.113549.1.7.3");
    private static final AlgorithmIdentifier SHA256 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.2.1"));
    private static final AlgorithmIdentifier ECDSA_SHA256 = new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.2.840.10045.4.3.2"));
    private static final AlgorithmIdentifier AES256_WRAP = new AlgorithmIdentifier(new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.45"));
    private static final ASN1ObjectIdentifier ECDH_SHA256_KDF = new ASN1ObjectIdentifier("1.3.132.1.11.1");
    private static final ASN1ObjectIdentifier AES256_CBC = new ASN1ObjectIdentifier("2.16.840.1.101.3.4.1.42");
    private static KeyPair caKey;
    private static byte[] caCert;

    static byte[] der(ASN1Encodable e) {
        try {
            return e.toASN1Primitive().getEncoded("DER");
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    static byte[] sign(PrivateKey key, String alg, byte[] data) {
        try {
            Signature s = Signature.getInstance(alg);
            s.initSign(key, Primitives.RNG);
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean verify(PublicKey key, String alg, byte[] data, byte[] sig) {
        try {
            Signature s = Signature.getInstance(alg);
            s.initVerify(key);
            s.update(data);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    private static ASN1Sequence issuerAndSerial(X509Certificate cert) {
        return new DERSequence(new ASN1Encodable[]{
                X500Name.getInstance(cert.getIssuerX500Principal().getEncoded()), new ASN1Integer(cert.getSerialNumber())});
    }

    // ---- requests and certificates ----

    /** Signs the request template (DER subject name) with the container key: a PKCS#10 request. */
    static byte[] certificationRequest(byte[] subject, KeyPair key) {
        CertificationRequestInfo info = new CertificationRequestInfo(X500Name.getInstance(subject),
                SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()), new DERSet());
        return der(new CertificationRequest(info, ECDSA_SHA256, new DERBitString(sign(key.getPrivate(), "SHA256withECDSA", der(info)))));
    }

    static synchronized byte[] caCertificate() {
        if (caCert == null) {
            caKey = Primitives.ecKeyPair();
            X500Name ca = new X500Name("CN=CKey stand-in CA");
            long now = System.currentTimeMillis();
            caCert = issue(ca, SubjectPublicKeyInfo.getInstance(caKey.getPublic().getEncoded()), now - 86400000L, now + 3650L * 86400000L);
        }
        return caCert;
    }

    /** Issues a certificate of the stand-in CA. */
    static byte[] issue(X500Name subject, SubjectPublicKeyInfo key, long notBeforeMs, long notAfterMs) {
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, Primitives.RNG)));
        tbs.setIssuer(new X500Name("CN=CKey stand-in CA"));
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(new Date(notBeforeMs)));
        tbs.setEndDate(new Time(new Date(notAfterMs)));
        tbs.setSubjectPublicKeyInfo(key);
        tbs.setSignature(ECDSA_SHA256);
        ASN1Primitive t = tbs.generateTBSCertificate().toASN1Primitive();
        return der(new DERSequence(new ASN1Encodable[]{t, ECDSA_SHA256,
                new DERBitString(sign(caKey.getPrivate(), "SHA256withECDSA", der(t)))}));
    }

    /** Verifies a PKCS#10 request and issues its certificate; null if its signature is wrong. */
    static byte[] issueForRequest(byte[] request, long notBeforeMs, long notAfterMs) {
        try {
            CertificationRequest req = CertificationRequest.getInstance(request);
            CertificationRequestInfo info = req.getCertificationRequestInfo();
            PublicKey pub = Primitives.decodePublicKey(der(info.getSubjectPublicKeyInfo()));
            if (pub == null || !verify(pub, "SHA256withECDSA", der(info), req.getSignature().getOctets())) {
                return null;
            }
            caCertificate();
            return issue(info.getSubject(), info.getSubjectPublicKeyInfo(), notBeforeMs, notAfterMs);
        } catch (Exception e) {
            return null;
        }
    }

    /** @return true if the certificate was issued by the stand-in CA. */
    static boolean issuedByCa(X509Certificate cert) {
        try {
            cert.verify(Primitives.certificate(caCertificate()).getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- CMS SignedData ----

    static byte[] signCms(PrivateKey key, byte[] certificate, boolean detached, byte[] content) {
        X509Certificate cert = Primitives.certificate(certificate);
        ASN1Sequence signer = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), issuerAndSerial(cert), SHA256, ECDSA_SHA256,
                new DEROctetString(sign(key, "SHA256withECDSA", content))});
        ASN1Sequence encap = detached ? new DERSequence(DATA)
                : new DERSequence(new ASN1Encodable[]{DATA, new DERTaggedObject(true, 0, new DEROctetString(content))});
        ASN1Sequence signedData = new DERSequence(new ASN1Encodable[]{new ASN1Integer(1), new DERSet(SHA256), encap,
                new DERTaggedObject(false, 0, new DERSet(ASN1Sequence.getInstance(certificate))), new DERSet(signer)});
        return der(new DERSequence(new ASN1Encodable[]{SIGNED_DATA, new DERTaggedObject(true, 0, signedData)}));
    }

    static boolean verifyCms(byte[] cms, byte[] detachedContent) {
        try {
            ASN1Sequence sd = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(ASN1Sequence.getInstance(cms).getObjectAt(1)).getExplicitBaseObject());
            ASN1Sequence encap = ASN1Sequence.getInstance(sd.getObjectAt(2));
            byte[] content = encap.size() > 1
                    ? ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(encap.getObjectAt(1)).getExplicitBaseObject()).getOctets()
                    : detachedContent;
            ASN1Set certs = ASN1Set.getInstance(ASN1TaggedObject.getInstance(sd.getObjectAt(3)), false);
            X509Certificate cert = Primitives.certificate(der(certs.getObjectAt(0)));
            ASN1Sequence signer = ASN1Sequence.getInstance(ASN1Set.getInstance(sd.getObjectAt(4)).getObjectAt(0));
            return content != null && issuedByCa(cert) && issuerAndSerial(cert).equals(signer.getObjectAt(1))
                    && verify(cert.getPublicKey(), "SHA256withECDSA", content, ASN1OctetString.getInstance(signer.getObjectAt(4)).getOctets());
        } catch (Exception e) {
            return false;
        }
    }

    // ---- CMS EnvelopedData with ECDH (dhSinglePass-stdDH-sha256kdf, aes256-wrap, aes256-CBC) ----

    private static byte[] sharedInfo() {
        return der(new DERSequence(new ASN1Encodable[]{AES256_WRAP, new DERTaggedObject(true, 2, new DEROctetString(new byte[]{0, 0, 1, 0}))}));
    }

    static byte[] encryptCms(byte[] certificate, byte[] plain) {
        try {
            X509Certificate cert = Primitives.certificate(certificate);
            KeyPair eph = Primitives.ecKeyPair();
            byte[] cek = Primitives.random(32), iv = Primitives.random(16);
            byte[] wrapped = Primitives.wrap(Primitives.x963(Primitives.ecdh(eph.getPrivate(), cert.getPublicKey()), sharedInfo()), cek);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(iv));
            SubjectPublicKeyInfo origin = SubjectPublicKeyInfo.getInstance(eph.getPublic().getEncoded());
            ASN1Sequence kari = new DERSequence(new ASN1Encodable[]{new ASN1Integer(3),
                    new DERTaggedObject(true, 0, new DERTaggedObject(false, 1, new DERSequence(new ASN1Encodable[]{origin.getAlgorithm(), origin.getPublicKeyData()}))),
                    new AlgorithmIdentifier(ECDH_SHA256_KDF, AES256_WRAP),
                    new DERSequence(new DERSequence(new ASN1Encodable[]{issuerAndSerial(cert), new DEROctetString(wrapped)}))});
            ASN1Sequence eci = new DERSequence(new ASN1Encodable[]{DATA, new AlgorithmIdentifier(AES256_CBC, new DEROctetString(iv)),
                    new DERTaggedObject(false, 0, new DEROctetString(c.doFinal(plain)))});
            ASN1Sequence env = new DERSequence(new ASN1Encodable[]{new ASN1Integer(2), new DERSet(new DERTaggedObject(false, 1, kari)), eci});
            return der(new DERSequence(new ASN1Encodable[]{ENVELOPED_DATA, new DERTaggedObject(true, 0, env)}));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the plaintext, or null if the CMS is not for this key or is damaged. */
    static byte[] decryptCms(PrivateKey key, byte[] cms) {
        try {
            ASN1Sequence env = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(ASN1Sequence.getInstance(cms).getObjectAt(1)).getExplicitBaseObject());
            ASN1Sequence kari = ASN1Sequence.getInstance(ASN1TaggedObject.getInstance(ASN1Set.getInstance(env.getObjectAt(1)).getObjectAt(0)), false);
            ASN1TaggedObject originator = ASN1TaggedObject.getInstance(ASN1TaggedObject.getInstance(kari.getObjectAt(1)).getExplicitBaseObject());
            ASN1Sequence opk = ASN1Sequence.getInstance(originator, false);
            PublicKey eph = Primitives.decodePublicKey(der(new SubjectPublicKeyInfo(AlgorithmIdentifier.getInstance(opk.getObjectAt(0)),
                    DERBitString.getInstance(opk.getObjectAt(1)).getBytes())));
            ASN1Sequence rek = ASN1Sequence.getInstance(ASN1Sequence.getInstance(kari.getObjectAt(3)).getObjectAt(0));
            byte[] cek = Primitives.unwrap(Primitives.x963(Primitives.ecdh(key, eph), sharedInfo()), ASN1OctetString.getInstance(rek.getObjectAt(1)).getOctets());
            ASN1Sequence eci = ASN1Sequence.getInstance(env.getObjectAt(2));
            byte[] iv = ASN1OctetString.getInstance(AlgorithmIdentifier.getInstance(eci.getObjectAt(1)).getParameters()).getOctets();
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, "AES"), new IvParameterSpec(iv));
            return c.doFinal(ASN1OctetString.getInstance(ASN1TaggedObject.getInstance(eci.getObjectAt(2)), false).getOctets());
        } catch (Exception e) {
            return null;
        }
    }

    // ---- XML encryption: EncryptedData (aes256-gcm) + encrypted key = ephemeral SPKI (91 bytes) ‖ AES-wrapped key ----

    private static final Pattern CIPHER_VALUE = Pattern.compile("<(?:\\w+:)?CipherValue>([^<]*)</(?:\\w+:)?CipherValue>");

    static byte[][] encryptXml(byte[] certificate, byte[] plain) {
        KeyPair eph = Primitives.ecKeyPair();
        byte[] cek = Primitives.random(32);
        byte[] kek = Primitives.x963(Primitives.ecdh(eph.getPrivate(), Primitives.certificate(certificate).getPublicKey()), Primitives.utf8("xmlenc"));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><EncryptedData xmlns=\"http://www.w3.org/2001/04/xmlenc#\">"
                + "<EncryptionMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#aes256-gcm\"/><CipherData><CipherValue>"
                + Base64.getEncoder().encodeToString(Primitives.seal(cek, new byte[0], plain)) + "</CipherValue></CipherData></EncryptedData>";
        return new byte[][]{Primitives.utf8(xml), Primitives.concat(eph.getPublic().getEncoded(), Primitives.wrap(kek, cek))};
    }

    static byte[] decryptXml(PrivateKey key, byte[] xml, byte[] encryptedKey) {
        Matcher m = CIPHER_VALUE.matcher(new String(xml, java.nio.charset.StandardCharsets.UTF_8));
        if (encryptedKey == null || encryptedKey.length < 92 || !m.find()) {
            return null;
        }
        PublicKey eph = Primitives.decodePublicKey(Arrays.copyOf(encryptedKey, 91));
        if (eph == null) {
            return null;
        }
        byte[] cek = Primitives.unwrap(Primitives.x963(Primitives.ecdh(key, eph), Primitives.utf8("xmlenc")), Arrays.copyOfRange(encryptedKey, 91, encryptedKey.length));
        try {
            return cek == null ? null : Primitives.open(cek, new byte[0], Base64.getMimeDecoder().decode(m.group(1)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ---- PFX (PKCS#12) protected by base64(HMAC(kConf, nonce)) ----

    static byte[] pfx(PrivateKey key, byte[] certificate, char[] password) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("key", key, password, new java.security.cert.Certificate[]{Primitives.certificate(certificate)});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ks.store(out, password);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return {private key, certificate} of a PFX, or null on a wrong password or a damaged PFX. */
    static Object[] openPfx(byte[] pfx, char[] password) {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(pfx), password);
            String alias = ks.aliases().nextElement();
            return new Object[]{ks.getKey(alias, password), ks.getCertificate(alias).getEncoded()};
        } catch (Exception e) {
            return null;
        }
    }
}

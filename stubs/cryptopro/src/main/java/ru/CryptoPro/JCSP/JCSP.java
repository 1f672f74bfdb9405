// Stands in for CryptoPro JCSP's provider "JCSP": GOST R 34.11-2012 digest and HMAC and GOST R 34.10-2012 key pairs are
// handed on to BouncyCastle, the trusted-certificate key store "CertStore" to the JDK's PKCS12 key store.
package ru.CryptoPro.JCSP;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.CryptoPro.JCP.spec.NameAlgIdSpec;
import ru.CryptoPro.JCP.tools.HandOnProvider;
import ru.CryptoPro.JCSP.params.PasswordParamsSpec;

/**
 * The "JCSP" provider.
 */
public final class JCSP extends HandOnProvider {
    private static final String GOST_2012_256_PARAMS = "Tc26-Gost-3410-12-256-paramSetA";

    /**
     * Creates the provider named "JCSP".
     */
    public JCSP() {
        super("JCSP", "CryptoPro JCSP stand-in (BouncyCastle, JDK key store)");
        Provider bc = new BouncyCastleProvider();
        handOn("MessageDigest", "GOST3411_2012_256", bc, "GOST3411-2012-256");
        handOn("Mac", "HMAC_GOSTR3411_2012_256", bc, "HMACGOST3411-2012-256");
        handOn("KeyStore", "CertStore", Security.getProvider("SUN"), "PKCS12");
        offer("KeyPairGenerator", "GOST3410_2012_256", GostKeyPairGenerator.class.getName(),
                param -> new GostKeyPairGenerator(bc));
    }

    /**
     * GOST R 34.10-2012 (256 bit) key pairs. The container name and password specs are accepted; the stand-in keeps
     * no key containers, so with them the key pair is only generated (on the default parameter set).
     */
    private static final class GostKeyPairGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator bc;

        GostKeyPairGenerator(Provider bcProvider) throws NoSuchAlgorithmException {
            bc = KeyPairGenerator.getInstance("ECGOST3410-2012", bcProvider);
            try {
                bc.initialize(new ECGenParameterSpec(GOST_2012_256_PARAMS));
            } catch (InvalidAlgorithmParameterException e) {
                throw new NoSuchAlgorithmException(e);
            }
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a container spec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            boolean container = params instanceof NameAlgIdSpec || params instanceof PasswordParamsSpec;
            bc.initialize(container ? new ECGenParameterSpec(GOST_2012_256_PARAMS) : params, random);
        }

        @Override
        public KeyPair generateKeyPair() {
            return bc.generateKeyPair();
        }
    }
}

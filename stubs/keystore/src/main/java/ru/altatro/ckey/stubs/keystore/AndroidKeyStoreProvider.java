// Stands in for the Android Keystore's JCA provider "AndroidKeyStore", which Robolectric lacks: the key store
// "AndroidKeyStore" is one in-memory JDK PKCS12 key store for the process, and KeyGenerator "AES" takes alias and key
// size from android.security.keystore.KeyGenParameterSpec and puts the JDK-generated key there. Authorisations of the
// spec (purposes, block modes, user authentication) are not enforced. The host (test setup, example app) installs it.
package ru.altatro.ckey.stubs.keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The "AndroidKeyStore" provider.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final char[] ENTRY_PASSWORD = NAME.toCharArray();
    /**
     * Kept only in a static field, so keys last while this class stays loaded in the process;
     * Android keeps Keystore keys across restarts of the app.
     */
    private static KeyStoreSpi backing;

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Android Keystore stand-in (JDK key store)");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) throws NoSuchAlgorithmException {
                return new Store(backing());
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object param) {
                return new AesGenerator();
            }
        });
    }

    /**
     * Installs the provider unless this one is installed already. An "AndroidKeyStore" provider of another class
     * (such as this class loaded by another Robolectric sandbox) is replaced.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider(NAME);
        if (installed instanceof AndroidKeyStoreProvider) {
            return;
        }
        if (installed != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static synchronized KeyStoreSpi backing() throws NoSuchAlgorithmException {
        if (backing == null) {
            KeyStoreSpi store = (KeyStoreSpi) Security.getProvider("SUN").getService("KeyStore", "PKCS12").newInstance(null);
            try {
                store.engineLoad(null, null);
            } catch (IOException | GeneralSecurityException e) {
                throw new NoSuchAlgorithmException(e);
            }
            backing = store;
        }
        return backing;
    }

    /**
     * The process's key store. Entries need no password; loading opens it and reads no stream.
     */
    private static final class Store extends KeyStoreSpi {
        private final KeyStoreSpi store;

        Store(KeyStoreSpi store) {
            this.store = store;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            return store.engineGetKey(alias, ENTRY_PASSWORD);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return store.engineGetCertificateChain(alias);
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return store.engineGetCertificate(alias);
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return store.engineGetCreationDate(alias);
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            store.engineSetKeyEntry(alias, key, ENTRY_PASSWORD, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Protected keys cannot be imported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store.engineSetCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store.engineDeleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return store.engineAliases();
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return store.engineContainsAlias(alias);
        }

        @Override
        public int engineSize() {
            return store.engineSize();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return store.engineIsKeyEntry(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return store.engineIsCertificateEntry(alias);
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return store.engineGetCertificateAlias(cert);
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }

        /**
         * A stream or password is ignored here, whereas Android's key store throws
         * IllegalArgumentException for a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /**
     * AES keys generated into the key store under the alias of a {@link KeyGenParameterSpec}.
     */
    private static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter type fails here with ClassCastException; Android's generator
            // throws InvalidAlgorithmParameterException instead.
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("Initialise with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(spec.getKeySize() == -1 ? 128 : spec.getKeySize(), random);
                SecretKey key = generator.generateKey();
                backing().engineSetKeyEntry(spec.getKeystoreAlias(), key, ENTRY_PASSWORD, null);
                // The key returned is a plain JDK key whose getEncoded() gives its bytes; keys
                // from the Android Keystore return null there.
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot generate key " + spec.getKeystoreAlias(), e);
            }
        }
    }
}

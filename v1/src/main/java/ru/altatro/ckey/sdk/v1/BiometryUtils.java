/*
 * Keeps one process-wide instance that manages a single AES key under a fixed alias in the Android
 * Keystore and hands out a Cipher bound to it, wrapped for BiometricPrompt. initialize() must
 * succeed first: it loads the key store, creates an AES/ECB/NoPadding cipher, and generates the
 * key when the alias is absent. createCryptoObject() then initialises that shared cipher for
 * encryption or decryption. A permanently invalidated key is deleted, and only the encryption path
 * replaces it with a fresh one.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

final class BiometryUtils {
    /**
     * Every create, lookup and delete in this class goes through this one alias.
     */
    private final static String KEY_NAME = "key_for_pin";
    private static BiometryUtils instance;
    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    /**
     * Shared across calls: createCryptoObject re-initialises and returns this same object, so a
     * later call also changes the cipher held by an earlier CryptoObject.
     */
    private Cipher cipher;

    static BiometryUtils getInstance() {
        if (instance == null)
            instance = new BiometryUtils();
        return instance;
    }

    private BiometryUtils() {
    }

    /**
     * Called by initialize() and again by deleteKey(), each time replacing the keyStore field; any
     * exception is logged and reported as false.
     */
    private boolean loadKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Cannot access key store", e);
            return false;
        }

        return true;
    }

    private boolean createKeyGenerator() {
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Cannot access key pair generator", e);
            return false;
        }

        return true;
    }

    /**
     * With no padding, input must be a whole number of 16-byte AES blocks or doFinal fails.
     */
    private boolean createCipher () {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_ECB + "/"
                    + KeyProperties.ENCRYPTION_PADDING_NONE);
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Cannot access cipher", e);
            return false;
        }

        return true;
    }

    /**
     * The key can both encrypt and decrypt. ECB takes no IV, so randomized encryption is turned
     * off to let the key be used with it. User authentication is required, so the key only works
     * after an authenticated prompt.
     */
    private boolean generateKey() {
        Logger.info("BiometryUtils", "No key available yet, generating a new one");

        if (!createKeyGenerator())
            return false;

        try {
            KeyGenParameterSpec.Builder builder =
                    new KeyGenParameterSpec.Builder(KEY_NAME, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .setRandomizedEncryptionRequired(false)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    ;

            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Caught exception while generating new key", e);
            return false;
        }

        return true;
    }

    /**
     * Generates only when the alias is missing, so an existing key is reused across runs; needs
     * keyStore already set by loadKeyStore().
     */
    private boolean ensureKey() {
        try {
            if (!keyStore.containsAlias(KEY_NAME)) {
                if (!generateKey()) {
                    return false;
                }
            }
        } catch (KeyStoreException e) {
            Logger.error("BiometryUtils", "Cannot access key", e);
            return false;
        }

        return true;
    }

    /**
     * If initialize() never set keyStore or cipher, the resulting exception falls into the general
     * catch and the method returns false.
     */
    private boolean initCipher(int mode) {
        try {
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
            cipher.init(mode, key);
        } catch (KeyPermanentlyInvalidatedException e) {
            Logger.error("BiometryUtils", "Key was invalidated, deleting it");
            deleteKey();

            if (mode == Cipher.ENCRYPT_MODE) {
                Logger.info("BiometryUtils", "Trying to get a new key for encryption");

                if (!generateKey())
                    return false;

                try {
                    SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                } catch (Exception ex) {
                    Logger.error("BiometryUtils", "Cannot use a newly generated key for encryption", ex);
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Logger.error("BiometryUtils", "Caught exception while initializing cipher", e);
            return false;
        }

        return true;
    }

    /**
     * Returns true only when a CKey instance with a non-null Context exists and strong biometrics
     * report ready; any other status, such as nothing enrolled, gives false.
     */
    boolean isBiometryAvailable() {
        Context context = CKey.getInstance() == null ? null : CKey.getInstance().getContext();

        if (context == null) {
            return false;
        }

        BiometricManager biometricManager = BiometricManager.from(context);
        int status = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);

        return status == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Short-circuits, and the order matters: ensureKey() reads the keyStore that loadKeyStore()
     * sets.
     */
    boolean initialize() {
        return loadKeyStore() &&
                createCipher() &&
                ensureKey();
    }

    /**
     * Reloads the store itself, so it works even without initialize(); a failure to load or delete
     * is only logged.
     */
    void deleteKey() {
        if (!loadKeyStore()) {
            return;
        }

        try {
            keyStore.deleteEntry(KEY_NAME);
        } catch(Exception e) {
            Logger.error("BiometryUtils", "Failed to delete key", e);
        }
    }

    /**
     * operation is a Cipher mode such as Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; returns null
     * when no usable key can be bound.
     */
    BiometricPrompt.CryptoObject createCryptoObject(int operation) {
        if (!initCipher(operation))
            return null;

        return new BiometricPrompt.CryptoObject(cipher);
    }

    /**
     * The result has source's length: add fills the front and source's leading bytes fill the
     * rest, dropping source's last add.length bytes. Example: a 16-byte source and a 4-byte add
     * give add's 4 bytes followed by source[0..11]. If add is longer than source, the second copy
     * gets a negative length and throws.
     */
    byte[] concat(byte[] source, byte[] add) {
        byte[] merged = new byte[source.length - add.length + add.length];

        System.arraycopy(add, 0, merged, 0, add.length);
        System.arraycopy(source, 0, merged, add.length, source.length - add.length);

        return merged;
    }

    /**
     * Keeps the first subject.length - (remove.length - totalLength) bytes. Example: subject 16,
     * remove 16, totalLength 12 keeps 12 bytes. A totalLength above remove.length asks for more
     * bytes than subject has, and the copy throws.
     */
    byte[] truncate(byte[] remove, byte[] subject, int totalLength) {
        byte[] truncated = new byte[subject.length - (remove.length - totalLength)];

        System.arraycopy(subject, 0, truncated, 0, subject.length - (remove.length - totalLength));

        return truncated;
    }
}

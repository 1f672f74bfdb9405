/*
 * Encrypts and decrypts local data with AES keys held in the AndroidKeyStore. encrypt pads the
 * input to whole 16-byte blocks itself and runs raw CBC with the caller's IV, and decrypt reverses
 * this and strips that padding. A second decrypt reads the older ECB format under a separate key
 * alias. Every method catches its own exceptions, logs them and returns null instead of throwing.
 */
package ru.altatro.ckey.sdk.v1;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Аппаратное шифрование локальных данных ключом из AndroidKeyStore.
 */
abstract class CryptoUtils {
    /**
     * Alias of the current CBC key; encrypt creates it on first use, while decrypt only looks it
     * up.
     */
    private static final String KEY_ALIAS = "HWEncryptionKey";
    /**
     * Alias of the key for the older ECB format; it is never generated here, only read.
     */
    private static final String OLD_KEY_ALIAS = "MyDssHWKey";
    /**
     * AES block length in bytes, used both to build the padding and to bound it on decryption.
     */
    private static final int BLOCK_SIZE = 16;

    /**
     * Шифрует данные ключом "HWEncryptionKey" (AES-CBC).
     *
     * @param data Данные.
     * @param iv   Вектор инициализации (16 байт).
     * @return Зашифрованные данные или null при ошибке.
     */
    static byte[] encrypt(byte[] data, byte[] iv) {
        if (data == null || iv == null) {
            return null;
        }
        try {
            // Always adds 1 to 16 bytes, so input that is already whole blocks still grows: 20
            // bytes get 12 bytes of pad (32 total), 32 bytes get 16 (48 total), an empty array
            // gets 16.
            int padLength = BLOCK_SIZE - data.length % BLOCK_SIZE;
            byte[] padded = Arrays.copyOf(data, data.length + padLength);
            // Each pad byte holds the pad length, so decrypt can read it back from the last byte.
            Arrays.fill(padded, data.length, padded.length, (byte) padLength);
            // getKey is called with create true, so the first encryption on a device generates the
            // key.
            return cbc(Cipher.ENCRYPT_MODE, getKey(KEY_ALIAS, true), iv).doFinal(padded);
        } catch (Exception e) {
            Logger.error("CryptoUtils", "Hardware encryption failed", e);
            return null;
        }
    }

    /**
     * Расшифровывает данные, зашифрованные {@link #encrypt(byte[], byte[])}.
     *
     * @return Исходные данные или null при ошибке.
     */
    static byte[] decrypt(byte[] data, byte[] iv) {
        if (data == null || iv == null) {
            return null;
        }
        try {
            // create is false here: with no key yet, getKey throws and the catch below returns
            // null.
            byte[] padded = cbc(Cipher.DECRYPT_MODE, getKey(KEY_ALIAS, false), iv).doFinal(data);
            // The last byte is read as a signed Java byte, so values of 0x80 and above come out
            // negative and fail the range check below.
            int padLength = padded.length == 0 ? 0 : padded[padded.length - 1];
            // Only lengths 1 to 16 that fit inside the output pass; an empty result gives 0 and is
            // rejected as well.
            if (padLength < 1 || padLength > BLOCK_SIZE || padLength > padded.length) {
                Logger.error("CryptoUtils", "Wrong padding after hardware decryption");
                return null;
            }
            return Arrays.copyOf(padded, padded.length - padLength);
        } catch (Exception e) {
            Logger.error("CryptoUtils", "Hardware decryption failed", e);
            return null;
        }
    }

    /**
     * Расшифровывает данные старого формата (ключ "MyDssHWKey", AES-ECB, дополнение байтами 0x0B).
     *
     * @param data         Данные.
     * @param expectedSize Ожидаемый размер исходных данных.
     * @return Исходные данные или null при ошибке.
     */
    static byte[] decrypt(byte[] data, int expectedSize) {
        if (data == null) {
            return null;
        }
        try {
            // Decrypts block by block without removing any padding; the padding is stripped
            // afterwards by CryptoHelper.unpad using expectedSize.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(OLD_KEY_ALIAS, false));
            return CryptoHelper.unpad(cipher.doFinal(data), expectedSize);
        } catch (Exception e) {
            Logger.error("CryptoUtils", "Hardware decryption in old mode failed", e);
            return null;
        }
    }

    /**
     * Padding is handled by the callers, so the cipher uses NoPadding and its input must be a
     * whole number of 16-byte blocks.
     */
    private static Cipher cbc(int mode, SecretKey key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, key, new IvParameterSpec(iv));
        return cipher;
    }

    private static SecretKey getKey(String alias, boolean create) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded with a null parameter before its aliases can be
        // queried.
        keyStore.load(null);
        if (!keyStore.containsAlias(alias)) {
            if (!create) {
                // Callers catch this and return null, so decrypting before any key exists fails
                // with only a log entry.
                throw new IllegalStateException("No key " + alias);
            }
            Logger.info("CryptoUtils", "Generating hardware encryption key");
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Limits the key to CBC without padding, matching cbc(); randomized encryption is
            // switched off so the keystore accepts the caller-supplied IV on encryption.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            return keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey(alias, null);
    }
}

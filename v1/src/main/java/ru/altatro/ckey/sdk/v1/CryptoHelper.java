/*
 * Static helpers for padding, SHA-256 and GOST hashing, and GOST HMAC. Hashes come from the JCA
 * MessageDigest and Mac classes by algorithm name, so the GOST names resolve only when an
 * installed provider registers them. Failures are logged and returned as null, so callers must
 * check for null.
 */
package ru.altatro.ckey.sdk.v1;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

abstract class CryptoHelper {
    // Pads up to a multiple of blockSize with 0x0B bytes
    static byte[] pad(byte[] dataForPadding, int blockSize) {
        // blockSize must be positive; zero makes the modulo throw ArithmeticException. For
        // example, 13 bytes with blockSize 8 grow to 16, and bytes 13 to 15 keep the fill value. A
        // length that is already a multiple, such as 16, is not padded.
        int len = dataForPadding.length;
        while (len % blockSize != 0) len++;

        byte[] padded = new byte[len];
        Arrays.fill(padded, (byte) 0x0B);
        System.arraycopy(dataForPadding, 0, padded, 0, dataForPadding.length);

        return padded;
    }

    // Strips trailing 0x0B bytes, but never below expectedRawDataSize
    static byte[] unpad(byte[] dataWithPadding, int expectedRawDataSize) {
        int i = dataWithPadding.length;
        // A negative expectedRawDataSize is treated as 0. For example, 16 bytes ending in three
        // 0x0B with expected size 13 shrink to 13.
        while ((i > Math.max(0, expectedRawDataSize)) &&
                (dataWithPadding[i - 1] == 0x0B)) i--;

        byte[] unpadded = new byte[i];
        System.arraycopy(dataWithPadding, 0, unpadded, 0, i);

        return unpadded;
    }

    /**
     * Base64.DEFAULT wraps lines and ends the string with a newline. Any exception while hashing
     * or encoding gives null.
     */
    static String hashToBase64(byte[] text) {
        try {
            return Base64.encodeToString(sha256(text), Base64.DEFAULT);
        } catch (Exception ex) {
            Logger.error("CryptoHelper", "Caught exception calculating hash", ex);
            return null;
        }
    }

    static byte[] sha256(byte[] text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(text);
            return digest.digest();
        } catch (Exception ex) {
            Logger.error("CryptoHelper", "Caught exception calculating hash", ex);
            return null;
        }
    }

    /**
     * The password is encoded with the platform default charset. Only NoSuchAlgorithmException is
     * caught, so a null password throws NullPointerException to the caller.
     */
    static byte[] sha256OfPassword(String password) {
        byte[] hashedPass = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            hashedPass = md.digest(password.getBytes());
        } catch (NoSuchAlgorithmException ex) {
            Logger.error("CryptoHelper", "Cannot calculate SHA-256 checksum for password", ex);
        }

        return hashedPass;
    }

    static byte[] gost3411Digest(byte[] data) {
        byte[] digest = null;

        try {
            MessageDigest md = MessageDigest.getInstance("GOST3411_2012_256");
            md.reset();
            digest = md.digest(data);
        } catch (NoSuchAlgorithmException ex) {
            Logger.error("CryptoHelper", "Cannot calculate digest with GOST 43.11 algorithm", ex);
        }

        return digest;
    }

    static byte[] hmacGost3411(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HMAC_GOSTR3411_2012_256");
            // The raw key bytes are wrapped as a GOST28147 key for the HMAC. Any failure in
            // lookup, init or doFinal returns null.
            SecretKeySpec keySpec = new SecretKeySpec(key, "GOST28147");

            mac.init(keySpec);

            return mac.doFinal(data);
        }
        catch (Exception ex) {
            Logger.error("CryptoHelper", "Failed to generate HMAC", ex);
            return null;
        }
    }
}

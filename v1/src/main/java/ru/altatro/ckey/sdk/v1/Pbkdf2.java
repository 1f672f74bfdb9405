/*
 * Derives a key of dk bytes in the PBKDF2 manner, with CryptoHelper.hmacGost3411 as the HMAC and
 * 32-byte blocks. pbkdf2 zero-pads the password, asks computeBlock for each block index in turn
 * and copies the blocks into the output; computeBlock chains HMAC calls and folds them together
 * with xor.
 */
package ru.altatro.ckey.sdk.v1;

import java.util.Arrays;

abstract class Pbkdf2 {

    public static byte[] pbkdf2(byte[] password, byte[] salt, int c, int dk) {
        try {
            int dkLen = 32;
            Logger.verbose("PBKDF2Implementation", "c = " + c + "; dkLen = " + dk);
            // For dk = 40: l = 2 and r = 8, so block 1 fills 32 bytes and block 2 only its first
            // 8; dk = 0 gives l = 0 and an empty result.
            int l = (int) Math.ceil(dk / (double) dkLen);
            int r = dk - (l - 1) * dkLen;
            Logger.verbose("PBKDF2Implementation", "l = " + l + "; r = " + r);
            byte[] dkBytes = new byte[dk];

            // The password is zero-padded to a multiple of 32 bytes
            int wpLen = 32;
            int passFactor = 1;
            int passLen = password.length;
            int mod = passLen % wpLen;
            // A 5-byte password becomes 32 bytes and a 40-byte one 64; since passFactor stays 1
            // the pad is 32 - mod, and lengths already a multiple of 32, zero included, are kept.
            if (mod != 0) {
                int zeroLen = wpLen * passFactor - mod;
                byte[] zeroPassword = new byte[passLen + zeroLen];
                Arrays.fill(zeroPassword, (byte) 0);
                System.arraycopy(password, 0, zeroPassword, 0, passLen);
                password = zeroPassword;
            }

            for (int i = 1; i <= l; i++) {
                byte[] dkElement = computeBlock(password, salt, c, i);
                // Assumes each HMAC result has at least 32 bytes, or the copy throws and null is
                // returned.
                System.arraycopy(dkElement, 0, dkBytes, (i - 1) * dkLen, i == l ? r : dkLen);
            }

            return dkBytes;
        } catch (Exception e) {
            // Any exception, such as from a null password or salt, yields null instead of a key,
            // so callers must check.
            Logger.error("PBKDF2Implementation", "Caught exception computing PBKDF2, returning null instead of DK", e);
            return null;
        }
    }

    private static byte[] computeBlock(byte[] p, byte[] s, int c, int i) {
        // Block input is the salt followed by the block index i as four big-endian bytes; i = 1
        // appends 00 00 00 01.
        byte[] special = new byte[s.length + 4];
        System.arraycopy(s, 0, special, 0, s.length);
        special[s.length    ] = (byte) ((i >> 24) & 0xFF);
        special[s.length + 1] = (byte) ((i >> 16) & 0xFF);
        special[s.length + 2] = (byte) ((i >> 8) & 0xFF);
        special[s.length + 3] = (byte) (i & 0xFF);

        byte[] u = hmac(p, special);
        byte[] prev = u;

        // Each next HMAC is taken over the previous one and all are XORed together; with c of 1 or
        // less only the first HMAC is returned.
        for (int j = 2; j <= c; j++) {
            byte[] hmac = hmac(p, prev);
            u = xor(u, hmac);
            prev = hmac;
        }

        return u;
    }

    private static byte[] hmac(byte[] password, byte[] source) {
        return CryptoHelper.hmacGost3411(password, source);
    }

    private static byte[] xor(byte[] a, byte[] b) {
        // The result length follows a; b must be at least as long or indexing throws.
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

}

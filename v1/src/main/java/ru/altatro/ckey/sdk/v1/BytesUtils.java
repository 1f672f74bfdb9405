/*
 * Static helpers that convert between byte arrays and Base64, lowercase hex and integers. The two
 * integer sizes use different byte orders: the int helpers are little-endian (least significant
 * byte first) and the long helpers are big-endian.
 */
package ru.altatro.ckey.sdk.v1;

import android.util.Base64;

abstract class BytesUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    protected static byte[] decodeBase64(String sig) {
        return Base64.decode(sig, Base64.NO_WRAP);
    }

    protected static String encodeBase64(byte[] arg) {
        if (arg == null)
            return null;

        return Base64.encodeToString(arg, Base64.NO_WRAP);
    }

    protected static String toHexString(byte[] hash) {
        return bytesToHex(hash, false);
    }

    /**
     * Each byte becomes two lowercase digits, high nibble first; for example {0x0A, 0xFF} gives
     * "0aff".
     */
    protected static String bytesToHex(byte[] bytes, boolean space) {
        if (bytes == null)
            return null;

        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_DIGITS[v >>> 4];
            hexChars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    protected static byte[] hexToBytes(String hex) {
        // null, the empty string and any non-hex character all give null.
        if (hex == null || !hex.matches("[0-9a-fA-F]+"))
            return null;

        // Assumes an even length; an odd one makes charAt(i + 1) run past the end and throw.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        }

        return bytes;
    }

    protected static byte[] intToBytes(int value) {
        byte[] b = new byte[4];
        // Little-endian: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        b[0] = (byte) (value & 0xFF);
        b[1] = (byte) ((value & 0xFF00) >> 8);
        b[2] = (byte) ((value & 0xFF0000) >> 16);
        b[3] = (byte) ((value & 0xFF000000) >> 24);

        return b;
    }

    protected static int bytesToInt(byte[] byteArr) {
        if (byteArr == null)
            return 0;

        // Reads at most 4 bytes, little-endian, and treats missing high bytes as zero, so {0x01,
        // 0x02} gives 0x0201 = 513.
        int len = Math.min(byteArr.length, 4);
        int result = 0;
        for (int i = 0; i < len; i++) {
            result += (byteArr[i] & 0xFF) << (i * 8);
        }
        return result;
    }

    public static long bytesToUnsignedInt(byte[] bytes) {
        if(bytes == null)
            return 0;

        // Each byte is masked to 0..255; the last byte is widened to long before
        // shifting by 24 bits so the result stays non-negative
        if(bytes.length != 4)
            return 0;

        long unsignedInt = ((bytes[0] & 0xFF) <<  0) +
                ((bytes[1] & 0xFF) << 8) +
                ((bytes[2] & 0xFF) << 16) +
                (((long)(bytes[3] & 0xFF)) << 24);
        return unsignedInt;
    }

    public static byte[] longToBytes(long x) {
        byte[] result = new byte[8];

        // Fills from the end, so the result is big-endian: 1L becomes seven zero bytes followed by
        // 0x01.
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte)(x & 0xFF);
            x >>= 8;
        }

        return result;
    }

    /**
     * Needs at least 8 bytes; only the first 8 are read, most significant first.
     */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;

        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }

        return value;
    }

    /**
     * Always gives 16 hex digits; for example 255 gives "00000000000000ff".
     */
    public static String longToHex(long n) {
        return toHexString(longToBytes(n));
    }
}

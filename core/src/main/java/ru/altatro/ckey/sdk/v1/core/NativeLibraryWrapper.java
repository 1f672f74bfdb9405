/*
 * Loads the native libraries and exposes their entry points as static JNI declarations, next to
 * int constants for algorithm ids, error codes, protocol values and option ids. loadLibraries must
 * succeed before any native method is called, because calling a native method whose library is not
 * loaded throws UnsatisfiedLinkError. Many calls take a caller-allocated int[], long[] or
 * Object[]; Java passes arrays by reference, so the native side can write results into them.
 * Handles come back as plain longs, through long[] out parameters or as arguments, and other
 * methods take them back by value.
 */
package ru.altatro.ckey.sdk.v1.core;

import android.util.Log;

public final class NativeLibraryWrapper {
    private static final String TAG = "MobileLibraryWrapper";

    /**
     * Set only after libroot loads successfully. Nothing here resets it to false, so once true it
     * stays true for the life of the class.
     */
    protected static boolean rootLibraryLoaded = false;

    /**
     * Returns the compile-time constant from BuildConfig, which the compiler inlines. The result
     * reflects the build this class was compiled with, not a value read from the native libraries.
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * Returns true when libwrapper loads, whether or not libroot does. It returns false only if
     * libwrapper fails, and in that case libroot is never attempted. Throwable is caught so
     * UnsatisfiedLinkError and other Errors from System.loadLibrary become a logged false rather
     * than a crash. A repeat call is harmless, since loadLibrary skips a library already loaded by
     * the same class loader.
     */
    public static boolean loadLibraries() {
        try {
            System.loadLibrary("wrapper");
            Log.i(TAG, "Native libraries have been loaded");

            // libroot is optional; failing to load it is not fatal
            try {
                // Sits inside its own try, so a failure here is logged and the outer block still
                // returns true.
                System.loadLibrary("root");
                rootLibraryLoaded = true;
            } catch (Throwable e) {
                Log.w(TAG, "libroot was not loaded");
            }

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Cannot load native library", e);
            return false;
        }
    }

    /**
     * Takes the same containerHandle and certificateHandle pair as decryptCms, decryptXml and
     * signCms.
     */
    public native static void closeContainer(
            long containerHandle,
            long certificateHandle
    );


    /**
     * Each byte[] input is followed by an explicit int length. The trailing int[] dwLastError is
     * writable by the native side.
     */
    public native static byte[] createVKO(
            String provName, int provType, String containerName, String pin,
            byte[] publicKey, int publicKeyLength,
            byte[] ukm, int ukmLength, int algId, int[] dwLastError
    );


    public native static String createKey(
            String provName, int provType, boolean exportable, String containerName, String pin, String puk,
            String mediaFilter, int[] dwLastError
    );

    /**
     * Algorithm ids of the kind passed as the int algId of createVKO, exportKey and generateHMAC.
     * 0x80098004 has its top bit set, so as a Java int it is negative.
     */
    public static final int CALG_AES_128_CMAC = 0x00008014;
    public static final int CALG_HMAC_SHA1 = 0x80098004;
    public static final int CALG_GR3411_2012_256_HMAC = 0x00008034;

    public native static byte[] decryptCms(
            long containerHandle,
            long certificateHandle,
            byte[] cms, int cmsLength, int[] dwLastError
    );

    public native static byte[] decryptXml(
            long containerHandle,
            long certificateHandle,
            int KiscFlags, byte[] encParameters, int encParametersLength,
            byte[] xmlData, int xmlDataLength, int[] dwLastError
    );

    public native static byte[] exportPFX(
            String provName, int provType, String containerName, String pin,
            byte[] nonce, long confKeyHandle, int[] dwLastError
    );


    public native static byte[] getCertificate(
            String provName, int provType, String containerName, String pin, int[] dwLastError
    );

    /**
     * Returns an int. Any handles are passed back by writing into the caller-allocated long[]
     * handles, which needs room for every slot the native code fills.
     */
    public native static int openContainer(
            String provName, int provType, String containerName, String pin, long[] handles
    );

    /**
     * Error code kept as a plain int, the same type the native calls return or write into their
     * error arrays.
     */
    public static final int ERROR_INVALID_PASSWORD = 6;

    /**
     * provType and error are both int[] so the native side can write back more than the single
     * String return.
     */
    public native static String importPFX(
            String containerName, String pin, boolean exportable, byte[] nonce, byte[] pfx, int pfxLength,
            long confKeyHandle, int[] provType, int[] error
    );

    public native static byte[] encryptData(
            byte[] password, int passwordLength, byte[] data, int dataLength, int[] dwLastError
    );

    public native static byte[] decryptData(
            byte[] password, int passwordLength, byte[] encryptedData, int encryptedDataLength, int[] dwLastError
    );

    public native static byte[] signCertificateRequest(
            String provName, int provType, String containerName, String pin, byte[] request, int requestLength,
            int[] dwLastError
    );

    public native static byte[] sign(
            int provType,
            long containerHandle,
            boolean isHash,
            byte[] data, int dataLength, int[] dwLastError
    );

    public native static byte[] signCms(
            long containerHandle,
            long certificateHandle,
            boolean detached,
            byte[] data, int dataLength, int[] dwLastError
    );

    public native static int setLogDebugMessages(boolean enabled);

    public native static void setLogLevel(int debugLevel);

    public native static int deleteKeyPair(String provName, int provType, String containerName);

    public native static String[] listKeys(String provName, int provType, int[] error);

    public native static int addEntropy(byte[] entropy);
    /**
     * The caller supplies the buffer. The native side can read its length from the array itself,
     * and there is no separate length parameter.
     */
    public native static int genNonce(byte[] buffer);

    public native static int installCertificate(String provName, int provType, String containerName, String pin, byte[] data, int dataLength);

    public native static int changePin(String provName, int provType, String containerName, String oldPin, String newPin);


    /**
     * Protocol values are distinct powers of two from 1 to 64, so each occupies its own bit.
     * CryptoKeyInitContext takes its protocolType as an int of this kind.
     */
    public static final int CRYPTOKEY_PROTOCOL_AUTH_KEY_SETUP = 1;

    public static final int CRYPTOKEY_PROTOCOL_KEY_GEN = 2;

    public static final int CRYPTOKEY_PROTOCOL_SIGN = 4;

    public static final int CRYPTOKEY_PROTOCOL_SECURE_STORAGE_KEY = 8;

    public static final int CRYPTOKEY_PROTOCOL_CREATE_REQUEST = 16;

    public static final int CRYPTOKEY_PROTOCOL_KEY_USAGE = 32;

    public static final int CRYPTOKEY_PROTOCOL_CHANGE_PIN = 64;

    /**
     * Option ids run consecutively from 1 to 44 with no gaps or repeats. They are a separate
     * sequence from the protocol values above, so 1 appears in both. CryptoKeyGetParam and
     * CryptoKeySetParam take optId as an int of this kind.
     */
    public static final int CRYPTOKEY_KCONF_PASSWORD = 1;

    public static final int CRYPTOKEY_SSK_CLIENT_A = 2;

    public static final int CRYPTOKEY_SSK_SERVER_B = 3;

    public static final int CRYPTOKEY_KEYGEN_SERVER_Q = 4;

    public static final int CRYPTOKEY_KEYGEN_CLIENT_COMMQ = 5;

    public static final int CRYPTOKEY_CLIENT_D_MASK = 6;

    public static final int CRYPTOKEY_SIGN_CLIENT_COMMQ = 7;

    public static final int CRYPTOKEY_SIGN_SERVER_R = 8;

    public static final int CRYPTOKEY_CLIENT_SIGNATURE = 9;

    public static final int CRYPTOKEY_MESSAGE = 10;

    public static final int CRYPTOKEY_MESSAGE_HASH = 11;

    public static final int CRYPTOKEY_SIGN_CLIENT_R = 12;

    public static final int CRYPTOKEY_SIGN_CLIENT_OP_R = 13;

    public static final int CRYPTOKEY_CLIENT_PUBLIC_KEY = 14;

    public static final int CRYPTOKEY_PKCS10_TEMPLATE = 15;

    public static final int CRYPTOKEY_CLIENT_TRANSPORT_KEY = 16;

    public static final int CRYPTOKEY_ENCRYPTED_AUTH_KEYS = 17;

    public static final int CRYPTOKEY_SERVER_TRANSPORT_KEY = 18;

    public static final int CRYPTOKEY_ENCRYPTED_KEY_CONF = 19;

    public static final int CRYPTOKEY_ENCRYPTED_KEY_AUTH = 20;

    public static final int CRYPTOKEY_PROTECTION_FLAGS = 21;

    public static final int CRYPTOKEY_AUTH_KEY_BLOB = 22;

    public static final int CRYPTOKEY_CONF_KEY_BLOB = 23;

    public static final int CRYPTOKEY_USER_ID = 24;

    public static final int CRYPTOKEY_AUTH_REQUEST = 25;

    public static final int CRYPTOKEY_KCONF_RESPONSE = 26;

    public static final int CRYPTOKEY_KAUTH_RESPONSE = 27;

    public static final int CRYPTOKEY_IS_SSK_FINALIZED = 28;

    public static final int CRYPTOKEY_AUTH_CONTEXT = 29;

    public static final int CRYPTOKEY_KEYGEN_OP_Q = 30;

    public static final int CRYPTOKEY_KEYGEN_CLIENT_Q = 31;

    public static final int CRYPTOKEY_SIGN_CLIENT_COMMR = 32;

    public static final int CRYPTOKEY_PASSWORD_POLICY = 33;

    public static final int CRYPTOKEY_IS_BIOMETRIC_ENABLED = 34;

    public static final int CRYPTOKEY_NONCE = 35;

    public static final int CRYPTOKEY_LOGGING = 36;

    public static final int CRYPTOKEY_QR_INIT = 37;

    public static final int CRYPTOKEY_QR_PASSWORD = 38;

    public static final int CRYPTOKEY_QR_INIT_RESPONSE = 39;

    public static final int CRYPTOKEY_KID = 40;

    public static final int CRYPTOKEY_KCONF_NEW_PASSWORD = 41;

    public static final int CRYPTOKEY_SSK_NEW_CLIENT_A = 42;

    public static final int CRYPTOKEY_SSK_NEW_SERVER_B = 43;

    public static final int CRYPTOKEY_CLIENT_NEW_D_MASK = 44;

    public native static int freeHandle(long hHandle);

    /**
     * kid and password are each paired with an explicit length. flags is a byte[] the native side
     * can read or fill, and error is a writable int[].
     */
    public native static byte[] exportKey(
            long keyHandle,
            byte[] kid, int kidLength,
            byte[] password, int passwordLength,
            int algId, byte[] flags, int[] error
    );

    public static final int ERROR_NOT_EXPORTABLE_KEY = 241;

    /**
     * The single long[] lets the native side hand back a key handle. Other methods such as
     * getPublicKeyInfo and generateHMAC accept a key handle as a long.
     */
    public native static int getTransportKey(long[] phKey);

    public native static int importEncryptedKey(
            byte[] kid, int kidLength, byte[] keyBlob,
            byte[] password, int passwordLength,
            long[] phKey, byte[] flags
    );

    public native static byte[] getPublicKeyInfo(long hKey, int[] error);

    public native static byte[] decryptEncryptedKey(
            long keyTransHandle,
            byte[] encryptionKey, int encryptionKeyLength, byte[] encryptedKey, int encryptedKeyLength, int[] error
    );


    /**
     * hmac is a caller-allocated output buffer. The int return carries the status rather than the
     * digest.
     */
    public native static int generateHMAC(
            long keyHandle,
            byte[] data, int dataLength,
            int algId, byte[] hmac
    );

    public native static int CryptoKeyResetContext(long phCryptoKey);

    /**
     * The long[] lets the native side hand back a context handle. Every other CryptoKey method
     * takes a long handle as its first argument.
     */
    public native static int CryptoKeyInitContext(long[] phCryptoKey, int protocolType);

    public native static int CryptoKeyReleaseContext(long phCryptoKey);

    public native static byte[] CryptoKeyGetParam(long phCryptoKey, int optId, int[] dwLastError);

    /**
     * The byte[] overload passes a value together with an explicit length.
     */
    public native static int CryptoKeySetParam(long phCryptoKey, int optId, byte[] optValue, int optLength);

    /**
     * The two overloads differ in arity, so any three-argument call resolves to this long version.
     * It passes a single 64-bit value instead of a buffer.
     */
    public native static int CryptoKeySetParam(long phCryptoKey, int optId, long optValuePtr);

    public native static int CryptoKeyPerform(long phCryptoKey);

    /**
     * errorInfo is an Object[], so the native side can place values of any reference type into it
     * alongside the int result.
     */
    public native static int checkForRoot(Object[] errorInfo);

}

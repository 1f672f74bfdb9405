/*
 * Stand-in for the native crypto library "wrapper" (libwrapper.so) declared by
 * ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper: each JNI method the SDK calls is forwarded, with the same
 * arguments, to the static method of the same name of ru.altatro.ckey.stubs.wrapper.NativeStandIn (all logic is Java).
 * The class is looked up through the class loader of NativeLibraryWrapper (JNI FindClass from a native method).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libwrapper.so wrapper.c
 */
#include <jni.h>

#define STAND_IN "ru/altatro/ckey/stubs/wrapper/NativeStandIn"
#define JNAME(n) Java_ru_altatro_ckey_sdk_v1_core_NativeLibraryWrapper_##n

static jmethodID find(JNIEnv *env, jclass *cls, const char *name, const char *sig) {
    *cls = (*env)->FindClass(env, STAND_IN);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

/* FWD(return type, Call...Method kind, C name, Java name, signature, (parameters), (arguments)) */
#define FWD(RET, KIND, CNAME, NAME, SIG, PARAMS, ARGS) \
    JNIEXPORT RET JNICALL JNAME(CNAME) PARAMS { \
        jclass c; jmethodID m = find(env, &c, NAME, SIG); \
        return m ? (*env)->CallStatic##KIND##Method ARGS : (RET) 0; \
    }
#define FWD_VOID(CNAME, NAME, SIG, PARAMS, ARGS) \
    JNIEXPORT void JNICALL JNAME(CNAME) PARAMS { \
        jclass c; jmethodID m = find(env, &c, NAME, SIG); \
        if (m) (*env)->CallStaticVoidMethod ARGS; \
    }

#define E JNIEnv *env, jclass k

FWD_VOID(closeContainer, "closeContainer", "(JJ)V",
    (E, jlong a, jlong b), (env, c, m, a, b))
FWD(jbyteArray, Object, createVKO, "createVKO", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[BI[BII[I)[B",
    (E, jstring a, jint b, jstring d, jstring e, jbyteArray f, jint g, jbyteArray h, jint i, jint j, jintArray l),
    (env, c, m, a, b, d, e, f, g, h, i, j, l))
FWD(jstring, Object, createKey, "createKey", "(Ljava/lang/String;IZLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;[I)Ljava/lang/String;",
    (E, jstring a, jint b, jboolean d, jstring e, jstring f, jstring g, jstring h, jintArray i),
    (env, c, m, a, b, d, e, f, g, h, i))
FWD(jbyteArray, Object, decryptCms, "decryptCms", "(JJ[BI[I)[B",
    (E, jlong a, jlong b, jbyteArray d, jint e, jintArray f), (env, c, m, a, b, d, e, f))
FWD(jbyteArray, Object, decryptXml, "decryptXml", "(JJI[BI[BI[I)[B",
    (E, jlong a, jlong b, jint d, jbyteArray e, jint f, jbyteArray g, jint h, jintArray i),
    (env, c, m, a, b, d, e, f, g, h, i))
FWD(jbyteArray, Object, exportPFX, "exportPFX", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[BJ[I)[B",
    (E, jstring a, jint b, jstring d, jstring e, jbyteArray f, jlong g, jintArray h), (env, c, m, a, b, d, e, f, g, h))
FWD(jbyteArray, Object, getCertificate, "getCertificate", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[I)[B",
    (E, jstring a, jint b, jstring d, jstring e, jintArray f), (env, c, m, a, b, d, e, f))
FWD(jint, Int, openContainer, "openContainer", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[J)I",
    (E, jstring a, jint b, jstring d, jstring e, jlongArray f), (env, c, m, a, b, d, e, f))
FWD(jstring, Object, importPFX, "importPFX", "(Ljava/lang/String;Ljava/lang/String;Z[B[BIJ[I[I)Ljava/lang/String;",
    (E, jstring a, jstring b, jboolean d, jbyteArray e, jbyteArray f, jint g, jlong h, jintArray i, jintArray j),
    (env, c, m, a, b, d, e, f, g, h, i, j))
FWD(jbyteArray, Object, encryptData, "encryptData", "([BI[BI[I)[B",
    (E, jbyteArray a, jint b, jbyteArray d, jint e, jintArray f), (env, c, m, a, b, d, e, f))
FWD(jbyteArray, Object, decryptData, "decryptData", "([BI[BI[I)[B",
    (E, jbyteArray a, jint b, jbyteArray d, jint e, jintArray f), (env, c, m, a, b, d, e, f))
FWD(jbyteArray, Object, signCertificateRequest, "signCertificateRequest", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[BI[I)[B",
    (E, jstring a, jint b, jstring d, jstring e, jbyteArray f, jint g, jintArray h), (env, c, m, a, b, d, e, f, g, h))
FWD(jbyteArray, Object, sign, "sign", "(IJZ[BI[I)[B",
    (E, jint a, jlong b, jboolean d, jbyteArray e, jint f, jintArray g), (env, c, m, a, b, d, e, f, g))
FWD(jbyteArray, Object, signCms, "signCms", "(JJZ[BI[I)[B",
    (E, jlong a, jlong b, jboolean d, jbyteArray e, jint f, jintArray g), (env, c, m, a, b, d, e, f, g))
FWD_VOID(setLogLevel, "setLogLevel", "(I)V",
    (E, jint a), (env, c, m, a))
FWD(jint, Int, deleteKeyPair, "deleteKeyPair", "(Ljava/lang/String;ILjava/lang/String;)I",
    (E, jstring a, jint b, jstring d), (env, c, m, a, b, d))
FWD(jobjectArray, Object, listKeys, "listKeys", "(Ljava/lang/String;I[I)[Ljava/lang/String;",
    (E, jstring a, jint b, jintArray d), (env, c, m, a, b, d))
FWD(jint, Int, addEntropy, "addEntropy", "([B)I",
    (E, jbyteArray a), (env, c, m, a))
FWD(jint, Int, genNonce, "genNonce", "([B)I",
    (E, jbyteArray a), (env, c, m, a))
FWD(jint, Int, installCertificate, "installCertificate", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;[BI)I",
    (E, jstring a, jint b, jstring d, jstring e, jbyteArray f, jint g), (env, c, m, a, b, d, e, f, g))
FWD(jint, Int, changePin, "changePin", "(Ljava/lang/String;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)I",
    (E, jstring a, jint b, jstring d, jstring e, jstring f), (env, c, m, a, b, d, e, f))
FWD(jint, Int, freeHandle, "freeHandle", "(J)I",
    (E, jlong a), (env, c, m, a))
FWD(jbyteArray, Object, exportKey, "exportKey", "(J[BI[BII[B[I)[B",
    (E, jlong a, jbyteArray b, jint d, jbyteArray e, jint f, jint g, jbyteArray h, jintArray i),
    (env, c, m, a, b, d, e, f, g, h, i))
FWD(jint, Int, getTransportKey, "getTransportKey", "([J)I",
    (E, jlongArray a), (env, c, m, a))
FWD(jint, Int, importEncryptedKey, "importEncryptedKey", "([BI[B[BI[J[B)I",
    (E, jbyteArray a, jint b, jbyteArray d, jbyteArray e, jint f, jlongArray g, jbyteArray h),
    (env, c, m, a, b, d, e, f, g, h))
FWD(jbyteArray, Object, getPublicKeyInfo, "getPublicKeyInfo", "(J[I)[B",
    (E, jlong a, jintArray b), (env, c, m, a, b))
FWD(jbyteArray, Object, decryptEncryptedKey, "decryptEncryptedKey", "(J[BI[BI[I)[B",
    (E, jlong a, jbyteArray b, jint d, jbyteArray e, jint f, jintArray g), (env, c, m, a, b, d, e, f, g))
FWD(jint, Int, generateHMAC, "generateHMAC", "(J[BII[B)I",
    (E, jlong a, jbyteArray b, jint d, jint e, jbyteArray f), (env, c, m, a, b, d, e, f))
FWD(jint, Int, CryptoKeyInitContext, "CryptoKeyInitContext", "([JI)I",
    (E, jlongArray a, jint b), (env, c, m, a, b))
FWD(jint, Int, CryptoKeyReleaseContext, "CryptoKeyReleaseContext", "(J)I",
    (E, jlong a), (env, c, m, a))
FWD(jbyteArray, Object, CryptoKeyGetParam, "CryptoKeyGetParam", "(JI[I)[B",
    (E, jlong a, jint b, jintArray d), (env, c, m, a, b, d))
FWD(jint, Int, CryptoKeySetParam__JI_3BI, "CryptoKeySetParam", "(JI[BI)I",
    (E, jlong a, jint b, jbyteArray d, jint e), (env, c, m, a, b, d, e))
FWD(jint, Int, CryptoKeySetParam__JIJ, "CryptoKeySetParam", "(JIJ)I",
    (E, jlong a, jint b, jlong d), (env, c, m, a, b, d))
FWD(jint, Int, CryptoKeyPerform, "CryptoKeyPerform", "(J)I",
    (E, jlong a), (env, c, m, a))

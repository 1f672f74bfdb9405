/*
 * Runs the client half of a two-round key generation on one native context, driven by the server's
 * replies. The key-generation reply is fed into the context, and the derived values go to the
 * presign call. The presign answer is fed back in, and the second set of outputs goes to postsign.
 * The err slot and the context handle are shared by both rounds, and each native step runs only
 * while err[0] is still zero. Along each path the context is released once: right after the second
 * Perform succeeds, or in one of this class's error methods.
 */
package ru.altatro.ckey.sdk.v1;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;

/**
 * Continues the distributed key generation for a certificate request in the CryptoKey context (algid 16)
 * once the server has sent its key share:
 * Set 4 (server Q), Perform, Get 14 (client public key) and Get 30 (opening of Q) go to presign;
 * its answer gives Set 8 (server R) and Set 10 (message), Perform, Get 31 (client Q), Get 13 (opening of R)
 * and Get 9 (client signature), which go to postsign, and Get 6 gives the client d-mask kept in the KeyInfo.
 */
class DskKeyGenerationCallback implements ProtocolCryptoKey.DskGenKeyCallback {
    private static final String TAG = "BaseCertificatesManagerNonQual";

    /**
     * Single status slot passed in by the creator, so the creator sees the same value; every
     * native call writes it, and get() reads it to skip work once a step has failed.
     */
    final int[] err;
    /**
     * Native context handle; it must stay open through the presign round because signRequest sets
     * more values on it.
     */
    final long context;
    final SignCertificateRequestCallback callback;
    final KeysSource keysSource;
    final NetworkManager networkManager;
    final User user;
    final Certificate req;
    final KeyInfo keyInfo;
    final CKeyCore core;

    DskKeyGenerationCallback(int[] err, long context, SignCertificateRequestCallback callback, KeysSource keysSource,
                             NetworkManager networkManager, User user, Certificate req, KeyInfo keyInfo, CKeyCore core) {
        this.err = err;
        this.context = context;
        this.callback = callback;
        this.keysSource = keysSource;
        this.networkManager = networkManager;
        this.user = user;
        this.req = req;
        this.keyInfo = keyInfo;
        this.core = core;
    }

    @Override
    public void onTaskCreated(AsyncTask task) {
        // Every network task is forwarded to the caller's callback in turn: first this
        // key-generation task, then the presign task, then the postsign task.
        CallbackInvoker.notifyTaskCreated(callback, task);
    }

    @Override
    public void success(@NonNull GenKeyResponse response) {
        // A reply without a key share is reported as NetworkError 12; errorDescription is only
        // logged, and error() also releases the context.
        if (response.serverKey == null) {
            Logger.error(TAG, "No server key share: " + response.errorDescription);
            error(new NetworkError(12));
            return;
        }
        Logger.verbose(TAG, "CryptoKeySetParam with CRYPTOKEY_KEYGEN_SERVER_Q: " + NativeLibraryWrapper.CRYPTOKEY_KEYGEN_SERVER_Q);
        err[0] = NativeLibraryWrapper.CryptoKeySetParam(context, NativeLibraryWrapper.CRYPTOKEY_KEYGEN_SERVER_Q, response.serverKey, response.serverKey.length);
        // Perform runs only if setting Q succeeded, so err[0] keeps the first nonzero status from
        // either call.
        if (err[0] == 0) err[0] = NativeLibraryWrapper.CryptoKeyPerform(context);
        // Both reads may be issued before the status check because get() returns null without
        // calling native code once err[0] is nonzero; the check that follows therefore covers
        // SetParam, Perform and both reads.
        final byte[] clientPublicKey = get(NativeLibraryWrapper.CRYPTOKEY_CLIENT_PUBLIC_KEY);
        final byte[] opQ = get(NativeLibraryWrapper.CRYPTOKEY_KEYGEN_OP_Q);
        if (err[0] != 0) {
            // Error 37 carries the native status as its second argument.
            error(new Error(37, err[0]));
            return;
        }

        // The anonymous callback sends both error kinds to this object's error methods, so a
        // presign failure still releases the context.
        networkManager.dskPreSign(user, req.requestId, clientPublicKey, opQ, new ProtocolCryptoKey.PreSignRequestCallback() {
            @Override
            public void onTaskCreated(AsyncTask task) {
                CallbackInvoker.notifyTaskCreated(callback, task);
            }

            @Override
            public void success(@NonNull PreSignRequestResponse response) {
                signRequest(response);
            }

            @Override
            public void error(Error e) {
                DskKeyGenerationCallback.this.error(e);
            }

            @Override
            public void error(NetworkError e) {
                DskKeyGenerationCallback.this.error(e);
            }
        });
    }

    /**
     * Needs both the server R value and the message; they are set in that order before the second
     * Perform, and then four outputs are read from the same context.
     */
    private void signRequest(PreSignRequestResponse response) {
        if (response.serverPublicKey == null || response.message == null) {
            Logger.error(TAG, "Incomplete presign answer: " + response.errorDescription);
            error(new NetworkError(12));
            return;
        }
        Logger.verbose(TAG, "CryptoKeySetParam with CRYPTOKEY_SIGN_SERVER_R and CRYPTOKEY_MESSAGE");
        err[0] = NativeLibraryWrapper.CryptoKeySetParam(context, NativeLibraryWrapper.CRYPTOKEY_SIGN_SERVER_R, response.serverPublicKey, response.serverPublicKey.length);
        // Each later step runs only while the status is still zero, matching the chain in
        // success().
        if (err[0] == 0) err[0] = NativeLibraryWrapper.CryptoKeySetParam(context, NativeLibraryWrapper.CRYPTOKEY_MESSAGE, response.message, response.message.length);
        if (err[0] == 0) err[0] = NativeLibraryWrapper.CryptoKeyPerform(context);
        final byte[] clientQ = get(NativeLibraryWrapper.CRYPTOKEY_KEYGEN_CLIENT_Q);
        final byte[] opR = get(NativeLibraryWrapper.CRYPTOKEY_SIGN_CLIENT_OP_R);
        final byte[] signature = get(NativeLibraryWrapper.CRYPTOKEY_CLIENT_SIGNATURE);
        // The d-mask is read while the context is still open and is captured by the postsign
        // callback; it is saved only if postsign returns a certificate.
        final byte[] dMask = get(NativeLibraryWrapper.CRYPTOKEY_CLIENT_D_MASK);
        if (err[0] != 0) {
            error(new Error(37, err[0]));
            return;
        }
        // Released here on the success path; from this point on, failures call the report methods
        // directly instead of this object's error methods, which would release the context again.
        NativeLibraryWrapper.CryptoKeyReleaseContext(context);

        networkManager.dskPostSign(user, req.requestId, clientQ, opR, signature, new CertificateNetworkCallback() {
            @Override
            public void onTaskCreated(AsyncTask task) {
                CallbackInvoker.notifyTaskCreated(callback, task);
            }

            @Override
            public void success(Certificate certificate) {
                Logger.info(TAG, "Got signed request data");
                // KeyInfo is completed only after the server returns the signed certificate, with
                // the d-mask stored as base64.
                keyInfo.requestId = req.requestId;
                keyInfo.keysSourceIdentifier = keysSource.getIdentifier();
                keyInfo.dskClientDmask = BytesUtils.encodeBase64(dMask);
                // If the KeyInfo cannot be persisted, the request is reported as failed with Error
                // 6, even though postsign already returned a certificate.
                if (core.storageManager.addKeyInfo(keyInfo)) {
                    CallbackInvoker.finishWithSuccess(callback, user, certificate, keysSource);
                } else {
                    BaseCertificatesManagerNonQual.reportSignError(callback, new Error(6), keysSource);
                }
            }

            @Override
            public void error(NetworkError e) {
                // Calls the report method directly rather than error(NetworkError), because the
                // context was already released before postsign.
                BaseCertificatesManagerNonQual.reportNetworkSignError(callback, e, keysSource);
            }
        });
    }

    /**
     * Returns null and leaves err[0] untouched once an earlier step failed; otherwise err is
     * handed to the native getter, which can set a new status. Example: if SetParam returns 5,
     * Perform and every following get are skipped, and all outputs stay null.
     */
    private byte[] get(int id) {
        return err[0] != 0 ? null : NativeLibraryWrapper.CryptoKeyGetParam(context, id, err);
    }

    @Override
    public void error(Error e) {
        // Releases the native context before reporting, so each failure that reaches this method
        // frees it.
        NativeLibraryWrapper.CryptoKeyReleaseContext(context);
        BaseCertificatesManagerNonQual.reportSignError(callback, e, keysSource);
    }

    @Override
    public void error(NetworkError e) {
        NativeLibraryWrapper.CryptoKeyReleaseContext(context);
        BaseCertificatesManagerNonQual.reportNetworkSignError(callback, e, keysSource);
    }
}

/*
 * Static entry points drive the client side of the certificate lifecycle. They create a
 * certificate request on the server and sign it with locally stored keys or a distributed key.
 * They install the issued certificate, check whether it is installed or usable on this device, and
 * export, import or delete a PFX copy of its keys. Each public method first requires
 * CKey.getInstance() to be non-null, checks the user, the certificate and the KeyInfo entries from
 * core.storageManager, and only then calls native code through NativeLibraryWrapper or the server
 * through core.networkManager. Apart from the two synchronous checks, which return an Error whose
 * type 0 means yes, results reach callers only through callbacks passed to CallbackInvoker, the
 * two report helpers, the network manager or core.coordinator. Signing and pin-based installation
 * do their native work on a newly started thread, so those callbacks arrive after the call has
 * returned.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.ImportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.PfxNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Method class to sign certificate requests
 */
public abstract class BaseCertificatesManagerNonQual extends CallbackInvoker {
    /**
     * Checks only that the SDK is initialised and leaves all other checks and the callback to
     * networkManager.createCertificate. Unlike the other entry points, it reports the
     * uninitialised case as a NetworkError with code 113.
     */
    public static void createCertificate(@NonNull User user,
                                               int caId,
                                         @NonNull String templateId,
                                         @NonNull Map<String, String> dn,
                                         boolean isClient,
                                         @Nullable CertificateNetworkCallback callback)
    {
        Logger.debug("BaseCertificatesManagerNonQual", "createCertificate() for " + user);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new NetworkError(113));
            return;
        }

        CKey.getInstance().core.networkManager.createCertificate(user, caId, templateId, dn, isClient, callback);
    }

    /**
     * Checks run on the caller's thread, and a failure is reported through reportSignError, which
     * posts to the UI thread. A worker thread is started only after every check passes. Every
     * error, including later network errors, is reported together with the keysSource passed in
     * here.
     */
    public static void signCertificateRequest(@NonNull User user,
                                              @NonNull Certificate req,
                                              @NonNull KeyInfo keyInfo,
                                              @NonNull KeysSource keysSource,
                                              @Nullable SignCertificateRequestCallback callback)
    {
        Logger.debug("BaseCertificatesManagerNonQual", "signCertificateRequest() for " + user + "; request id = " + req.requestId);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            reportSignError(callback, new Error(53), keysSource);
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        if (!user.isReadyToSign())
        {
            // A user who is not ready to sign is rejected with code 13 before any storage lookup.
            reportSignError(callback, new Error(13), keysSource);
            return;
        }

        // The distributed-key path needs both conditions. A cryptokey user with any other source
        // type still takes the pin-based path, including the storage check and pin resolution.
        boolean isDistributeKey = user.getAuthKeyType() == AuthKeyType.cryptokey && keysSource instanceof KeysSourceDistributeKey;
        Logger.verbose("BaseCertificatesManagerNonQual", isDistributeKey ? "Detect distribute key source" : "Detect legacy key source");

        //Checking if the supplied keyInfo is in storage
        if (!isDistributeKey) {
            // The lookup uses keyInfo.userId rather than user.userId, and a match relies on
            // KeyInfo.equals. The distributed-key path skips this check completely.
            List<KeyInfo> storedInfos = core.storageManager.listKeysForUser(keyInfo.userId);
            boolean found = false;
            for (KeyInfo stored : storedInfos) {
                if (stored.equals(keyInfo)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A key missing from storage gets the same code 34 as the failed request
                // conditions below.
                reportSignError(callback, new Error(34), keysSource);
                return;
            }
        }

        //Check conditions
        boolean conditionsValid =
                req.isClient &&
                        req.state == Certificate.State.sign_wait &&
                        req.type == Certificate.Type.Req &&
                        (keyInfo.requestId == null || keyInfo.requestId.equals(req.requestId));

        // The request must be client-side, in sign_wait and of type Req. The keys must be unbound
        // (requestId null) or already bound to this request. For example, keyInfo.requestId "A"
        // against req.requestId "B" fails here with code 34.
        if (!conditionsValid) {
            reportSignError(callback, new Error(34), keysSource);
            return;
        }

        // From here on, work runs off the caller's thread. The lambda captures core, user, req,
        // keyInfo, keysSource and callback, and the method returns as soon as the thread starts.
        new Thread(() ->
        {
            //Check keys source and generate Pin
            String pin = null;
            // Only the pin-based path resolves a pin, so the distributed-key path continues with
            // pin still null.
            if (!isDistributeKey) {
                if (keysSource instanceof KeysSourceLocalGeneric) {
                    // For local generic sources the pin is derived from user.userId, the same
                    // derivation used by installCertificate and by the PFX export and import
                    // defaults.
                    pin = KeyInfo.generatePin(user.userId);
                } else if (keysSource instanceof KeysSourcePinAccessible) {
                    pin = ((KeysSourcePinAccessible) keysSource).getPin();
                } else {
                    // Any other source type leaves pin null, so the check below ends the call with
                    // code 4.
                    Logger.warning("BaseCertificatesManagerNonQual", "Pin missed");
                }

                // Both a null and an empty pin are rejected with code 4.
                if (pin == null || pin.isEmpty()) {
                    reportSignError(callback, new Error(4), keysSource);
                    return;
                }
            }
            Logger.info("BaseCertificatesManagerNonQual", "Conditions checked, signing request");

            // The pin is used only when the call goes to signRequestWithPin;
            // requestSigningWithCryptoKey takes no pin.
            if (isDistributeKey) {
                //Check key and request presence and generate CommQ
                BaseCertificatesManagerNonQual.requestSigningWithCryptoKey(core, user, req, keyInfo, keysSource, callback);
            } else {
                //Execute signing
                BaseCertificatesManagerNonQual.signRequestWithPin(core, user, req, keyInfo, pin, keysSource, callback);
            }
        }).start();
    }

    /**
     * Creates a native request-creation context, reads the client CommQ parameter from it and
     * sends those bytes to networkManager.generateDskKey. On success the context is not released
     * here. It is handed, together with the err array, core, user, req, keyInfo and keysSource, to
     * DskKeyGenerationCallback, which receives the outcome of the server call.
     */
    private static void requestSigningWithCryptoKey(@NonNull CKeyCore core,
                                                    @NonNull User user,
                                                    @NonNull Certificate req,
                                                    @NonNull KeyInfo keyInfo,
                                                    @NonNull KeysSource keysSource,
                                                    @Nullable SignCertificateRequestCallback callback)
    {
        // This is reached only when the user's auth key type is cryptokey, which is checked by the
        // caller.
        ProtocolCryptoKey protocol = (ProtocolCryptoKey) user.protocol;

        // A one-element out parameter that the native calls fill with their error code. It is
        // reused by both calls below and then passed on to the callback.
        int[] err = new int[1];
        long context = protocol.createContext(NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_CREATE_REQUEST, err);
        // A zero context means creation failed, and there is nothing to release yet. The native
        // code in err[0] is reported under code 37.
        if (context == 0) {
            reportSignError(callback, new Error(37, err[0]), keysSource);
            return;
        }

        Logger.verbose("BaseCertificatesManagerNonQual", "CryptoKeyGetParam with CRYPTOKEY_KEYGEN_CLIENT_COMMQ: " + NativeLibraryWrapper.CRYPTOKEY_KEYGEN_CLIENT_COMMQ);

        //Obtain client CommQ
        byte[] bytes = NativeLibraryWrapper.CryptoKeyGetParam(context, NativeLibraryWrapper.CRYPTOKEY_KEYGEN_CLIENT_COMMQ, err);
        // The context already exists at this point, so it is released before the error is
        // reported, unlike the failure above.
        if (err[0] != 0) {
            NativeLibraryWrapper.CryptoKeyReleaseContext(context);
            reportSignError(callback, new Error(37, err[0]), keysSource);
            return;
        }

        NetworkManager networkManager = core.networkManager;
        networkManager.generateDskKey(user, req.requestId, bytes, keyInfo, new DskKeyGenerationCallback(err, context, callback, keysSource, networkManager, user, req, keyInfo, core));
    }

    /**
     * Decodes the base64 request, signs it natively in the container that keyInfo names with the
     * given pin, and binds the keys to the request if they were unbound. It then uploads the
     * signed bytes, and the network outcome is relayed to callback with keysSource attached.
     */
    private static void signRequestWithPin(@NonNull CKeyCore core,
                                           User user,
                                           Certificate req,
                                           KeyInfo keyInfo,
                                           String pin,
                                           KeysSource keysSource,
                                           SignCertificateRequestCallback callback) {
        // If req.content fails to decode, the call below cannot receive valid input;
        // content.length is passed alongside the array.
        byte[] content = BytesUtils.decodeBase64(req.content);

        int[] err = new int[1];
        byte[] signedContent = NativeLibraryWrapper.signCertificateRequest(keyInfo.provName, keyInfo.provType, keyInfo.containerName, pin, content, content.length, err);
        // A null result signals failure, and err[0] holds the native code reported under code 37.
        if (signedContent == null) {
            reportSignError(callback, new Error(37, err[0]), keysSource);
            return;
        }

        // On the first request for these keys, requestId is recorded and persisted before the
        // upload. The keyless installCertificate overload later finds the keys by this requestId.
        // If persistence fails, the call ends with code 6 and nothing is uploaded.
        if (keyInfo.requestId == null) {
            //Current installed keys for which this is the first request
            keyInfo.requestId = req.requestId;
            boolean success = core.storageManager.updateKeyInfo(keyInfo);
            if (!success) {
                reportSignError(callback, new Error(6), keysSource);
                return;
            }
        }

        Logger.info("BaseCertificatesManagerNonQual", "Signed certificate request: " + BytesUtils.toHexString(signedContent));
        // Adapts CertificateNetworkCallback to SignCertificateRequestCallback. Task creation is
        // forwarded unchanged, while success and error both gain the keys source the caller chose.
        core.networkManager.createSignedCertificate(user, req.caId, req.requestId, req.subjectDN, signedContent, new CertificateNetworkCallback() {
            @Override
            public void onTaskCreated(AsyncTask task) {
                CallbackInvoker.notifyTaskCreated(callback, task);
            }

            @Override
            public void success(Certificate certificate) {
                Logger.info("BaseCertificatesManagerNonQual", "Got signed request data");
                CallbackInvoker.finishWithSuccess(callback, user, certificate, keysSource);
            }

            @Override
            public void error(NetworkError error) {
                reportNetworkSignError(callback, error, keysSource);
            }
        });
    }

    /**
     * The certificate must have an id, be client-side, and be active or out_of_order, and keyInfo
     * must equal a stored entry for keyInfo.userId. Distributed keys only record the certificate
     * binding. Every other source needs a pin and a native install on a worker thread before the
     * binding is saved.
     */
    public static void installCertificate(@NonNull User user,
                                          @NonNull Certificate certificate,
                                          @NonNull KeyInfo keyInfo,
                                          @NonNull KeysSource keysSource,
                                          @Nullable UserCallback callback) {
        Logger.debug("BaseCertificatesManagerNonQual", "installCertificate() for " + user + "; certificate id = " + certificate.certificateId + " keys source = " + keysSource);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        //Checking the certificate for installation
        if (    certificate.certificateId == null
                || !certificate.isClient
                || (certificate.state != Certificate.State.active && certificate.state != Certificate.State.out_of_order))
        {
            // Requests still in sign_wait, or certificates in any other state than active or
            // out_of_order, end here with code 34 before storage is read.
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }

        //Checking if the supplied keyInfo is in storage
        List<KeyInfo> storedInfos = core.storageManager.listKeysForUser(keyInfo.userId);
        // Every branch inside the matching entry returns, so only the first equal entry is used.
        // The final error below is reached only when no entry matches.
        for (KeyInfo stored : storedInfos) {
            if (stored.equals(keyInfo)) {
                //Check keys source
                boolean isDistributeKey = user.getAuthKeyType() == AuthKeyType.cryptokey && keysSource instanceof KeysSourceDistributeKey;
                Logger.verbose("BaseCertificatesManagerNonQual", isDistributeKey ? "Detect distribute key source" : "Detect legacy key source");

                // For distributed keys there is no native install and no pin. Only certificateId
                // and the source identifier are written to keyInfo and persisted, synchronously on
                // the caller's thread.
                if (isDistributeKey) {
                    //Just save KeyInfo
                    keyInfo.certificateId = certificate.certificateId;
                    keyInfo.keysSourceIdentifier = keysSource.getIdentifier();
                    boolean success = core.storageManager.updateKeyInfo(keyInfo);
                    if (success)
                    {
                        CallbackInvoker.finishWithSuccess(callback, user);
                    }
                    else
                    {
                        CallbackInvoker.finishWithError(callback, new Error(6));
                    }
                    return;
                }

                //Or check keys source and generate Pin
                String pin = null;

                // Unlike signCertificateRequest, any other source type leaves pin null here
                // without a warning, and the call ends with code 4.
                if (keysSource instanceof KeysSourceLocalGeneric) {
                    pin = KeyInfo.generatePin(user.userId);
                } else if (keysSource instanceof KeysSourcePinAccessible) {
                    pin = ((KeysSourcePinAccessible) keysSource).getPin();
                }

                if (pin == null || pin.isEmpty()) {
                    CallbackInvoker.finishWithError(callback, new Error(4));
                    return;
                }
                Logger.info("BaseCertificatesManagerNonQual", "Conditions checked, installing certificate");

                //Installing the certificate requires a pin
                String finalPin = pin;
                // The native install and the storage update run on a new thread; the method
                // returns right after starting it.
                new Thread(() ->
                {
                    byte[] contentBytes = BytesUtils.decodeBase64(certificate.getContent());

                    //Finally we can install
                    int res = NativeLibraryWrapper.installCertificate(keyInfo.provName, keyInfo.provType, keyInfo.containerName, finalPin, contentBytes, contentBytes.length);
                    Logger.info("BaseCertificatesManagerNonQual", "Installed certificate with result: " + res);
                    // A result of 0 means the certificate was installed. Only then are the
                    // certificate id and source identifier written to keyInfo and persisted. Any
                    // other result is passed on as the native detail of code 37.
                    if (res == 0) {
                        keyInfo.certificateId = certificate.certificateId;
                        keyInfo.keysSourceIdentifier = keysSource.getIdentifier();
                        boolean success = core.storageManager.updateKeyInfo(keyInfo);
                        if (success)
                        {
                            CallbackInvoker.finishWithSuccess(callback, user);
                        } else
                        {
                            CallbackInvoker.finishWithError(callback, new Error(6));
                        }
                    } else
                    {
                        CallbackInvoker.finishWithError(callback, new Error(37, res));
                    }
                }).start();
                return;
            }
        }

        // This is reached only when keyInfo equals none of the stored entries for its userId.
        CallbackInvoker.finishWithError(callback, new Error(34));
    }

    /**
     * Answers synchronously. It returns type 0 when any stored KeyInfo for user.userId carries
     * this certificateId, 54 when none does, and 53 when the SDK is not initialised. For example,
     * stored ids [null, "C1"] against certificate "C1" give 0.
     */
    public static Error isCertificateInstalled(@NonNull User user,
                                               @NonNull Certificate certificate)
    {
        Logger.debug("BaseCertificatesManagerNonQual", "isCertificateInstalled() for " + user + "; certificate id = " + certificate.certificateId);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            return new Error(53);
        }
        final CKeyCore core = CKey.getInstance().core;

        List<KeyInfo> keyInfos = core.storageManager.listKeysForUser(user.userId);
        for (KeyInfo keyInfo: keyInfos)
        {
            // Entries with a null certificateId are skipped, so keys that are only bound to a
            // request never count as installed.
            if (keyInfo.certificateId != null && keyInfo.certificateId.equals(certificate.certificateId))
            {
                return new Error(0);
            }
        }
        return new Error(54);
    }

    /**
     * Matches keys by requestId instead of certificateId, so keys that signed the request count as
     * present even before the certificate is installed. It returns 0 for present, 55 for absent,
     * 34 for a missing requestId and 53 when the SDK is not initialised.
     */
    public static Error isCertificateAccessibleOnThisDevice(@NonNull User user,
                                                            @NonNull Certificate certificate)
    {
        Logger.debug("BaseCertificatesManagerNonQual", "isCertificateAccessibleOnThisDevice() for " + user + "; certificate id = " + certificate.certificateId);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            return new Error(53);
        }
        final CKeyCore core = CKey.getInstance().core;

        // Certificates that are not client-side are reported as accessible without any storage
        // lookup.
        if (!certificate.isClient)
        {
            return new Error(0);
        }

        if (certificate.requestId == null)
        {
            Logger.warning("BaseCertificatesManagerNonQual", "Request id is null, cannot check certificate presence on the device");
            return new Error(34);
        }

        List<KeyInfo> keyInfos = core.storageManager.listKeysForUser(user.userId);
        for (KeyInfo keyInfo: keyInfos)
        {
            if (keyInfo.requestId != null && keyInfo.requestId.equals(certificate.requestId))
            {
                return new Error(0);
            }
        }
        return new Error(55);
    }

    /**
     * Checks run in a fixed order, and the first one that fails decides the code. These are 13 for
     * a user not ready, 34 for the wrong type, not client, already archived or not installed, 35
     * for keys not found, 47 for keys not exportable, 52 for a cryptokey user, 4 for a missing
     * pin, and 37 for native failures. Success and network errors come from archiveCertificate.
     */
    public static void exportPfx(@NonNull User user,
                                 @NonNull Certificate certificate,
                                 @Nullable String containerPin,
                                 @Nullable String pfxPin,
                                 @Nullable ExportPfxCallback callback) {
        Logger.debug("BaseCertificatesManagerNonQual", "exportPfx() for " + user + "; certificate id = " + certificate.certificateId);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        //Check if the user is free and the transport is ready
        if (!user.isReadyToSign())
        {
            CallbackInvoker.finishWithError(callback, new Error(13));
            return;
        }

        //Conditions for a normal client certificate having signature access and not yet exported
        if (certificate.type != Certificate.Type.Crt)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The passed object is a request: " + certificate);
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }
        if (!certificate.isClient)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The signature keys are not stored on the device and thus cannot be exported");
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }
        if (certificate.isArchived)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The signature keys have already been exported and thus cannot be re-exported");
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }
        // This reuses the synchronous check, which reads storage once more. Any result other than
        // 0, including its 53, counts as not installed.
        if (isCertificateInstalled(user, certificate).getType() != 0)
        {
            Logger.error("BaseCertificatesManagerNonQual", "This certificate has not been installed yet and cannot be exported");
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }

        //Find the keys
        Logger.info("BaseCertificatesManagerNonQual", "Searching for keys");
        KeyInfo keyInfo = null;
        List<KeyInfo> storedInfos = core.storageManager.listKeysForUser(user.userId);
        for (KeyInfo stored : storedInfos) {
            // Keys are located by the certificate id they were bound to during installation, not
            // by requestId.
            if (certificate.certificateId.equals(stored.certificateId))
            {
                keyInfo = stored;
                break;
            }
        }
        if (keyInfo == null)
        {
            Logger.error("BaseCertificatesManagerNonQual", "KeyInfo for certificate " + certificate.certificateId + " is not found. Very awkward");
            CallbackInvoker.finishWithError(callback, new Error(35));
            return;
        }

        if (!keyInfo.isExportable)
        {
            Logger.error("BaseCertificatesManagerNonQual", "Found keys are not exportable");
            CallbackInvoker.finishWithError(callback, new Error(47));
            return;
        }

        //Distribute key disable export action
        if (user.getAuthKeyType() == AuthKeyType.cryptokey)
        {
            // This comes after the exportability check, so a cryptokey user whose keys are not
            // exportable gets 47, not 52.
            CallbackInvoker.finishWithError(callback, new Error(52));
            return;
        }

        //Generate nonce
        Logger.info("BaseCertificatesManagerNonQual", "Generating nonce");
        // A 32-byte nonce is filled natively. The same array goes to both exportPFX and
        // archiveCertificate.
        byte[] nonce = new byte[32];
        int sdkError = NativeLibraryWrapper.genNonce(nonce);
        if (sdkError != 0)
        {
            Logger.error("BaseCertificatesManagerNonQual", "Failed to acquire nonce");
            CallbackInvoker.finishWithError(callback, new Error(37, sdkError));
            return;
        }

        //Generate pin
        if (containerPin == null) {
            // With no pin supplied, the pin is derived from user.userId, as for local generic
            // sources. The following check rejects only a null pin, not an empty one.
            containerPin = KeyInfo.generatePin(user.userId);
        }

        if (containerPin == null) {
            Logger.error("BaseCertificatesManagerNonQual", "PIN for container is null");
            CallbackInvoker.finishWithError(callback, new Error(4));
            return;
        }

        //Perform SDK operation
        int[] errContainer = new int[1];
        // The cast requires the user's protocol to be a ProtocolSdk. errContainer is filled with
        // the native code when null is returned.
        byte[] exportData = NativeLibraryWrapper.exportPFX(keyInfo.provName, keyInfo.provType, keyInfo.containerName, containerPin, nonce, HandleRegistry.getPointerOrZero(((ProtocolSdk) user.protocol).confHandle), errContainer);
        if (exportData == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Failed to get PFX with error " + errContainer[0]);
            Error error;
            // The native not-exportable code is mapped to 47, the same code as the isExportable
            // check above. Every other native code is wrapped in 37.
            if (errContainer[0] == NativeLibraryWrapper.ERROR_NOT_EXPORTABLE_KEY)
            {
                error = new Error(47);
            }
            else
            {
                error = new Error(37, errContainer[0]);
            }
            CallbackInvoker.finishWithError(callback, error);
            return;
        }

        // The callback is passed straight to the network manager, which reports the final success
        // or error.
        core.networkManager.archiveCertificate(user, certificate.certificateId, exportData, nonce, pfxPin, callback);
    }

    /**
     * The opposite of exportPfx. The certificate must be client-side, archived and not accessible
     * here. The PFX is fetched from the server with a fresh nonce and imported natively into a new
     * container, the certificate is installed into it, and a new KeyInfo is stored. Codes before
     * the network call match those of exportPfx.
     */
    public static void importPfx(@NonNull User user,
                                @NonNull Certificate certificate,
                                @Nullable String containerPin,
                                @Nullable String pfxPin,
                                @Nullable ImportPfxCallback callback) {
        Logger.debug("BaseCertificatesManagerNonQual", "importPfx() for " + user + "; certificate id = " + certificate.certificateId);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        //Check if the user is free and the transport is ready
        if (!user.isReadyToSign())
        {
            CallbackInvoker.finishWithError(callback, new Error(13));
            return;
        }

        //Conditions for a client certificate whose keys have been exported
        if (certificate.type != Certificate.Type.Crt)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The passed object is a request: " + certificate);
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }
        if (!certificate.isClient)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The signature keys have never been stored on the device and thus cannot be imported");
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }
        if (!certificate.isArchived)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The signature keys have not been exported and thus cannot be imported");
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }
        // The check is by requestId, so keys that only signed this certificate's request also
        // block the import.
        if (isCertificateAccessibleOnThisDevice(user, certificate).getType() == 0)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The signature keys are already available on this device and cannot be imported");
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }

        //Distribute key disable import action
        if (user.getAuthKeyType() == AuthKeyType.cryptokey)
        {
            CallbackInvoker.finishWithError(callback, new Error(52));
            return;
        }

        //Generate nonce
        Logger.info("BaseCertificatesManagerNonQual", "Generating nonce");
        byte[] nonce = new byte[32];
        int sdkError = NativeLibraryWrapper.genNonce(nonce);
        if (sdkError != 0)
        {
            Logger.error("BaseCertificatesManagerNonQual", "Failed to acquire nonce");
            CallbackInvoker.finishWithError(callback, new Error(37, sdkError));
            return;
        }

        //Generate pin
        if (containerPin == null) {
            containerPin = KeyInfo.generatePin(user.userId);
        }

        if (containerPin == null) {
            Logger.error("BaseCertificatesManagerNonQual", "PIN for container is null");
            CallbackInvoker.finishWithError(callback, new Error(4));
            return;
        }

        // containerPin may be reassigned above, so a final copy is needed to capture it in the
        // anonymous callback.
        final String finalContainerPin = containerPin;

        //To start we need to load the pfx from pfx storage
        core.networkManager.exportPfx(user, certificate.certificateId, nonce, pfxPin, new PfxNetworkCallback() {
            @Override
            public void success(byte[] exportData) {
                // The new entry is bound to both the request and the certificate id. Once it is
                // saved, isCertificateInstalled and isCertificateAccessibleOnThisDevice both find
                // it.
                KeyInfo keyInfo = new KeyInfo(user.userId);
                keyInfo.requestId = certificate.requestId;
                keyInfo.certificateId = certificate.certificateId;

                int[] nativeErrorCode = new int[1];

                int[] provTypeContainer = new int[1];
                // containerName and isExportable are whatever the fresh KeyInfo holds. The native
                // call returns the full container name and fills provTypeContainer with the
                // provider type.
                String containerName = NativeLibraryWrapper.importPFX(keyInfo.containerName, finalContainerPin, keyInfo.isExportable, nonce, exportData, exportData.length, HandleRegistry.getPointerOrZero(((ProtocolSdk) user.protocol).confHandle), provTypeContainer, nativeErrorCode);
                // Failure is detected through nativeErrorCode rather than through a null name.
                if (nativeErrorCode[0] != 0) {
                    Logger.error("BaseCertificatesManagerNonQual", "Failed to import PFX with result " + nativeErrorCode[0]);
                    CallbackInvoker.finishWithError(callback, new Error(37, nativeErrorCode[0]));
                    return;
                }

                Logger.info("BaseCertificatesManagerNonQual", "Assigned full container name " + containerName);
                // These must be set before the install below, which addresses the container by
                // provName, provType and containerName.
                keyInfo.provType = provTypeContainer[0];
                keyInfo.containerName = containerName;

                //Installing the certificate
                byte[] contentBytes = BytesUtils.decodeBase64(certificate.getContent());

                //Finally we can install
                int res = NativeLibraryWrapper.installCertificate(keyInfo.provName, keyInfo.provType, keyInfo.containerName, finalContainerPin, contentBytes, contentBytes.length);
                Logger.info("BaseCertificatesManagerNonQual", "Installed certificate with result: " + res);
                // A failed install returns before addKeyInfo, so the imported container is not
                // recorded in storage.
                if (res != 0) {
                    CallbackInvoker.finishWithError(callback, new Error(37, res));
                    return;
                }

                //Now save keys
                boolean saveResult = core.storageManager.addKeyInfo(keyInfo);
                if (!saveResult) {
                    Logger.error("BaseCertificatesManagerNonQual", "Failed to save key info");
                    CallbackInvoker.finishWithError(callback, new Error(6));
                    return;
                }

                CallbackInvoker.finishWithSuccess(callback);
            }

            @Override
            public void error(NetworkError error) {
                // Network errors are forwarded unchanged as the import result.
                CallbackInvoker.finishWithError(callback, error);
            }
        });
    }

    /**
     * Requires only a ready user, a Crt and an archived certificate. Unlike export and import, it
     * checks neither isClient nor the auth key type, and the callback is handed to
     * networkManager.deletePfx.
     */
    public static void deletePfx(@NonNull User user,
                                 @NonNull Certificate certificate,
                                 @Nullable DeletePfxCallback callback) {
        Logger.debug("BaseCertificatesManagerNonQual", "deletePfx() for " + user + "; certificate id = " + certificate.certificateId);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        //Check if the user is free and the transport is ready
        if (!user.isReadyToSign())
        {
            CallbackInvoker.finishWithError(callback, new Error(13));
            return;
        }

        //Conditions for a certificate whose keys have been exported
        if (certificate.type != Certificate.Type.Crt)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The passed object is a request: " + certificate);
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }
        if (!certificate.isArchived)
        {
            Logger.error("BaseCertificatesManagerNonQual", "The signature keys have not been exported and thus cannot be deleted");
            CallbackInvoker.finishWithError(callback, new Error(34));
            return;
        }

        core.networkManager.deletePfx(user, certificate.certificateId, callback);
    }

    /**
     * Method for signing a certificate request
     * @param user the user on whose behalf the signature will be made
     * @param request the certificate request
     * @param keysSource identifier of key container source
     * @param callback a callback that will be called after completion of the method
     */
    public static void signCertificateRequest(@NonNull User user,
                                              @NonNull Certificate request,
                                              @NonNull KeysSourceIdentifier keysSource,
                                              @Nullable SignCertificateRequestCallback callback)
    {
        // Delegates to the overload below with no parent activity.
        signCertificateRequest(null, user, request, keysSource, callback);
    }

    /**
     * Method for signing a certificate request
     * @param parentActivity parent activity, may be null
     * @param user the user on whose behalf the signature will be made
     * @param request the certificate request
     * @param keysSource identifier of key container source
     * @param callback a callback that will be called after completion of the method
     */
    public static void signCertificateRequest(@Nullable Activity parentActivity,
                                              @NonNull User user,
                                              @NonNull Certificate request,
                                              @NonNull KeysSourceIdentifier keysSource,
                                              @Nullable SignCertificateRequestCallback callback)
    {
        Logger.debug("BaseCertificatesManagerNonQual", "signCertificateRequest() for " + user + "; request id = " + request.requestId + "; keysSource = " + keysSource);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        // The callback is stored on the coordinator before startAction is called. The coordinator,
        // not this method, reports the result.
        core.coordinator.saveCallback(callback);

        core.coordinator.startAction(parentActivity, user, BaseCoordinator.Action.SignCertificateRequest, request, keysSource, false, false);
    }

    /**
     * Finds the keys whose requestId matches the certificate's and dispatches on the keys source
     * identifier stored with them. Distributed and local generic keys go to the four-argument
     * overload, and every other source goes to the coordinator.
     */
    public static void installCertificate(@NonNull User user,
                                          @NonNull Certificate certificate,
                                          @Nullable UserCallback callback)
    {
        Logger.debug("BaseCertificatesManagerNonQual", "installCertificate() for " + user + "; certificate id = " + certificate.certificateId);

        if (CKey.getInstance() == null) {
            Logger.error("BaseCertificatesManagerNonQual", "Sdk not initialized");
            CallbackInvoker.finishWithError(callback, new Error(53));
            return;
        }
        final CKeyCore core = CKey.getInstance().core;

        //Looking for the original keyInfo
        KeyInfo keyInfo = null;
        List<KeyInfo> storedInfos = core.storageManager.listKeysForUser(user.userId);
        for (KeyInfo info: storedInfos)
        {
            // Keys get their requestId in signRequestWithPin when they first sign a request, so
            // that is how they are matched here. The first match wins.
            if (info.requestId != null && info.requestId.equals(certificate.requestId))
            {
                keyInfo = info;
                break;
            }
        }
        if (keyInfo == null)
        {
            Logger.error("BaseCertificatesManagerNonQual", "No key container found to perform the operation");
            CallbackInvoker.finishWithError(callback, new Error(35));
            return;
        }

        if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.distributeKey)) {
            Logger.info("BaseCertificatesManagerNonQual", "Detect distribute key");
            // A new KeysSourceDistributeKey is built to drive the distributed branch. That branch
            // also needs the user's auth key type to be cryptokey, or it falls back to the pin
            // path.
            installCertificate(user, certificate, keyInfo, new KeysSourceDistributeKey(), callback);
        }
        else if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.localGeneric))
        {
            //Check keys source and generate Pin
            String pin = KeyInfo.generatePin(user.userId);
            // The pin is not passed on, because the overload derives it again from user.userId.
            // This call only makes sure that a pin can be produced before delegating.
            if (pin == null || pin.isEmpty()) {
                CallbackInvoker.finishWithError(callback, new Error(4));
                return;
            }
            installCertificate(user, certificate, keyInfo, new KeysSourceLocalGeneric(), callback);
        }
        else
        {
            //Otherwise let the coordinator handle the installation
            core.coordinator.saveCallback(callback);
            // The coordinator gets no activity and a null keys source for this action.
            core.coordinator.startAction(null, user, BaseCoordinator.Action.InstallCertificate, certificate, null, false, false);
        }
    }

    /**
     * Used instead of CallbackInvoker because the sign callback's error method also takes the keys
     * source. Delivery is posted to the UI thread, and a null callback is only logged.
     */
    static void reportNetworkSignError(SignCertificateRequestCallback callback,
                                               NetworkError networkError,
                                               KeysSource selectedKeysSource)
    {
        Logger.verbose("BaseCertificatesManagerNonQual", "Finishing with error " + networkError);
        CallbackInvoker.runOnUiThread(()->
        {
            if (callback != null)
            {
                callback.error(networkError, selectedKeysSource);
            }
            else
            {
                Logger.warning("BaseCertificatesManagerNonQual", "Invalid callback is null");
            }
        });
    }

    /**
     * The same as reportNetworkSignError, but for SDK-side Error values. Every failure in the
     * signing path before the network call goes through here.
     */
    static void reportSignError(SignCertificateRequestCallback callback,
                                        Error error,
                                        KeysSource selectedKeysSource)
    {
        Logger.verbose("BaseCertificatesManagerNonQual", "Finishing with error " + error);
        CallbackInvoker.runOnUiThread(()->
        {
            if (callback != null)
            {
                callback.error(error, selectedKeysSource);
            }
            else
            {
                Logger.warning("BaseCertificatesManagerNonQual", "Invalid callback is null");
            }
        });
    }
}

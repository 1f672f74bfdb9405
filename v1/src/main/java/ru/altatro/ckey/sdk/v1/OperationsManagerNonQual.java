/*
 * Runs a user's document operations: previewing and fetching PDFs, signing, confirming,
 * decrypting, and deriving agree keys. Every public method first checks that CKey.getInstance() is
 * set and otherwise reports an error through its callback. Work that needs no local key goes
 * straight to core.networkManager. When a stored KeyInfo matches the certificate, a PIN is chosen
 * from the KeysSource and a background thread either opens a native key container or runs
 * per-document native protocol contexts, and finishApproval then sends the built ApproveRequest to
 * the server. Full-document work downloads each file into the cache directory as
 * <id>_<expiresAt>.dbd, processes it in a DocumentTask and uploads the result, while the worker
 * thread waits on a CountDownLatch.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import ru.altatro.ckey.sdk.v1.OperationsManager.ApproveRequest;
import ru.altatro.ckey.sdk.v1.OperationsManager.ConfirmedDocument;
import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;

/**
 * Holds only static methods. The finishWithError and finishWithResult calls used throughout come
 * from CallbackInvoker, and the internal helpers take AnyCallback so that one code path can serve
 * both ApproveRequestNetworkCallback and SignResultNetworkCallback callers.
 */
public final class OperationsManagerNonQual extends CallbackInvoker {
    
    public static void getDocumentPreview(@NonNull final User user, @NonNull final String docId, @Nullable final PDFNetworkCallback callback) {
        Logger.debug("OperationsManagerNonQual", "getDocumentPreview() for " + user + ", document " + docId);
        // Each public entry repeats this guard: without an SDK instance there is no core to reach,
        // so the callback gets error 53 and nothing else runs.
        if (CKey.getInstance() == null) {
            Logger.error("OperationsManagerNonQual", "Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        CKey.getInstance().core.networkManager.getDocumentPreview(user, docId, callback);
    }

    public static void getDocumentRawPDF(@NonNull final User user, @NonNull final String docId, final int pageStartingFrom, final int pagesCount, @Nullable final PDFNetworkCallback callback) {
        Logger.debug("OperationsManagerNonQual", "getDocumentRawPDF() for " + user + "; " + pagesCount + " pages from " + pageStartingFrom + ", document " + docId);
        if (CKey.getInstance() == null) {
            Logger.error("OperationsManagerNonQual", "Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }
        // pagesCount is passed before pageStartingFrom, the reverse of this method's own parameter
        // order, so keep the two in step with getDocumentRawPdf's signature when either changes.
        CKey.getInstance().core.networkManager.getDocumentRawPdf(user, docId, pagesCount, pageStartingFrom, callback);
    }

    /**
     * Signs documents under signParams. With no stored key for signParams.getCertId(), the whole
     * request goes to the server through signOperation. With a stored key, signOperationEx asks
     * the server for an operation, and its documents are then signed on the device by signLocally
     * in Online mode.
     */
    public static void signDocuments(@NonNull final User user, @NonNull final List<Operation.Document> docsToConfirm,
                                     @NonNull final OperationsManager.SignParams signParams, @NonNull final KeysSource keysSource,
                                     @Nullable final SignResultNetworkCallback callback) {
        Logger.debug("OperationsManagerNonQual", "signDocuments() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("OperationsManagerNonQual", "Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }

        // Readiness is checked before any key lookup or request building, so a user who is not
        // ready gets error 13 even when a matching key exists.
        if (!user.isReadyToSign()) {
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(13));
            return;
        }

        final KeyInfo keyInfo;
        CKeyCore core = CKey.getInstance().core;
        KeyInfo ki = null;

        // Linear scan of the user's stored keys, where the first key whose certificateId equals
        // the requested certificate wins and keys with a null certificateId are skipped.
        for (KeyInfo key : core.storageManager.listKeysForUser(user.userId)) {
            if (key.certificateId != null && key.certificateId.equals(signParams.getCertId())) {
                Logger.info("OperationsManagerNonQual", "Found local key pair for certificate " + signParams.getCertId());
                ki = key;
                break;
            }
        }

        // Copied into a final variable so that the anonymous callback below can capture the found
        // key.
        keyInfo = ki;
        if (keyInfo == null) {
            // Here the full documents are given to the builder. Build can record a problem in
            // offlineError instead of throwing, so that field is checked before any network call.
            ApproveRequest approveRequest = new ApproveRequest.Builder().confirmedDocuments(docsToConfirm).signParams(signParams).build(user);
            if (approveRequest.offlineError != null) {
                finishWithError(callback, approveRequest.offlineError);
                return;
            }
            //raw confirmation
            core.networkManager.signOperation(user, approveRequest, callback);
        } else {
            //make confirmations
            List<ConfirmedDocument> confirmedDocuments = new ArrayList<>();
            // Only document ids are wrapped at this point. Hashes and signatures come later, when
            // signLocally processes the documents the server returns.
            for (Operation.Document doc : docsToConfirm) {
                confirmedDocuments.add(new ConfirmedDocument(doc.id));
            }
            ApproveRequest approveRequest = new ApproveRequest.Builder().preparedConfirmedDocuments(confirmedDocuments).signParams(signParams).build(user);
            if (approveRequest.offlineError != null) {
                finishWithError(callback, approveRequest.offlineError);
                return;
            }
            // Both conditions are needed: a cryptokey user with a KeysSourceDistributeKey source
            // is the only case where the PIN may be missing.
            boolean isDistribute = (user.getAuthKeyType() == AuthKeyType.cryptokey && keysSource instanceof KeysSourceDistributeKey);
            Logger.verbose("OperationsManagerNonQual", isDistribute ? "Detect distribute key source" : "Detect legacy key source");

            String pin;
            // A KeysSourceLocalGeneric source derives the PIN from the user id, a
            // KeysSourcePinAccessible source supplies its own PIN, and any other source leaves it
            // null.
            if (keysSource instanceof KeysSourceLocalGeneric) {
                pin = KeyInfo.generatePin(user.userId);
            } else if (keysSource instanceof KeysSourcePinAccessible) {
                pin = ((KeysSourcePinAccessible) keysSource).getPin();
            } else {
                pin = null;
            }

            // For example, a non-distribute source whose getPin() returns "" stops here with error
            // 4 before the server is contacted, while a distribute source with a null PIN
            // continues.
            if (!isDistribute && (pin == null || pin.isEmpty())) {
                // pin not found
                finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(4));
                return;
            }

            core.networkManager.signOperationEx(user, approveRequest, new OperationsNetworkCallback() {
                @Override
                public void success(final Operation[] operations) {
                    // Only operations[0] is read, and the documents signed are the ones that
                    // operation carries, not docsToConfirm. The callback here is a
                    // SignResultNetworkCallback, so signLocally reports through finishWithError
                    // and finishes with confirmOperationEx.
                    Logger.info("OperationsManagerNonQual", "Got operation: " + operations[0].operationId);
                    signLocally(core, user, keyInfo, pin, operations[0], Arrays.asList(operations[0].getDocuments()), null, OperationsManager.SignMode.Online, callback);
                }

                @Override
                public void error(NetworkError networkError) {
                    finishWithError(callback, networkError);
                }
            });
        }
    }

    /**
     * Forwards an already built ApproveRequest straight to signOperation. Unlike the list
     * overload, it does no key lookup and no local signing.
     */
    public static void signDocuments(@NonNull final User user, @NonNull final ApproveRequest approveRequest, @Nullable final SignResultNetworkCallback callback) {
        Logger.debug("OperationsManagerNonQual", "signDocuments() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("OperationsManagerNonQual", "Sdk not initialized");
            finishWithError(callback, new ru.altatro.ckey.sdk.v1.utils.Error(53));
            return;
        }

        CKey.getInstance().core.networkManager.signOperation(user, approveRequest, callback);
    }

    /**
     * Builds the ApproveRequest on the device and hands it to the callback without contacting the
     * server. Any offlineError recorded by build travels inside the returned request.
     */
    public static void signDocumentsOffline(@NonNull final User user, @NonNull final List<Operation.Document> docsToConfirm,
                                            @NonNull final OperationsManager.SignParams signParams, @Nullable final ApproveRequestNetworkCallback callback) {
        Logger.debug("OperationsManagerNonQual", "signDocumentsOffline() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("OperationsManagerNonQual", "Sdk not initialized");
            // This callback type reports failure as an ApproveRequest that carries the offline
            // error, so error() is called with one. A null callback gets nothing.
            if (callback != null) {
                callback.error(ApproveRequest.builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(53)));
            }
            return;
        }

        ApproveRequest approveRequest = new ApproveRequest.Builder().confirmedDocuments(docsToConfirm).signParams(signParams).build(user);
        finishWithResult(callback, approveRequest);
    }

    /**
     * Sends a previously built request to the server, unless the request already holds an outcome.
     */
    public static void confirmOperation(@NonNull final User user, @NonNull final ApproveRequest approveRequest,
                                        @Nullable final NetworkCallback callback) {
        Logger.debug("OperationsManagerNonQual", "confirmOperation() for " + user);
        if (CKey.getInstance() == null) {
            Logger.error("OperationsManagerNonQual", "Sdk not initialized");
            finishWithError(callback, new NetworkError(113));
            return;
        }
        CKeyCore core = CKey.getInstance().core;
        // Precedence: a stored onlineConfirmationResult is returned first, then any offlineError.
        // Only a request with neither reaches the network.
        if (approveRequest.onlineConfirmationResult != null) {
            finishWithError(callback, approveRequest.onlineConfirmationResult);
        } else if (approveRequest.offlineError != null) {
            // An offline error of type 13, the code set when the user was not ready to sign,
            // becomes NetworkError 5. Any other offline error is logged and becomes NetworkError
            // 3.
            if (approveRequest.offlineError.getType() == 13) {
                finishWithError(callback, new NetworkError(5));
            } else {
                Logger.error("OperationsManagerNonQual", "Approve request is already with error: " + approveRequest.offlineError.getMessage());
                finishWithError(callback, new NetworkError(3));
            }
        } else {
            core.networkManager.confirmOperation(user, approveRequest, callback);
        }
    }

    /**
     * Public wrapper: after the SDK check, all decisions are made by dispatchOperation with the
     * current core.
     */
    public static void confirmOperation(@NonNull final User user, @NonNull final Operation op,
                                        @Nullable List<Operation.Document> docsToConfirm,
                                        @Nullable List<Operation.Document> docsToDecline,
                                        @Nullable final OperationsManager.SignMode signMode,
                                        @NonNull final KeysSource keysSource,
                                        @Nullable final ApproveRequestNetworkCallback callback) {
        Logger.debug("OperationsManagerNonQual", "confirmOperation() for " + user + "; on client side: " + op.clientSide);
        if (CKey.getInstance() == null) {
            Logger.error("OperationsManagerNonQual", "Sdk not initialized");
            if (callback != null) {
                callback.error(ApproveRequest.builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(53)));
            }
            return;
        }

        CKeyCore core = CKey.getInstance().core;

        dispatchOperation(core, user, op, docsToConfirm, docsToDecline, signMode, keysSource, callback);
    }

    /**
     * Chooses between local cryptography and plain server approval for one operation. Every
     * outcome goes to the ApproveRequestNetworkCallback, and failures are wrapped in an
     * ApproveRequest through withOfflineError or withOnlineResult.
     */
    static void dispatchOperation(final CKeyCore core, final User user, final Operation op,
                                  @Nullable List<Operation.Document> docsToConfirm,
                                  @Nullable List<Operation.Document> docsToDecline,
                                  @Nullable final OperationsManager.SignMode signMode,
                                  @NonNull final KeysSource keysSource,
                                  final ApproveRequestNetworkCallback callback) {

        Logger.info("OperationsManagerNonQual", "    Docs to confirm: " + ((docsToConfirm == null) ? "no" : docsToConfirm.size()));
        Logger.info("OperationsManagerNonQual", "    Docs to decline: " + ((docsToDecline == null) ? "no" : docsToDecline.size()));
        Logger.info("OperationsManagerNonQual", "    Signing mode: " + signMode);

        ru.altatro.ckey.sdk.v1.utils.Error error = null;
        // The checks run in order: readiness first (13), then at least one document to confirm or
        // decline (34). For example, a ready user with both lists null gets 34, and a user who is
        // not ready gets 13 whatever the lists hold.
        if (!user.isReadyToSign()) {
            error = new ru.altatro.ckey.sdk.v1.utils.Error(13);
        } else if ((docsToConfirm == null || docsToConfirm.isEmpty()) && (docsToDecline == null || docsToDecline.isEmpty())) {
            error = new ru.altatro.ckey.sdk.v1.utils.Error(34);
        }
        if (error != null) {
            finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(error));
            return;
        }

        Operation.OperationDescription opDescription = op.description;
        // A missing description gives a null type, which always sends the operation down the
        // server-approval branch.
        final String opType = (opDescription == null) ? null : opDescription.getType();
        Logger.info("OperationsManagerNonQual", "    Operation type = " + opType);

        // Local work happens only when all of these hold: the type matches SignDocument,
        // PrivateKeyAccess or DecryptDocument ignoring case, op.clientSide is true, and at least
        // one document is being confirmed. A decline-only request always goes to the server.
        if (opType != null && (opType.equalsIgnoreCase(OperationsManager.OperationType.SignDocument.name())
                || opType.equalsIgnoreCase(OperationsManager.OperationType.PrivateKeyAccess.name())
                || opType.equalsIgnoreCase(OperationsManager.OperationType.DecryptDocument.name())) && op.clientSide && docsToConfirm != null && !docsToConfirm.isEmpty()) {
            KeyInfo keyInfo = null;
            // The key is matched on the operation's certificateId. If no stored key matches, the
            // result is error 35.
            for (KeyInfo ki : core.storageManager.listKeysForUser(user.userId)) {
                Logger.verbose("OperationsManagerNonQual", "Found key info with certificate " + ki.certificateId);
                if (ki.certificateId != null && ki.certificateId.equals(op.certificateId)) {
                    keyInfo = ki;
                    break;
                }
            }

            if (keyInfo == null) {
                Logger.warning("OperationsManagerNonQual", "Key pair not found");
                finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(35)));
                return;
            }

            String pin = null;

            boolean isDistribute = (user.getAuthKeyType() == AuthKeyType.cryptokey && keysSource instanceof KeysSourceDistributeKey);

            Logger.verbose("OperationsManagerNonQual", isDistribute ? "Detect distribute key source" : "Detect legacy key source");
            // The PIN rules are the same as in signDocuments. Sources that are neither generic nor
            // PIN-accessible leave pin null, which only a distribute source tolerates.
            if (keysSource instanceof KeysSourceLocalGeneric) {
                pin = KeyInfo.generatePin(user.userId);
            } else if (keysSource instanceof KeysSourcePinAccessible) {
                pin = ((KeysSourcePinAccessible) keysSource).getPin();
            }

            if (!isDistribute && (pin == null || pin.isEmpty())) {
                Logger.warning("OperationsManagerNonQual", "Error password is empty");
                finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(4)));
                return;
            }
            // The type picks the handler: DecryptDocument goes to decryptDocuments,
            // PrivateKeyAccess goes to createAgreeKey, and the remaining SignDocument case goes to
            // signLocally.
            if (opType.equalsIgnoreCase(OperationsManager.OperationType.DecryptDocument.name())) {
                decryptDocuments(core, user, keyInfo, pin, op, docsToConfirm, docsToDecline, signMode, callback);
            } else if (opType.equalsIgnoreCase(OperationsManager.OperationType.PrivateKeyAccess.name())) {
                createAgreeKey(core, user, keyInfo, pin, op, docsToConfirm, signMode, callback);
            } else {
                signLocally(core, user, keyInfo, pin, op, docsToConfirm, docsToDecline, signMode, callback);
            }
        } else {
            Logger.info("OperationsManagerNonQual", "No need to generate local signature");
            // Both lists and signMode are passed through unchanged, and the server does the
            // approval.
            core.networkManager.approveOperation(user, op, docsToConfirm, docsToDecline, signMode, callback);
        }
    }

    /**
     * Checks the operation parameters on the calling thread, then does the signing and the final
     * confirmation on a new thread. It serves both signDocuments, which passes a
     * SignResultNetworkCallback, and dispatchOperation, which passes an
     * ApproveRequestNetworkCallback.
     */
    private static void signLocally(final CKeyCore core, final User user, final KeyInfo keyInfo, final String pin,
                                    final Operation op, final List<Operation.Document> docsToConfirm, final List<Operation.Document> docsToDecline,
                                    final OperationsManager.SignMode signMode, final AnyCallback callback) {
        Logger.info("OperationsManagerNonQual", "Operation requires local signature");

        // Unlike the callers, this method decides whether the key is distributed from the stored
        // keysSourceIdentifier, not from the KeysSource object.
        final boolean isDistribute = (user.getAuthKeyType() == AuthKeyType.cryptokey && keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.distributeKey));
        Logger.verbose("OperationsManagerNonQual", isDistribute ? "Detect distribute key source" : "Detect legacy key source");
        final Operation.SignatureType signProtocol;
        try {
            // A missing signatureType gives NetworkError 111 as an online result. A value that is
            // not an exact constant name makes valueOf throw and lands in the catch with Error 1:
            // "GOST3410" parses, but "gost3410" does not. A callback of neither type, including
            // null, is told nothing.
            if (!op.getParameters().containsKey("signatureType")) {
                final NetworkError error = new NetworkError(111);
                Logger.error("OperationsManagerNonQual", "No 'signatureType' specified in operation parameters");
                if (callback instanceof ApproveRequestNetworkCallback) {
                    finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(error));
                } else if (callback instanceof SignResultNetworkCallback) {
                    finishWithError((SignResultNetworkCallback) callback, error);
                }
                return;
            }
            signProtocol = Operation.SignatureType.valueOf(op.getParameters().get("signatureType"));
        } catch (Exception e) {
            Logger.error("OperationsManagerNonQual", "Caught exception trying to define signature type", e);
            final ru.altatro.ckey.sdk.v1.utils.Error error = new ru.altatro.ckey.sdk.v1.utils.Error(1);
            if (callback instanceof ApproveRequestNetworkCallback) {
                finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(error));
            } else if (callback instanceof SignResultNetworkCallback) {
                finishWithError((SignResultNetworkCallback) callback, error);
            }
            return;
        }

        // Offline mode rejects full-document operations and CMS or CAdES signatures with error 34.
        // Only a hash-based GOST3410 signature gets past this check in Offline mode.
        if (signMode == OperationsManager.SignMode.Offline) {
            if (op.fullDocRequired) {
                Logger.error("OperationsManagerNonQual", "Full document is required to be signed, but it cannot be done in offline mode");
                finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(34)));
                return;
            } else if (signProtocol == Operation.SignatureType.CMS || signProtocol == Operation.SignatureType.CAdES) {
                Logger.error("OperationsManagerNonQual", "Neither CMS nor CAdES signatures can be used in offline mode");
                finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(34)));
                return;
            }
        }

        final boolean isSignatureDetached;
        try {
            // parseBoolean returns false for null or any text other than "true" in any case, so a
            // missing isDetached flag gives a non-detached signature.
            isSignatureDetached = Boolean.parseBoolean(op.getParameters().get("isDetached"));
        } catch (Exception e) {
            Logger.error("OperationsManagerNonQual", "Cannot parse 'isDetached' flag from operation params", e);
            final NetworkError error = new NetworkError(111);
            if (callback instanceof ApproveRequestNetworkCallback) {
                finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(error));
            } else if (callback instanceof SignResultNetworkCallback) {
                finishWithError((SignResultNetworkCallback) callback, error);
            }
            return;
        }

        (new Thread(() -> {
            // From here on, everything runs on the worker thread. The builder collects the
            // operation id and any declined documents, and confirmed collects the signed
            // documents.
            final ApproveRequest.Builder builder = ApproveRequest.builder();
            builder.operationId(op.operationId);
            if (docsToDecline != null) {
                builder.declinedDocuments(docsToDecline);
            }

            final List<ConfirmedDocument> confirmed = new ArrayList<>();

            // The full-document path is not available for distribute keys (NetworkError 52), and
            // it needs a Context to find the cache directory (NetworkError 3 without one).
            if (op.fullDocRequired) {
                if (isDistribute) {
                    final NetworkError err = new NetworkError(52);
                    if (callback instanceof ApproveRequestNetworkCallback) {
                        finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(err));
                    } else if (callback instanceof SignResultNetworkCallback) {
                        finishWithError((SignResultNetworkCallback) callback, err);
                    }
                    return;
                }
                final Context context = core.context;
                if (context == null) {
                    final NetworkError err = new NetworkError(3);
                    if (callback instanceof ApproveRequestNetworkCallback) {
                        finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(err));
                    } else if (callback instanceof SignResultNetworkCallback) {
                        finishWithError((SignResultNetworkCallback) callback, err);
                    }
                    return;
                }

                // This cache directory is shared with decryptDocuments, and files in it are named
                // so that parseDocumentFileName can split them back into id and expiry.
                final File docDir = new File(context.getCacheDir(), "my-downloaded-docs");
                // openContainer fills both slots. The same array is shared by every
                // SignDocumentTask, which reads the handles while the container stays open.
                final long[] handles = {0, 0};

                Logger.info("OperationsManagerNonQual", "--openContainer");
                int result = NativeLibraryWrapper.openContainer(keyInfo.provName, keyInfo.provType, keyInfo.containerName, pin, handles);

                // The latch is sized to the document count and handed, together with the shared
                // confirmed list and the one-slot signError holder, to each SignCallback. await
                // below blocks this worker until the count reaches zero.
                final CountDownLatch latch = new CountDownLatch(docsToConfirm.size());
                final ru.altatro.ckey.sdk.v1.utils.Error[] signError = new ru.altatro.ckey.sdk.v1.utils.Error[1];

                // open container
                if (result == 0) {

                    for (Operation.Document doc : docsToConfirm) {
                        // For example, document id "42" with expiresAt 1000 maps to the file
                        // "42_1000.dbd" in the cache directory.
                        final File fileDocument = new File(docDir, doc.id + "_" + op.expiresAt + ".dbd");
                        DocumentTask callbackDocument = new SignDocumentTask(core, handles, user, fileDocument, signProtocol, keyInfo.provType,
                                isSignatureDetached, new SignCallback(confirmed, doc, latch, signError, callback));

                        // A cached file is fed straight to the task. DocumentTask.success starts
                        // its own thread, so this loop does not block on signing.
                        if (fileDocument.exists()) {
                            Logger.info("OperationsManagerNonQual", "File exists, skip downloading");
                            callbackDocument.success(fileDocument);
                        } else {
                            OperationsManager.getDocumentBinaryData(user, doc.id, callbackDocument);
                        }
                    }

                    try {
                        // The container stays open until every document task has finished with the
                        // shared handles. If the wait is interrupted, the container is closed and
                        // NetworkError 109 is reported.
                        latch.await();
                    } catch (InterruptedException e) {
                        Logger.info("OperationsManagerNonQual", "--closeContainer");
                        NativeLibraryWrapper.closeContainer(handles[0], handles[1]);
                        Logger.error("OperationsManagerNonQual", "Caught exception while processing documents", e);
                        final NetworkError err = new NetworkError(109);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }

                    Logger.info("OperationsManagerNonQual", "--closeContainer");
                    NativeLibraryWrapper.closeContainer(handles[0], handles[1]);
                } else {
                    reportContainerError(result, callback);
                    return;
                }

                Logger.info("OperationsManagerNonQual", confirmed.size() + " of " + docsToConfirm.size() + " docs signed");
                // Every requested document must be signed. For example, with 3 documents and 2
                // confirmed, a recorded signError is returned as an offline error, and without one
                // the result is NetworkError 110.
                if (confirmed.size() != docsToConfirm.size()) {
                    if (signError[0] == null) {
                        final NetworkError err = new NetworkError(110);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                    } else if (callback instanceof ApproveRequestNetworkCallback) {
                        finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(signError[0]));
                    } else if (callback instanceof SignResultNetworkCallback) {
                        finishWithError((SignResultNetworkCallback) callback, signError[0]);
                    }
                    return;
                }

                finishApproval(core, user, builder, op, confirmed, callback);
            } else {
                // The hash-only path supports only GOST3410: distribute keys use the protocol
                // contexts, other keys open the container, and any other signature type gets error
                // 34.
                if (signProtocol == Operation.SignatureType.GOST3410) {

                    if (isDistribute) {
                        signDocumentsWithProtocol(core, user, builder, op, keyInfo, docsToConfirm, confirmed, callback);
                    } else {
                        signDocumentsWithContainer(core, user, builder, op, keyInfo, pin, docsToConfirm, confirmed, callback);
                    }

                } else {
                    final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(34);
                    if (callback instanceof ApproveRequestNetworkCallback) {
                        finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                    } else if (callback instanceof SignResultNetworkCallback) {
                        finishWithError((SignResultNetworkCallback) callback, err);
                    }
                }
            }
        })).start();
    }

    /**
     * Two-round signing per document. Round one creates a native context and reads its client
     * commitment, and all commitments go to the server in one commitDskOperation call, keyed by
     * document id and hex-encoded. Round two, on success, feeds each context the message hash, the
     * server value and the client mask, performs it, and reads the signature and the client R.
     * These go into the ConfirmedDocument list sent by finishApproval.
     */
    private static void signDocumentsWithProtocol(final CKeyCore core, final User user, final ApproveRequest.Builder builder, final Operation op,
                                                  final KeyInfo keyInfo, final List<Operation.Document> docsToConfirm,
                                                  final List<ConfirmedDocument> confirmed, final AnyCallback callback) {
        HashMap<String, Long> protocols = new HashMap<>(docsToConfirm.size());
        HashMap<String, String> addSignParams = new HashMap<>(docsToConfirm.size());
        // A one-slot holder for the native error code, shared by all native calls here. Any
        // nonzero code is reported as Error 37 carrying that code.
        int[] errorCode = new int[1];
        // create a signing context per document and collect the client commitments for the server
        for (Operation.Document doc : docsToConfirm) {
            // The cast requires the user's protocol object to be a ProtocolCryptoKey, otherwise a
            // ClassCastException is thrown. A returned handle of 0 means no context was created.
            final long handle = ((ProtocolCryptoKey) user.protocol).createContext(NativeLibraryWrapper.CRYPTOKEY_PROTOCOL_SIGN, errorCode);
            // Every failure path releases all contexts created so far before reporting, so that
            // native contexts are freed on early exit.
            if (handle == 0) {
                releaseProtocols(protocols);
                final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                if (callback instanceof ApproveRequestNetworkCallback) {
                    finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                } else if (callback instanceof SignResultNetworkCallback) {
                    finishWithError((SignResultNetworkCallback) callback, err);
                }
                return;
            }
            // The handle is stored before its commitment is read, so a failure on that read still
            // releases this context.
            protocols.put(doc.id, handle);
            Logger.verbose("OperationsManagerNonQual", "CryptoKeyGetParam with CRYPTOKEY_SIGN_CLIENT_COMMR: " + NativeLibraryWrapper.CRYPTOKEY_SIGN_CLIENT_COMMR);
            final byte[] commitment = NativeLibraryWrapper.CryptoKeyGetParam(handle, NativeLibraryWrapper.CRYPTOKEY_SIGN_CLIENT_COMMR, errorCode);
            if (errorCode[0] != 0) {
                releaseProtocols(protocols);
                final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                if (callback instanceof ApproveRequestNetworkCallback) {
                    finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                } else if (callback instanceof SignResultNetworkCallback) {
                    finishWithError((SignResultNetworkCallback) callback, err);
                }
                return;
            }
            addSignParams.put(doc.id, BytesUtils.toHexString(commitment));
        }

        // The protocols map and errorCode are captured by the callback and stay in use until
        // success or error, and both of those paths release every context.
        core.networkManager.commitDskOperation(user, op.getOperationId(), addSignParams, new NetworkCallback() {
            @Override
            public void success() {
                for (Operation.Document doc : docsToConfirm) {
                    final Long handle = protocols.get(doc.id);
                    // A document with no stored handle, or a handle of 0, stops the whole batch
                    // with Error 1.
                    if (handle == null || handle == 0) {
                        releaseProtocols(protocols);
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(1);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }
                    // The inputs use different encodings: the pre-signed hash and the server value
                    // are hex, while the client mask in keyInfo is base64.
                    byte[] hash = BytesUtils.hexToBytes(doc.documentPreSignedHash);
                    Logger.verbose("OperationsManagerNonQual", "CryptoKeySetParam with CRYPTOKEY_MESSAGE_HASH: " + NativeLibraryWrapper.CRYPTOKEY_MESSAGE_HASH);
                    errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_MESSAGE_HASH, hash, hash.length);
                    if (errorCode[0] != 0) {
                        releaseProtocols(protocols);
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }
                    byte[] serverCommr = BytesUtils.hexToBytes(doc.dskServerPublicKey);
                    Logger.verbose("OperationsManagerNonQual", "CryptoKeySetParam with CRYPTOKEY_SIGN_SERVER_R: " + NativeLibraryWrapper.CRYPTOKEY_SIGN_SERVER_R);
                    errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_SIGN_SERVER_R, serverCommr, serverCommr.length);
                    if (errorCode[0] != 0) {
                        releaseProtocols(protocols);
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }
                    byte[] mask = BytesUtils.decodeBase64(keyInfo.dskClientDmask);
                    Logger.verbose("OperationsManagerNonQual", "CryptoKeySetParam with CRYPTOKEY_CLIENT_D_MASK: " + NativeLibraryWrapper.CRYPTOKEY_CLIENT_D_MASK);
                    if ((errorCode[0] = NativeLibraryWrapper.CryptoKeySetParam(handle, NativeLibraryWrapper.CRYPTOKEY_CLIENT_D_MASK, mask, mask.length)) != 0) {
                        releaseProtocols(protocols);
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }

                    // Perform runs only after all three parameters are set without error, and the
                    // signature and client R are read only after it returns 0.
                    errorCode[0] = NativeLibraryWrapper.CryptoKeyPerform(handle);
                    if (errorCode[0] != 0) {
                        releaseProtocols(protocols);
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }
                    Logger.verbose("OperationsManagerNonQual", "CryptoKeyGetParam with CRYPTOKEY_CLIENT_SIGNATURE: " + NativeLibraryWrapper.CRYPTOKEY_CLIENT_SIGNATURE);
                    final byte[] signature = NativeLibraryWrapper.CryptoKeyGetParam(handle, NativeLibraryWrapper.CRYPTOKEY_CLIENT_SIGNATURE, errorCode);
                    if (errorCode[0] != 0) {
                        releaseProtocols(protocols);
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }
                    Logger.verbose("OperationsManagerNonQual", "CryptoKeyGetParam with CRYPTOKEY_SIGN_CLIENT_R: " + NativeLibraryWrapper.CRYPTOKEY_SIGN_CLIENT_R);
                    final byte[] clientRtoServer = NativeLibraryWrapper.CryptoKeyGetParam(handle, NativeLibraryWrapper.CRYPTOKEY_SIGN_CLIENT_R, errorCode);
                    if (errorCode[0] != 0) {
                        releaseProtocols(protocols);
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, errorCode[0]);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                        return;
                    }
                    Logger.info("OperationsManagerNonQual", "Signature calculated for document with ID " + doc.id + ": " + signature.length + " bytes");
                    // The ConfirmedDocument records documentHash, not the pre-signed hash that was
                    // signed, along with the hex signature, a null fourth argument and the hex
                    // client R.
                    confirmed.add(
                            new ConfirmedDocument(doc.id, doc.documentHash, BytesUtils.toHexString(signature), null, BytesUtils.toHexString(clientRtoServer))
                    );
                }
                // Contexts are released only after every document has been signed, and before the
                // network confirmation starts.
                releaseProtocols(protocols);
                finishApproval(core, user, builder, op, confirmed, callback);
            }

            @Override
            public void error(final NetworkError err) {
                // If the commitment request fails, the contexts are released and the server error
                // is reported as an online result.
                releaseProtocols(protocols);
                if (callback instanceof ApproveRequestNetworkCallback) {
                    finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(err));
                } else if (callback instanceof SignResultNetworkCallback) {
                    finishWithError((SignResultNetworkCallback) callback, err);
                }
            }
        });
    }

    /**
     * Releases every nonzero context handle in the map, while a handle of 0 is only logged. The
     * map is not emptied, so each caller releases it once and then returns.
     */
    private static void releaseProtocols(HashMap<String, Long> protocols) {
        protocols.forEach((key, value) -> {
            if (value == 0) {
                Logger.warning("OperationsManagerNonQual", "Protocol handle is 0 for id = " + key);
            } else {
                NativeLibraryWrapper.CryptoKeyReleaseContext(value);
            }
        });
    }

    /**
     * Opens the key container with the PIN and signs each document's pre-signed hash. The first
     * failure closes the container and ends the batch, so either every document is signed and sent
     * through finishApproval, or one error is reported.
     */
    private static void signDocumentsWithContainer(CKeyCore core, final User user, final ApproveRequest.Builder builder, final Operation op,
                                                   final KeyInfo keyInfo, final String pin, final List<Operation.Document> docsToConfirm,
                                                   final List<ConfirmedDocument> confirmed, final AnyCallback callback) {

        final long[] handles = {0, 0};

        Logger.info("OperationsManagerNonQual", "--openContainer");
        int result = NativeLibraryWrapper.openContainer(keyInfo.provName, keyInfo.provType, keyInfo.containerName, pin, handles);
        // open container
        if (result == 0) {

            for (Operation.Document d : docsToConfirm) {
                byte[] toBeSigned = BytesUtils.hexToBytes(d.documentPreSignedHash);
                // A hash that hexToBytes cannot turn into bytes gives null here, and that document
                // stops the batch with NetworkError 110.
                if (toBeSigned == null) {
                    Logger.info("OperationsManagerNonQual", "--closeContainer");
                    NativeLibraryWrapper.closeContainer(handles[0], handles[1]);
                    Logger.error("OperationsManagerNonQual", "No hash available for document " + d.id);
                    final NetworkError err = new NetworkError(110);
                    if (callback instanceof ApproveRequestNetworkCallback) {
                        finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(err));
                    } else if (callback instanceof SignResultNetworkCallback) {
                        finishWithError((SignResultNetworkCallback) callback, err);
                    }
                    return;
                }
                Logger.info("OperationsManagerNonQual", "Hash to be signed: " + d.documentPreSignedHash);
                int[] signError = new int[1];
                // Unlike SignDocumentTask, which passes false and signs whole file content, this
                // call passes true and signs hash bytes.
                byte[] signature = NativeLibraryWrapper.sign(keyInfo.provType, handles[0], true, toBeSigned, toBeSigned.length, signError);
                if (signature == null) {
                    Logger.info("OperationsManagerNonQual", "--closeContainer");
                    NativeLibraryWrapper.closeContainer(handles[0], handles[1]);
                    Logger.error("OperationsManagerNonQual", "Signature for document " + d.id + " was not calculated due to error " + signError[0]);
                    // These two native codes are reported as Error 37 carrying the code, and any
                    // other signing failure becomes NetworkError 110.
                    if (signError[0] == -2146434967 || signError[0] == -2146434965) {
                        final ru.altatro.ckey.sdk.v1.utils.Error err = new ru.altatro.ckey.sdk.v1.utils.Error(37, signError[0]);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                    } else {
                        final NetworkError err = new NetworkError(110);
                        if (callback instanceof ApproveRequestNetworkCallback) {
                            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOnlineResult(err));
                        } else if (callback instanceof SignResultNetworkCallback) {
                            finishWithError((SignResultNetworkCallback) callback, err);
                        }
                    }
                    return;
                }
                Logger.info("OperationsManagerNonQual", "Signature calculated for document with ID " + d.id + ": " + signature.length + " bytes");
                confirmed.add(new ConfirmedDocument(d.id, d.documentHash, BytesUtils.toHexString(signature), null));
            }
            Logger.info("OperationsManagerNonQual", "--closeContainer");
            // The container is closed before the network confirmation, so it is not held open
            // while waiting on the server.
            NativeLibraryWrapper.closeContainer(handles[0], handles[1]);
            finishApproval(core, user, builder, op, confirmed, callback);
        } else {
            reportContainerError(result, callback);
        }
    }

    /**
     * Adds the signed documents and, for auto-sign operations, an AutoSignApproved parameter, then
     * builds the request. An ApproveRequestNetworkCallback always receives the request back,
     * carrying any server error. A SignResultNetworkCallback is handed straight to
     * confirmOperationEx.
     */
    private static void finishApproval(final CKeyCore core, final User user, final ApproveRequest.Builder builder, final Operation op, final List<ConfirmedDocument> confirmed, final AnyCallback callback) {
        builder.preparedConfirmedDocuments(confirmed);
        // AutoSignApproved is set only for the Aware and Enabled auto-sign states, and any other
        // state leaves the parameters unset.
        if (op.autoSignState == Operation.AutoSignState.Aware || op.autoSignState == Operation.AutoSignState.Enabled) {
            final HashMap<String, String> params = new HashMap<>();
            params.put("AutoSignApproved", "true");
            builder.parameters(params);
        }
        final ApproveRequest approveRequest = builder.build(user);
        if (callback instanceof ApproveRequestNetworkCallback) {
            core.networkManager.confirmOperation(user, approveRequest, new NetworkCallback() {
                @Override
                public void success() {
                    finishWithResult((ApproveRequestNetworkCallback) callback, approveRequest);
                }

                @Override
                public void error(final NetworkError error) {
                    // The server error is stored on the request instead of going to error(), so
                    // the caller always gets the request back. confirmOperation(ApproveRequest)
                    // later returns this stored error before anything else.
                    approveRequest.onlineConfirmationResult = error;
                    finishWithResult((ApproveRequestNetworkCallback) callback, approveRequest);
                }
            });
        } else if (callback instanceof SignResultNetworkCallback) {
            core.networkManager.confirmOperationEx(user, approveRequest, (SignResultNetworkCallback) callback);
        }
    }

    /**
     * Maps a failed openContainer result to a callback error. The code is logged in hex, so a
     * result of -1 logs as "0xffffffff".
     */
    private static void reportContainerError(final int result, final AnyCallback callback) {
        Logger.info("OperationsManagerNonQual", "Failed open container with code: 0x" + Integer.toHexString(result));
        final ru.altatro.ckey.sdk.v1.utils.Error error;
        // This one code becomes Error 5, and any other code becomes Error 37 carrying the raw
        // result.
        if (result == -2146434965) {
            error = new ru.altatro.ckey.sdk.v1.utils.Error(5);
        } else {
            error = new ru.altatro.ckey.sdk.v1.utils.Error(37, result);
        }
        if (callback instanceof ApproveRequestNetworkCallback) {
            finishWithResult((ApproveRequestNetworkCallback) callback, new ApproveRequest.Builder().withOfflineError(error));
        } else if (callback instanceof SignResultNetworkCallback) {
            finishWithError((SignResultNetworkCallback) callback, error);
        }
    }

    /**
     * Rejects distribute keys (52), Offline mode (34), and an unknown encryptionType (34)
     * synchronously. On a new thread, it then downloads, decrypts and uploads each document like
     * full-document signing, and confirms with the decrypted set.
     */
    private static void decryptDocuments(final CKeyCore core, final User user, final KeyInfo keyInfo, final String pin,
                                         final Operation op, final List<Operation.Document> docsToConfirm, final List<Operation.Document> docsToDecline,
                                         final OperationsManager.SignMode signMode, final ApproveRequestNetworkCallback callback) {
        Logger.info("OperationsManagerNonQual", "Operation requires decrypting document");

        if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.distributeKey)) {
            finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(52)));
            return;
        }

        if (signMode == OperationsManager.SignMode.Offline) {
            Logger.error("OperationsManagerNonQual", "Full document is required to be decrypted, but it cannot be done in offline mode");
            finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(34)));
            return;
        }

        Operation.EncryptionType encType = null;
        String encTypeStr;
        // The type is matched ignoring case: "cms" selects CMS, while a missing key or any other
        // value such as "PKCS7" leaves encType null and gives error 34.
        if (op.getParameters().containsKey("encryptionType")) {
            encTypeStr = op.getParameters().get("encryptionType");
            if (Operation.EncryptionType.XML.name().equalsIgnoreCase(encTypeStr))
                encType = Operation.EncryptionType.XML;
            else if (Operation.EncryptionType.CMS.name().equalsIgnoreCase(encTypeStr))
                encType = Operation.EncryptionType.CMS;
        }
        if (encType == null) {
            Logger.error("OperationsManagerNonQual", "Encryption type is undefined");
            finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(34)));
            return;
        }

        final boolean isXml = (encType == Operation.EncryptionType.XML);
        boolean useFssScenario = false;
        // useFssScenario is read only for XML. For example, "TRUE" turns it on, and a missing key
        // or a CMS type leaves it false.
        if (isXml) {
            if (op.getParameters().containsKey("useFssScenario")) {
                useFssScenario = "true".equalsIgnoreCase(op.getParameters().get("useFssScenario"));
            }
        }

        // An effectively final copy, needed because the lambda below cannot capture the reassigned
        // local.
        final boolean finalUseFssScenario = useFssScenario;
        (new Thread(() -> {
            final ApproveRequest.Builder builder = ApproveRequest.builder();
            builder.operationId(op.operationId);
            if (docsToDecline != null) {
                builder.declinedDocuments(docsToDecline);
            }

            final List<ConfirmedDocument> decrypted = new ArrayList<>();

            final Context context = core.context;
            if (context == null) {
                finishWithResult(callback, new ApproveRequest.Builder().withOnlineResult(new NetworkError(3)));
                return;
            }

            final File docDir = new File(context.getCacheDir(), "my-downloaded-docs");
            final long[] handles = {0, 0};

            Logger.info("OperationsManagerNonQual", "--openContainer");
            int result = NativeLibraryWrapper.openContainer(keyInfo.provName, keyInfo.provType, keyInfo.containerName, pin, handles);

            final ru.altatro.ckey.sdk.v1.utils.Error[] decryptError = new ru.altatro.ckey.sdk.v1.utils.Error[1];

            // open container
            if (result == 0) {
                final CountDownLatch latch = new CountDownLatch(docsToConfirm.size());
                for (Operation.Document doc : docsToConfirm) {
                    // XML documents use documentPreDataId for both the cache name and the download
                    // id, while CMS documents use doc.id. DecryptDocumentTask picks its method
                    // from whether xmlEncryptedKey is null, not from encType.
                    final File fileDocument = new File(docDir, (isXml ? doc.documentPreDataId : doc.id) + "_" + op.expiresAt + ".dbd");
                    DocumentTask callbackDocument = new DecryptDocumentTask(core, handles, user, fileDocument, doc.xmlEncryptedKey, finalUseFssScenario,
                            new DecryptCallback(decrypted, doc, latch, decryptError, callback));
                    if (fileDocument.exists()) {
                        Logger.info("OperationsManagerNonQual", "File exists, skip downloading");
                        callbackDocument.success(fileDocument);
                    } else {
                        OperationsManager.getDocumentBinaryData(user, isXml ? doc.documentPreDataId : doc.id, callbackDocument);
                    }
                }

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    Logger.info("OperationsManagerNonQual", "--closeContainer");
                    NativeLibraryWrapper.closeContainer(handles[0], handles[1]);
                    Logger.error("OperationsManagerNonQual", "Caught exception while processing documents", e);
                    finishWithResult(callback, new ApproveRequest.Builder().withOnlineResult(new NetworkError(109)));
                    return;
                }

                Logger.info("OperationsManagerNonQual", "--closeContainer");
                NativeLibraryWrapper.closeContainer(handles[0], handles[1]);
            } else {
                // This is the same code mapping as reportContainerError, written inline because
                // this callback is always an ApproveRequestNetworkCallback.
                Logger.info("OperationsManagerNonQual", "Failed open container with code: 0x" + Integer.toHexString(result));
                final ru.altatro.ckey.sdk.v1.utils.Error error;
                if (result == -2146434965) {
                    error = new ru.altatro.ckey.sdk.v1.utils.Error(5);
                } else {
                    error = new ru.altatro.ckey.sdk.v1.utils.Error(37, result);
                }
                finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(error));
                return;
            }

            Logger.info("OperationsManagerNonQual", decrypted.size() + " of " + docsToConfirm.size() + " docs decrypted");
            // The same all-or-nothing rule as signing: a recorded decryptError is reported as an
            // offline error, and otherwise the shortfall becomes NetworkError 110.
            if (decrypted.size() != docsToConfirm.size()) {
                if (decryptError[0] == null) {
                    finishWithResult(callback, new ApproveRequest.Builder().withOnlineResult(new NetworkError(110)));
                } else {
                    finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(decryptError[0]));
                }
                return;
            }

            // Mirrors finishApproval, but the confirmation result is handed to an
            // ApproveRequestCallback built around the caller's callback and this request.
            builder.preparedConfirmedDocuments(decrypted);
            if (op.autoSignState == Operation.AutoSignState.Aware || op.autoSignState == Operation.AutoSignState.Enabled) {
                final HashMap<String, String> params = new HashMap<>();
                params.put("AutoSignApproved", "true");
                builder.parameters(params);
            }
            final ApproveRequest approveRequest = builder.build(user);
            core.networkManager.confirmOperation(user, approveRequest, new ApproveRequestCallback(callback, approveRequest));
        })).start();
    }

    /**
     * Derives an agree key from the first confirmed document's public key and UKM using the stored
     * container, then sends it as the AgreeKeyAgreeKey parameter. In Offline mode the request is
     * returned without contacting the server. Distribute keys are rejected with 52.
     */
    private static void createAgreeKey(final CKeyCore core, final User user, final KeyInfo keyInfo, final String pin,
                                       final Operation op, final List<Operation.Document> docsToConfirm, final OperationsManager.SignMode signMode,
                                       final ApproveRequestNetworkCallback callback) {
        Logger.info("OperationsManagerNonQual", "Operation requires creating agree key");

        if (keyInfo.keysSourceIdentifier.equals(KeysSourceIdentifier.distributeKey)) {
            finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(52)));
            return;
        }

        // dispatchOperation only reaches this method with a non-empty docsToConfirm, so get(0)
        // always has an element. Only this first document's key material is used.
        final Operation.Document doc = docsToConfirm.get(0);
        if (doc.agreeKeyUkm == null || doc.agreeKeyPublicKey == null) {
            Logger.error("OperationsManagerNonQual", "No documents listed in an operation");
            finishWithResult(callback, new ApproveRequest.Builder().withOnlineResult(new NetworkError(111)));
            return;
        }

        (new Thread(() -> {
            int[] error = new int[1];
            // createVKO is given the container name and PIN itself, so no container handles are
            // opened or closed in this method.
            byte[] agreeKey = NativeLibraryWrapper.createVKO(keyInfo.provName, keyInfo.provType, keyInfo.containerName, pin,
                    doc.agreeKeyPublicKey, doc.agreeKeyPublicKey.length, doc.agreeKeyUkm, doc.agreeKeyUkm.length, doc.agreeKeyVkoAlgId, error);
            if (agreeKey == null) {
                Logger.error("OperationsManagerNonQual", "Agree key not created due to error: " + error[0]);
                finishWithResult(callback, new ApproveRequest.Builder().withOfflineError(new ru.altatro.ckey.sdk.v1.utils.Error(37, error[0])));
                return;
            }
            Logger.info("OperationsManagerNonQual", "Created agree key with length of " + agreeKey.length + " bytes");

            final ApproveRequest.Builder builder = ApproveRequest.builder();
            builder.operationId(op.operationId);
            // Every document in docsToConfirm is marked as confirmed, even though the agree key
            // came from the first one alone.
            builder.confirmedDocuments(docsToConfirm);

            final HashMap<String, String> params = new HashMap<>();
            params.put("AgreeKeyAgreeKey", BytesUtils.toHexString(agreeKey));
            if (op.autoSignState == Operation.AutoSignState.Aware || op.autoSignState == Operation.AutoSignState.Enabled) {
                params.put("AutoSignApproved", "true");
            }

            final ApproveRequest approveRequest = builder.parameters(params).build(user);

            // In Offline mode the request, agree key included, goes back to the caller without
            // contacting the server.
            if (signMode == OperationsManager.SignMode.Offline) {
                finishWithResult(callback, approveRequest);
            } else {
                core.networkManager.confirmOperation(user, approveRequest, new ApproveRequestCallback(callback, approveRequest));
            }
        })).start();
    }

    /**
     * Signs whole document content with the container handles shared across one batch. The
     * signature type is fixed per operation, and isSignatureDetached matters only to the CMS and
     * CAdES path.
     */
    private static class SignDocumentTask extends DocumentTask {
        private final Operation.SignatureType signatureType;
        private final int provType;
        private final boolean isSignatureDetached;

        public SignDocumentTask(CKeyCore core, long[] handles, User user, File resultFile, Operation.SignatureType signatureType, int provType, boolean isSignatureDetached, DocumentTaskListener listener) {
            super(core, handles, user, resultFile, listener);
            this.signatureType = signatureType;
            this.provType = provType;
            this.isSignatureDetached = isSignatureDetached;
        }

        @Override
        byte[] processContent(byte[] content) {
            int[] signErr = new int[1];
            byte[] signature;
            // GOST3410 signs with the first handle only, CMS and CAdES use both handles plus the
            // detached flag, and any other type is reported to the listener as error 34.
            if (signatureType == Operation.SignatureType.GOST3410) {
                signature = NativeLibraryWrapper.sign(provType, handles[0], false, content, content.length, signErr);
            } else if (signatureType == Operation.SignatureType.CMS || signatureType == Operation.SignatureType.CAdES) {
                signature = NativeLibraryWrapper.signCms(handles[0], handles[1], isSignatureDetached, content, content.length, signErr);
            } else {
                listener.error(new ru.altatro.ckey.sdk.v1.utils.Error(34));
                return null;
            }
            // Returning null tells DocumentTask.success not to upload. The listener has already
            // received the error by then.
            if (signature == null) {
                Logger.error("OperationsManagerNonQual", "Signature was not calculated for document with ID " + documentId + " due to error " + signErr[0]);
                listener.error(new ru.altatro.ckey.sdk.v1.utils.Error(37, signErr[0]));
                return null;
            }
            Logger.info("OperationsManagerNonQual", "Signature calculated for doc " + documentId + ": " + signature.length + " bytes");
            return signature;
        }
    }

    /**
     * Decrypts whole document content with the shared container handles. xmlEncryptedKey is null
     * for CMS documents.
     */
    private static class DecryptDocumentTask extends DocumentTask {
        private final byte[] xmlEncryptedKey;
        private final boolean useFssScenario;

        public DecryptDocumentTask(CKeyCore core, long[] handles, User user, File resultFile, byte[] xmlEncryptedKey, boolean useFssScenario, DocumentTaskListener listener) {
            super(core, handles, user, resultFile, listener);
            this.xmlEncryptedKey = xmlEncryptedKey;
            this.useFssScenario = useFssScenario;
        }

        @Override
        byte[] processContent(byte[] content) {
            int[] decryptErr = new int[1];
            byte[] decrypted;
            // A null xmlEncryptedKey selects CMS decryption, and otherwise XML decryption is used
            // with that key.
            if (xmlEncryptedKey == null) {
                Logger.info("OperationsManagerNonQual", "Decrypting CMS-encrypted document");
                decrypted = NativeLibraryWrapper.decryptCms(handles[0], handles[1], content, content.length, decryptErr);
            } else {
                Logger.info("OperationsManagerNonQual", "Decrypting XML-encrypted document, encrypted key = " + BytesUtils.toHexString(xmlEncryptedKey));
                // The scenario flag is passed to the native call as 1 when set and 0 when not.
                decrypted = NativeLibraryWrapper.decryptXml(handles[0], handles[1], useFssScenario ? 1 : 0, content, content.length, xmlEncryptedKey, xmlEncryptedKey.length, decryptErr);
            }
            if (decrypted == null) {
                Logger.error("OperationsManagerNonQual", "Document " + documentId + " was not decrypted due to error " + decryptErr[0]);
                listener.error(new ru.altatro.ckey.sdk.v1.utils.Error(37, decryptErr[0]));
                return null;
            }
            Logger.info("OperationsManagerNonQual", "Decrypted data for doc " + documentId + ": " + decrypted.length + " bytes");
            return decrypted;
        }
    }

    /**
     * Receives each document task's outcome. Local failures and network failures arrive through
     * separate error overloads.
     */
    interface DocumentTaskListener {
        void onTaskCreated(AsyncTask task);

        void success(final String docId);

        void error(final ru.altatro.ckey.sdk.v1.utils.Error error);

        void error(final NetworkError error);

    }

    /**
     * Download callback for one document. When the file arrives, it reads the bytes, keeps the
     * file under its cache name, runs the subclass's processContent on a new thread and uploads
     * the result. Failures are passed to the listener.
     */
    abstract static class DocumentTask implements GetDocumentBinaryDataCallback {
        private final CKeyCore core;
        private final User user;
        protected final File resultFile;
        protected final String documentId;
        protected final long[] handles;
        protected final DocumentTaskListener listener;

        public DocumentTask(CKeyCore core, long[] handles, User user, File resultFile, DocumentTaskListener listener) {
            this.core = core;
            this.handles = handles;
            this.user = user;
            this.resultFile = resultFile;
            // The id comes from the result file name. For example, "42_1000.dbd" gives documentId
            // "42", and an XML document yields its documentPreDataId.
            this.documentId = parseDocumentFileName(this.resultFile).first;
            this.listener = listener;
        }

        abstract byte[] processContent(byte[] content);

        @Override
        public void success(File documentFile) {
            (new Thread(() -> {
                Logger.info("OperationsManagerNonQual", "Downloaded document with ID " + documentId);

                // The bytes are read before the rename, so content comes from the downloaded file
                // whatever the rename does.
                byte[] content = FileUtils.readFileBytes(documentFile);

                byte[] processed;
                // Renaming to the cache name lets a later call find the file with exists() and
                // skip the download. When the cached file itself was passed in, resultFile already
                // exists and nothing is renamed. renameTo reports failure by returning false,
                // which is only logged.
                if (!resultFile.exists()) {
                    try {
                        boolean renameSuccess = documentFile.renameTo(resultFile);
                        Logger.info("OperationsManagerNonQual", "Download file " + documentFile.getName() + " was renamed to: " + resultFile.getName() + ": " + renameSuccess);
                    } catch (SecurityException e) {
                        Logger.error("OperationsManagerNonQual", "Failed to rename download file", e);
                    }
                }

                // Only successfully processed bytes are uploaded, under the downloaded file's
                // name, with an UploadCallback wrapping this task.
                if ((processed = processContent(content)) != null) {
                    OperationsManager.uploadDocument(user, documentFile.getName(), null, null, processed, new UploadCallback(DocumentTask.this));
                }
            })).start();
        }

        @Override
        public void error(final NetworkError err) {
            Logger.error("OperationsManagerNonQual", "Got an error while downloading document content: " + err.getMessage());
            // For error types 2 and 102, a partly downloaded temp file is kept by renaming it to
            // the result name plus ".Part". This is skipped when the temp file is absent, when its
            // own name parses with an expiresAt, or when the .Part file already exists.
            if (err.getType() == 2 || err.getType() == 102) {
                final File downloadingFile = core.networkManager.getDownloadTempFile(resultFile);
                Pair<String, Long> docIdAndExpiresAt = parseDocumentFileName(downloadingFile);
                if (!downloadingFile.exists() || docIdAndExpiresAt.second != null) {
                    Logger.info("OperationsManagerNonQual", "Download file not exist or contain part with death time: " + downloadingFile.getName());
                } else {
                    // For example, result file "42_1000.dbd" gives the part file
                    // "42_1000.dbd.Part" next to the temp file.
                    final File partFile = new File(downloadingFile.getParentFile(), resultFile.getName() + ".Part");
                    if (!partFile.exists()) {
                        boolean renameSuccess = downloadingFile.renameTo(partFile);
                        Logger.info("OperationsManagerNonQual", "Downloading file " + downloadingFile.getName() + " was renamed to: " + partFile.getName() + ": " + renameSuccess);
                    } else {
                        Logger.info("OperationsManagerNonQual", "Downloading file exists");
                    }
                }
            }
            // The listener gets the error in every case, whether or not a part file was kept.
            listener.error(err);
        }
    }

    // file names have the form <docId>_<expiresAt>.dbd
    static Pair<String, Long> parseDocumentFileName(final File documentFile) {
        // Splits on the last underscore and the last ".dbd". For example, "a_b_99.dbd" gives
        // ("a_b", 99), "abc.dbd" gives ("abc", null), and "abc" gives (null, null).
        Pair<String, Long> docIdAndExpiresAt;
        final String fileName = documentFile.getName();
        final int lastUnderscorePos = fileName.lastIndexOf("_");
        final int dotPos = fileName.lastIndexOf(".dbd");
        // With an underscore, the text before it is always the id, and expiresAt is parsed only
        // when ".dbd" comes after that underscore. "abc_12" gives ("abc", null).
        if (lastUnderscorePos != -1) {
            String docId = fileName.substring(0, lastUnderscorePos);
            Long expiresAt = null;
            // Text between the underscore and ".dbd" that is not a number, such as "abc_x.dbd", is
            // logged and leaves expiresAt null.
            if (dotPos != -1 && dotPos > lastUnderscorePos) {
                try {
                    expiresAt = Long.parseLong(fileName.substring(lastUnderscorePos + 1, dotPos));
                } catch (NumberFormatException e) {
                    Logger.error("OperationsManagerNonQual", "Cannot parse expiresAt in file: " + fileName, e);
                }
            }
            docIdAndExpiresAt = new Pair<>(docId, expiresAt);
        } else if (dotPos != -1) {
            docIdAndExpiresAt = new Pair<>(fileName.substring(0, dotPos), null);
        } else {
            docIdAndExpiresAt = new Pair<>(null, null);
        }
        Logger.verbose("OperationsManagerNonQual", "Pair docId And ExpiresAt: " + docIdAndExpiresAt);
        return docIdAndExpiresAt;
    }
}

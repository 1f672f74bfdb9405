/*
 * Runs one flow that either confirms or declines a server-side operation, or signs standalone
 * documents; the intent read in initialize picks the mode. In operation mode, resolveNextState
 * reloads the operation, orders its documents as the intent lists them and selects them all. In
 * signing mode it fetches the description of each document. Viewing a document downloads PDF pages
 * or a whole preview, caches them as files per document id and renders pages to bitmaps on demand.
 * Every action first resolves the key source: a local key is used once a PIN is given, an NFC card
 * once its tag is detected. Results go to the core coordinator, and page files are deleted on
 * finish and on interruption.
 */
package ru.altatro.ckey.sdk.v1;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;

public class OperationViewModel extends BaseKeysViewModel {

    private static final String LOG_TAG = "OperationViewModel";

    /**
     * The operation being confirmed or declined; null until reloadOperation succeeds.
     */
    Operation operation;
    private boolean showingOperation;
    /**
     * Documents the user picked; in operation mode they are sent as confirmed or as declined.
     */
    Set<Operation.Document> selectedDocuments;
    private MutableLiveData<Integer> selectedDocumentsCounter;
    /**
     * Ids of the documents to sign in signing mode. operationDocumentIds instead gives the display
     * order of an operation's documents.
     */
    private ArrayList<String> documentIds;
    private String[] operationDocumentIds;
    OperationsManager.SignParams signParams;
    /**
     * When true, signing goes through signDocumentsOffline and the result arrives as an approve
     * request.
     */
    private boolean signingOffline;
    OperationsManager.SignMode signMode;
    private boolean selectionEnabled;
    private boolean skippingSnippet;
    boolean checkCertificate;
    private Certificate[] certificates;
    /**
     * true sends the selected documents as confirmed, false as declined.
     */
    boolean confirmed;
    List<Operation.Document> documentsToSign;
    /**
     * These maps are keyed by document id, so each opened document keeps its own page count,
     * download progress and page files.
     */
    private HashMap<String, Integer> totalPageCounts;
    private HashMap<String, MutableLiveData<Integer>> downloadedPagesCount;
    private Operation.Document currentDocument;
    private boolean rawView;
    private Map<String, List<File>> pdfPages;
    private List<Operation.Caption> captionList;
    private String operationId;
    /**
     * Renderer over the single preview file. It stays open across renderPage calls and is closed
     * in closeDocument.
     */
    private PdfRenderer pdfRenderer;
    /**
     * Tasks started for the current document; closeDocument cancels them.
     */
    private ArrayList<AsyncTask> downloadTasks;
    private File downloadedFile;

    public OperationViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Retry target for showDocumentLoadError. In operation mode it repeats the last decision,
     * which for a decline shows the question dialog again; otherwise it signs again.
     */
    private final Runnable confirmOrSignAction = new Runnable() {
        @Override
        public void run() {
            if (isShowingOperation()) {
                if (confirmed) {
                    confirmOperation();
                } else {
                    declineOperation();
                }
            } else {
                signDocuments();
            }
        }
    };

    private void reloadOperation() {
        setState(-2);
        // Fetches the operations filtered by operationId, then scans them for the exact id. If
        // none matches, the flow closes with network error 41.
        OperationsManager.getOperationsList(user, null, operationId, new OperationsNetworkCallback() {
            @Override
            public void success(Operation[] operations) {
                for (Operation op : operations) {
                    if (operationId.equals(op.operationId)) {
                        Logger.info(LOG_TAG, "Reloaded operation, moving to showing");
                        final List<Operation.Document> documents = new ArrayList<>(op.getDocuments().length);
                        // Rebuilds the document array in the order of operationDocumentIds.
                        // Example: the server returns [A, B, C] and the intent lists [C, A, B], so
                        // the result is [C, A, B]. If the intent lists only [C, A], two documents
                        // are found against three and the flow closes with error 34.
                        for (int i = 0; i < operationDocumentIds.length; i++) {
                            final int index = i;
                            Operation.Document maybeDocument = Arrays.stream(op.getDocuments())
                                    .filter(document -> document.getId().equals(operationDocumentIds[index]))
                                    .findFirst()
                                    .orElse(null);
                            if (maybeDocument != null) {
                                documents.add(maybeDocument);
                            }
                        }
                        if (documents.size() != op.getDocuments().length) {
                            Logger.warning(LOG_TAG, "Wrong list of documents for operation with " + operationId);
                            closeWithError(new Error(34));
                            return;
                        }
                        op.documents = new Operation.Document[documents.size()];
                        documents.toArray(op.documents);
                        operation = op;

                        for (Operation.Document document : operation.getDocuments()) {
                            // Each document needs a snippet view or a raw view; otherwise the flow
                            // closes with network error 13.
                            if (!(document.snippetViewAvailable || document.rawViewAvailable)) {
                                closeWithError(new NetworkError(13));
                                return;
                            }
                        }

                        Operation.OperationDescription description = operation.getDescription();
                        if (description != null) {
                            // Parsed captions are preferred. If parsing yields none, a non-empty
                            // raw caption becomes a single row under a generic label.
                            captionList = new ArrayList<>(description.parseCaption());
                            if (captionList.isEmpty()) {
                                Logger.warning(LOG_TAG, "Failed to parse caption");
                                if (description.getCaption() != null && !description.getCaption().isEmpty()) {
                                    captionList.add(new Operation.Caption(getString(R.string.ckey_label_operation_info), description.getCaption()));
                                }
                            }
                        } else {
                            captionList = null;
                        }
                        // Every document starts selected, and the counter LiveData is set to
                        // match.
                        getSelectedDocuments().addAll(Arrays.asList(operation.getDocuments()));
                        getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
                        setState(-3);
                        // With operation now set, this second call skips the reload and picks the
                        // viewing state.
                        resolveNextState();
                        return;
                    }
                }
                Logger.warning(LOG_TAG, "Operation with id " + operationId + " not found, quitting");
                closeWithError(new NetworkError(41));
            }

            @Override
            public void error(NetworkError error) {
                closeWithError(error);
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
            }
        });
    }

    /**
     * Starts one description request per id, all at once. documentsToSign fills in the order the
     * responses arrive. State 1 is set when its size reaches documentIds.size(), and any single
     * failure closes the flow.
     */
    private void downloadDocuments() {
        setState(-2);
        documentsToSign = new ArrayList<>();
        for (String documentId : documentIds) {
            OperationsManager.getDocumentDescription(user, documentId, new DocumentNetworkCallback() {
                @Override
                public void success(Operation.Document document) {
                    documentsToSign.add(document);
                    Logger.info(LOG_TAG, "Downloaded " + documentsToSign.size() + " documents");
                    if (documentsToSign.size() == documentIds.size()) {
                        setState(1);
                    }
                }

                @Override
                public void error(NetworkError error) {
                    closeWithError(error);
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    addTask(task);
                }
            });
        }
    }

    private void showPageDownloadError(String error, int page) {
        // Retry resets the state to -3 and requests the same page again. Close moves to state 6
        // when the failed page is page 0, and back to state -3 for later pages.
        setMessage(new ErrorDialogBuilder()
                .setTitle(R.string.ckey_dialog_failed_to_load_document)
                .setText(error)
                .setPositiveButton(getString(R.string.ckey_action_retry), () -> {
                    Logger.debug(LOG_TAG, "Dialog notify about downloading pdf preview error set action is retry");
                    setState(-3);
                    downloadPage(page);
                })
                .setNegativeButton(getString(R.string.ckey_action_close), () -> {
                    Logger.debug(LOG_TAG, "Dialog notify about downloading pdf preview error set action is close");
                    if (page == 0) {
                        Logger.debug(LOG_TAG, "First page is corrupted");
                        setState(6);
                    } else {
                        setState(-3);
                    }
                }));
    }

    final void showDocumentLoadError(String error) {
        setMessage(new ErrorDialogBuilder()
                .setTitle(R.string.ckey_dialog_failed_to_load_document)
                .setText(error)
                .setPositiveButton(getString(R.string.ckey_action_retry), confirmOrSignAction)
                .setNegativeButton(getString(R.string.ckey_action_close), () -> setState(-3)));
    }

    /**
     * Deletes the cached page files of every document; the map entries themselves stay.
     */
    private void deleteDownloadedPdfPages() {
        for (String id : getPdfPages().keySet()) {
            Logger.debug(LOG_TAG, "Removing files for: " + id);
            List<File> pages = getPdfPages().get(id);
            if (pages == null) {
                continue;
            }
            for (File file : pages) {
                Logger.debug(LOG_TAG, file.getAbsolutePath() + " deleted: " + file.delete());
            }
        }
    }

    /**
     * Only a type 5 error with an NFC card key source gets a second chance. In that case the
     * stored protection item for the card's serial number is removed, passwordInvalidated is set
     * and the PIN is requested again. Every other case closes with the error, including a failed
     * removal or missing key info.
     */
    private void handleKeyPasswordError(Error error, String certificateId) {
        Logger.info(LOG_TAG, "Key pair does not exist");
        if (super.keysSource instanceof KeysSourceRutokenNFC && error.getType() == 5) {
            Logger.info(LOG_TAG, "Password for card incorrect");
            KeyInfo keyInfo = findKeyInfo(certificateId);
            if (keyInfo != null) {
                if (CKey.getInstance() == null) {
                    finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(new Error(53)));
                    return;
                }
                if (CKey.getInstance().core.storageManager.removeProtectionItem(getSerialNumber(keyInfo.containerName))) {
                    passwordInvalidated = true;
                    setMessage(new ErrorDialogBuilder()
                            .setTitle(R.string.ckey_dialog_internal_error_password_incorrect)
                            .setPositiveButton(getString(R.string.ckey_action_ok), () -> requestPinForKeys(CredentialsType.REQUIRED_PIN_FOR_KEYS)));
                    return;
                }
            } else {
                Logger.warning(LOG_TAG, "Key pair does not exist");
            }
        }
        closeWithError(error);
    }

    /**
     * Stores the current PIN protection under the card's serial number, where isFingerprintForPin
     * later looks for it. Does nothing when there is no PIN protection, no key info or no serial
     * number.
     */
    private void saveKeyForCertificate(String certificateId) {
        if (super.pinProtection == null) {
            return;
        }

        KeyInfo keyInfo = findKeyInfo(certificateId);
        if (keyInfo == null) {
            Logger.warning(LOG_TAG, "Key pair does not exist");
            return;
        }
        String serialNumber = getSerialNumber(keyInfo.containerName);
        if (serialNumber != null) {
            super.pinProtection.setName(serialNumber);
            if (CKey.getInstance() == null) {
                finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(new Error(53)));
                return;
            }
            CKey.getInstance().core.storageManager.saveProtectionItem(super.pinProtection);
        } else {
            Logger.warning(LOG_TAG, "Failed to get serial number for " + keyInfo.containerName);
        }
    }

    @NonNull
    protected Operation getOperation() {
        return operation;
    }

    /**
     * Selection is possible only for operations with more than one document.
     * ForcePartialPackageOperation forces it on and ForceEntirePacketOperation forces it off.
     * None, null or an unknown mode falls back to the flag from the intent.
     */
    protected boolean isSelectionEnabled() {
        if (operation != null && operation.getDocuments().length > 1) {
            if (operation.getDocumentSelectionMode() != null && operation.getDocumentSelectionMode() != Operation.PackageOperationConfirmationMode.None) {
                if (operation.getDocumentSelectionMode() == Operation.PackageOperationConfirmationMode.ForcePartialPackageOperation) {
                    return true;
                } else if (operation.getDocumentSelectionMode() == Operation.PackageOperationConfirmationMode.ForceEntirePacketOperation) {
                    return false;
                } else {
                    Logger.warning(LOG_TAG, "Unknown value of packageOperationConfirmationMode = " + operation.getDocumentSelectionMode() + ", continue with flag isSelectionEnabled = " + selectionEnabled);
                    return selectionEnabled;
                }
            } else {
                return selectionEnabled;
            }
        } else {
            return false;
        }
    }

    /**
     * Also requires the operation to be loaded, so it reads false during reloadOperation.
     */
    protected boolean isSkippingSnippet() {
        return operation != null && skippingSnippet;
    }

    /**
     * Loads the certificate list once and caches it, so later calls run the callback at once. A
     * load failure closes the flow and the callback never runs. isProblemCertificate relies on
     * this load having succeeded.
     */
    protected void loadCertificates(Runnable loaded) {
        if (certificates == null) {
            Logger.info(LOG_TAG, "Certificates loading");
            CertificatesManager.listCertificates(user, new CertificatesNetworkCallback() {
                @Override
                public void success(Certificate[] certificates) {
                    OperationViewModel.this.certificates = certificates;
                    Logger.info(LOG_TAG, "Certificates loaded");
                    loaded.run();
                }

                @Override
                public void error(NetworkError error) {
                    closeWithError(error);
                }
            });
        } else {
            Logger.info(LOG_TAG, "Certificates has been loaded");
            loaded.run();
        }
    }

    protected boolean isShowingOperation() {
        return showingOperation;
    }

    /**
     * Like the other lazy getters below, this creates the container on first use and returns the
     * same instance afterwards.
     */
    @NonNull
    protected Set<Operation.Document> getSelectedDocuments() {
        if (selectedDocuments == null) {
            selectedDocuments = new HashSet<>();
        }
        return selectedDocuments;
    }

    @NonNull
    protected MutableLiveData<Integer> getSelectedDocumentsCounter() {
        if (selectedDocumentsCounter == null) {
            selectedDocumentsCounter = new MutableLiveData<>();
        }
        return selectedDocumentsCounter;
    }

    @NonNull
    protected List<Operation.Caption> getCaptionList() {
        if (captionList == null) {
            captionList = new ArrayList<>();
        }
        return captionList;
    }

    @NonNull
    protected List<Operation.Document> getDocumentsToSign() {
        if (documentsToSign == null) {
            documentsToSign = new ArrayList<>();
        }
        return documentsToSign;
    }

    protected Operation.Document getCurrentDocument() {
        return currentDocument;
    }

    @NonNull
    protected HashMap<String, Integer> getTotalPageCounts() {
        if (totalPageCounts == null) {
            totalPageCounts = new HashMap<>();
        }
        return totalPageCounts;
    }

    /**
     * Requires currentDocument to be set. A document with no recorded count reads as 0, which
     * downloadPage treats as unknown.
     */
    protected int getTotalPageCountForCurrentDocument() {
        if (!getTotalPageCounts().containsKey(currentDocument.id)) {
            getTotalPageCounts().put(currentDocument.id, 0);
        }
        Integer pageCount = getTotalPageCounts().get(currentDocument.id);
        return pageCount == null ? 0 : pageCount;
    }

    @NonNull
    protected HashMap<String, MutableLiveData<Integer>> getDownloadedPagesCount() {
        if (downloadedPagesCount == null) {
            downloadedPagesCount = new HashMap<>();
        }
        return downloadedPagesCount;
    }

    @NonNull
    protected MutableLiveData<Integer> getDownloadedPagesCountForCurrentDocument() {
        if (!getDownloadedPagesCount().containsKey(currentDocument.id)) {
            getDownloadedPagesCount().put(currentDocument.id, new MutableLiveData<>(0));
        }
        return Objects.requireNonNull(getDownloadedPagesCount().get(currentDocument.id));
    }

    @NonNull
    protected Map<String, List<File>> getPdfPages() {
        if (pdfPages == null) {
            pdfPages = new HashMap<>();
        }
        return pdfPages;
    }

    @NonNull
    protected List<File> getPdfPagesForCurrentDocument() {
        if (!getPdfPages().containsKey(currentDocument.id)) {
            getPdfPages().put(currentDocument.id, new ArrayList<>());
        }
        return Objects.requireNonNull(getPdfPages().get(currentDocument.id));
    }

    protected File getFile() {
        return downloadedFile;
    }

    @Override
    protected void checkRecognizedQR(@NonNull QRCode qrCode) {

    }

    @Override
    protected Error initialize(Intent intent) {
        // The base result is returned as is unless its type is 0.
        final Error initError = super.initialize(intent);
        if (initError.getType() != 0) {
            return initError;
        }

        try {
            operationId = intent.getStringExtra("ckey_extra_operation_id");
            documentIds = intent.getStringArrayListExtra("ckey_extra_document_ids");
            // At least one of the two extras must be present; if both are, operation mode wins.
            if (operationId == null && documentIds == null) {
                Logger.error(LOG_TAG, "Suddenly, both operation id and document ids are null");
                return new Error(34);
            }
            if (operationId != null) {
                operationDocumentIds = intent.getStringArrayExtra("ckey_extra_operation_document_ids");
                showingOperation = true;
                // valueOf throws on a missing or unknown sign mode, and the catch below turns that
                // into error 1.
                signMode = OperationsManager.SignMode.valueOf(intent.getStringExtra("ckey_extra_sign_mode"));
                selectionEnabled = intent.getBooleanExtra("ckey_extra_is_selection_enabled", false);
                skippingSnippet = intent.getBooleanExtra("ckey_extra_is_skipping_snippet", false);
                checkCertificate = intent.getBooleanExtra("ckey_extra_check_certificate", false);
            } else {
                showingOperation = false;
                signParams = (OperationsManager.SignParams) intent.getSerializableExtra("ckey_extra_sign_params");
                signingOffline = intent.getBooleanExtra("ckey_extra_is_signing_offline", false);
            }
            return new Error(0);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to parse given intent", e);
            return new Error(1);
        }
    }

    @Override
    protected void resolveNextState() {
        Logger.info(LOG_TAG, "Resolving state, current state: " + getStateValue());
        if (showingOperation) {
            if (operation == null) {
                reloadOperation();
                return;
            }
            if (operation.getDocuments().length == 1 && skippingSnippet
                    && (operation.getDocuments()[0].rawViewAvailable || operation.getDocuments()[0].printableViewAvailable)) {
                currentDocument = operation.getDocuments()[0];
                rawView = operation.getDocuments()[0].rawViewAvailable;
                downloadTasks = new ArrayList<>();
                setState(2);
            } else {
                setState(1);
            }
        } else {
            if (documentIds != null && documentsToSign == null) {
                downloadDocuments();
            }
        }
    }

    @Override
    protected void onWorkInterrupted() {
        deleteDownloadedPdfPages();
    }

    @Override
    protected boolean isResultDeliveredAsApproveRequest() {
        // Operation results and offline signing deliver an approve request; online signing
        // delivers sign results instead.
        return showingOperation || signingOffline;
    }

    /**
     * Adding an object already in the set leaves it unchanged, so the counter stays correct on
     * repeated selects.
     */
    protected void selectDocument(Operation.Document document) {
        Logger.info(LOG_TAG, "Selected document " + document.id);
        getSelectedDocuments().add(document);
        getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
    }

    protected void unselectDocument(Operation.Document document) {
        Logger.info(LOG_TAG, "Unselected document " + document.id);
        getSelectedDocuments().remove(document);
        getSelectedDocumentsCounter().setValue(getSelectedDocuments().size());
    }

    /**
     * Resets the renderer and the task list for the new document before moving to state 3.
     */
    protected void openDocument(@NonNull Operation.Document document, boolean rawView) {
        Logger.info(LOG_TAG, "Opened document with id " + document.id + ", raw mode: " + rawView);
        currentDocument = document;
        this.rawView = rawView;
        pdfRenderer = null;
        downloadTasks = new ArrayList<>();
        setState(3);
    }

    protected void confirmOperation() {
        confirmed = true;
        process();
    }

    /**
     * Only asks the question; the decline is sent when the user answers yes.
     */
    protected void declineOperation() {
        confirmed = false;
        setMessage(new ErrorDialogBuilder()
                .setTitle(R.string.ckey_dialog_question_decline_docs)
                .setPositiveButton(getString(R.string.ckey_action_yes), () -> {
                    confirmed = false;
                    process();
                })
                .setNegativeButton(getString(R.string.ckey_action_no), () -> {
                }));
    }

    /**
     * Proceeds only if checkKey passes. The key source for the operation's certificate is resolved
     * by ApproveKeysSourceCallback.
     */
    protected void process() {
        if (checkKey()) {
            KeysManagerNonQual.getKeysSourceIdentifier(user, operation.certificateId, new ApproveKeysSourceCallback(this));
        }
    }

    /**
     * Offline signing skips the key source lookup and sends documentsToSign with signParams
     * directly. Online signing first resolves the key source for the certificate in signParams.
     */
    protected void signDocuments() {
        if (checkKey()) {
            if (signingOffline) {
                setState(-2);
                OperationsManagerNonQual.signDocumentsOffline(user, documentsToSign, signParams, new ApproveRequestNetworkCallback() {
                    @Override
                    public void success(OperationsManager.ApproveRequest result) {
                        finishWithSuccess(result);
                    }

                    @Override
                    public void error(OperationsManager.ApproveRequest result) {
                        finishWithError(result);
                    }

                    @Override
                    public void onTaskCreated(AsyncTask task) {
                        addTask(task);
                    }
                });
            } else {
                KeysManagerNonQual.getKeysSourceIdentifier(user, signParams.getCertId(), new SignKeysSourceCallback(this));
            }
        }
    }

    /**
     * Both success paths delete the page files and set state -1 before handing the result to the
     * coordinator. Without a CKey instance they fall back to finishWithError.
     */
    protected void finishWithSuccess(@NonNull OperationsManager.SignResults[] results) {
        deleteDownloadedPdfPages();
        setState(-1);
        if (CKey.getInstance() == null) {
            finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(new Error(53)));
            return;
        }
        CKey.getInstance().core.coordinator.onSignResults(results);
    }

    protected void finishWithSuccess(@NonNull OperationsManager.ApproveRequest result) {
        deleteDownloadedPdfPages();
        setState(-1);
        if (CKey.getInstance() == null) {
            finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(new Error(53)));
            return;
        }
        CKey.getInstance().core.coordinator.sendApproveRequest(result);
    }

    /**
     * This path calls closeWithError with error 53 when there is no CKey instance, so the
     * fallbacks above do not loop.
     */
    protected void finishWithError(@NonNull OperationsManager.ApproveRequest result) {
        deleteDownloadedPdfPages();
        setState(-1);
        if (CKey.getInstance() == null) {
            closeWithError(new Error(53));
            return;
        }
        CKey.getInstance().core.coordinator.sendApproveRequest(result);
    }

    /**
     * Raw view downloads one page per request and appends it to the document's page list. Preview
     * downloads the whole file once and opens the shared renderer. A call returns early past the
     * known page count, for a raw page already in the list, or once the preview renderer exists.
     */
    protected void downloadPage(final int page) {
        if (getCurrentDocument() == null) {
            Logger.debug(LOG_TAG, "CurrentDocument is null");
            return;
        }
        MutableLiveData<Integer> downloadedCount = getDownloadedPagesCountForCurrentDocument();
        int downloadedPages = downloadedCount.getValue() == null ? 0 : downloadedCount.getValue();
        Logger.debug(LOG_TAG, "Currently downloaded " + downloadedPages + " pages");
        int totalPages = getTotalPageCountForCurrentDocument();
        // Example: with a total of 5, a request for page 5 returns here. A total of 0 means
        // unknown, so the first request is not blocked.
        if (totalPages != 0 && page >= totalPages) {
            Logger.debug(LOG_TAG, "All pages have been downloaded");
            return;
        }
        List<File> pages = getPdfPagesForCurrentDocument();
        if (!pages.isEmpty()) {
            if (rawView && page < pages.size()) {
                Logger.debug(LOG_TAG, "Page with index " + page + " was already downloaded");
                return;
            }
            if (!rawView && pdfRenderer != null) {
                Logger.debug(LOG_TAG, "Already downloaded entire file");
                return;
            }
        }
        Logger.info(LOG_TAG, "Loading page with index " + page + " for " + (rawView ? "raw view" : "preview"));
        PDFNetworkCallback pdfNetworkCallback = new PDFNetworkCallback() {
            @Override
            public void success(File pdfPage, int pageCount) {
                pages.add(pdfPage);
                if (currentDocument == null) {
                    Logger.debug(LOG_TAG, "Current document is null");
                    return;
                }
                if (rawView) {
                    Logger.info(LOG_TAG, "Raw document contains " + pageCount + " pages");
                    // Progress counts from the value read before the request: with 2 pages already
                    // downloaded, success sets 3, and the server's pageCount becomes the known
                    // total.
                    downloadedCount.setValue(downloadedPages + 1);
                    getTotalPageCounts().put(currentDocument.id, pageCount);
                } else {
                    try {
                        if (pdfRenderer == null) {
                            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(pdfPage, ParcelFileDescriptor.MODE_READ_ONLY));
                        }
                        int pdfDocumentPageCount = pdfRenderer.getPageCount();
                        Logger.info(LOG_TAG, "Document preview contains " + pdfDocumentPageCount + " pages");
                        getTotalPageCounts().put(currentDocument.id, pdfDocumentPageCount);
                        // A preview holds every page in one file, so the downloaded count jumps
                        // straight to the full page count.
                        downloadedCount.setValue(pdfDocumentPageCount);
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, "Caught exception while opening PDF", e);
                        showPageDownloadError(getString(R.string.ckey_error_opening_pdf), page);
                    }
                }
            }

            @Override
            public void error(NetworkError error) {
                Logger.error(LOG_TAG, "Failed download PDF with " + error.getMessage());
                // A failed first page moves to state 6; a failed later page shows a retry dialog.
                if (page == 0) {
                    setState(6);
                } else {
                    showPageDownloadError(error.getMessage(), page);
                }
            }

            @Override
            public void onTaskCreated(AsyncTask task) {
                addTask(task);
                downloadTasks.add(task);
            }
        };
        if (rawView) {
            // Passes the downloaded count and 1, not the page index, so raw pages are fetched
            // strictly in sequence.
            OperationsManagerNonQual.getDocumentRawPDF(user, currentDocument.id, downloadedPages, 1, pdfNetworkCallback);
        } else {
            OperationsManagerNonQual.getDocumentPreview(user, currentDocument.id, pdfNetworkCallback);
        }
    }

    /**
     * In raw view, the page's own one-page file is opened, its index 0 is rendered and that
     * renderer is closed in finally. In preview, the page is rendered from the shared renderer,
     * which stays open.
     */
    protected void renderPage(final int page, final float initialPageWidth, final PageRenderingListener renderingListener) {
        Logger.debug(LOG_TAG, "Rendering page with index " + page + " to fit width of " + initialPageWidth + "px");
        PdfRenderer renderer;
        int pageIndex;
        try {
            if (rawView) {
                File pdfPage = getPdfPagesForCurrentDocument().get(page);
                Logger.debug(LOG_TAG, "Trying to render first (and only) page from " + pdfPage.getAbsolutePath());
                renderer = new PdfRenderer(ParcelFileDescriptor.open(pdfPage, ParcelFileDescriptor.MODE_READ_ONLY));
                pageIndex = 0;
            } else {
                Logger.debug(LOG_TAG, "Trying to render page " + page + " from the only file");
                renderer = pdfRenderer;
                pageIndex = page;
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Caught exception while opening PDF", e);
            showPageDownloadError(getString(R.string.ckey_error_opening_pdf), page);
            return;
        }
        // try-with-resources closes the page even when rendering throws.
        try (PdfRenderer.Page openedPage = renderer.openPage(pageIndex)) {
            Logger.debug(LOG_TAG, "page size: " + openedPage.getWidth() + 'x' + openedPage.getHeight());
            // Starts at twice the requested width and halves the width until an ARGB_8888 bitmap
            // (4 bytes per pixel) fits under 104857600 bytes and can be allocated without
            // OutOfMemoryError. Example: a width of 1000 on a 600x800 page first tries 2000x2666,
            // which is 21328000 bytes, so it renders on the first pass.
            float pageWidth = initialPageWidth * 2;
            Bitmap renderedPage = null;
            // halve the width until the bitmap fits into memory
            do {
                float pageHeight = (int) (pageWidth / openedPage.getWidth() * openedPage.getHeight());
                Logger.debug(LOG_TAG, "Calculated page size: " + pageWidth + 'x' + pageHeight);
                if (pageWidth * pageHeight * 4 > 104857600) {
                    Logger.debug(LOG_TAG, "Size larger than MAX_BITMAP_SIZE = 104857600");
                } else {
                    try {
                        renderedPage = Bitmap.createBitmap((int) pageWidth, (int) pageHeight, Bitmap.Config.ARGB_8888);
                        openedPage.render(renderedPage, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        break;
                    } catch (OutOfMemoryError e) {
                        Logger.error(LOG_TAG, "Very large renderedPage", e);
                    }
                }
                pageWidth = pageWidth / 2;
            } while (pageWidth > 0);
            // If no size succeeded, renderedPage is still null and the listener receives null.
            renderingListener.onPageRendered(renderedPage);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Caught exception while rendering PDF", e);
            showPageDownloadError(getString(R.string.ckey_error_rendering_pdf), page);
        } finally {
            try {
                if (rawView) {
                    renderer.close();
                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Caught exception trying to close renderer", e);
            }
        }
    }

    /**
     * Closes the preview renderer and cancels pending downloads. For documents that offer both raw
     * and printable views it also deletes their page files and drops their cached entries; other
     * documents keep theirs. Ends in state 4; an exception is logged and leaves the state
     * unchanged.
     */
    protected void closeDocument() {
        try {
            if (pdfRenderer != null) {
                pdfRenderer.close();
            }
            for (AsyncTask task : downloadTasks) {
                task.cancel();
            }
            if (currentDocument.rawViewAvailable && currentDocument.printableViewAvailable) {
                getPdfPagesForCurrentDocument().forEach(File::delete);
                getDownloadedPagesCount().remove(currentDocument.id);
                getPdfPages().remove(currentDocument.id);
            }
            currentDocument = null;
            downloadTasks = null;
            Logger.debug(LOG_TAG, "current document set to null");
            setState(4);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Failed to close document", e);
        }
    }

    /**
     * Fetches the binary, then copies it on a new thread into the cache's ckey_downloaded_docs
     * folder, using the document's documentInfo as the file name. Success stores the file for
     * getFile and posts state 5. Each failure posts state -3 and an error dialog.
     */
    public void downloadDoc() {
        setState(-2);
        final String fileName = currentDocument.documentInfo;
        OperationsManager.getDocumentBinaryData(user, currentDocument.id, new GetDocumentBinaryDataCallback() {
            @Override
            public void success(File file) {
                new Thread(() -> {
                    File directory = new File(getApplication().getCacheDir(), "ckey_downloaded_docs");
                    if (directory.exists() || directory.mkdir()) {
                        File fetchedFile = new File(directory, fileName);
                        // The name comes from the document info, so the copy goes ahead only if
                        // its canonical path stays inside the folder.
                        if (isInsideDirectory(directory, fetchedFile) && FileUtils.writeFileBytes(fetchedFile, FileUtils.readFileBytes(file))) {
                            downloadedFile = fetchedFile;
                            postState(5);
                        } else {
                            Logger.error(LOG_TAG, "Cannot create file");
                            postState(-3);
                            postMessage(new ErrorDialogBuilder()
                                    .setTitle(R.string.ckey_dialog_error_downloading_document)
                                    .setPositiveButton(getString(R.string.ckey_action_close), () -> {
                                    }));
                        }
                    } else {
                        Logger.error(LOG_TAG, "Cannot create documents directory");
                        postState(-3);
                        postMessage(new ErrorDialogBuilder()
                                .setTitle(R.string.ckey_dialog_error_downloading_document)
                                .setPositiveButton(getString(R.string.ckey_action_close), () -> {
                                }));
                    }
                }).start();
            }

            @Override
            public void error(NetworkError error) {
                setState(-3);
                setMessage(new ErrorDialogBuilder()
                        .setTitle(R.string.ckey_dialog_error_downloading_document)
                        .setPositiveButton(getString(R.string.ckey_action_close), () -> {
                        }));
            }
        });
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // The trailing separator keeps a sibling such as ckey_downloaded_docs2/x from passing
            // the prefix test. A name like ../x resolves outside the folder and fails.
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Logger.error(LOG_TAG, "Cannot resolve file path", e);
            return false;
        }
    }

    protected interface PageRenderingListener {
        void onPageRendered(@Nullable Bitmap pageBitmap);
    }

    /**
     * Requires certificates loaded by loadCertificates. A certificate counts as a problem if no
     * Crt entry has that id, if it is not active, or if the current time in seconds falls outside
     * notBefore..notAfter.
     */
    public boolean isProblemCertificate(@NonNull String certificateId) {
        Optional<Certificate> certificate = Arrays.stream(certificates).filter(crt -> Objects.equals(crt.certificateId, certificateId) && crt.type == Certificate.Type.Crt).findFirst();
        if (!certificate.isPresent()) {
            return true;
        }
        final long currentTimeSec;
        // The core's clock is preferred and the system clock is used only without a CKey instance;
        // both are in milliseconds, so each is divided by 1000.
        if (CKey.getInstance() == null) {
            currentTimeSec = System.currentTimeMillis() / 1000;
        } else {
            currentTimeSec = CKey.getInstance().core.getCurrentTime() / 1000;
        }
        return certificate.get().state != Certificate.State.active
                || (currentTimeSec > certificate.get().notAfter || currentTimeSec < certificate.get().notBefore);
    }

    @Override
    protected boolean canAccessKeyForPasswordDecryption() {
        Logger.info(LOG_TAG, "canAccessKeyForPasswordDecryption() getStateValue = " + getStateValue());
        // Only in state -25 is the key looked up here, using the operation's certificate or the
        // one in signParams. A missing key closes the flow with error 35.
        if (getStateValue() == -25) {
            final String certId = showingOperation ? operation.certificateId : signParams.getCertId();
            KeyInfo keyInfo = findKeyInfo(certId);
            if (keyInfo == null) {
                closeWithError(new Error(35));
                return false;
            }

            return resolvePinProtection(keyInfo);
        }
        return super.canAccessKeyForPasswordDecryption();
    }

    @Override
    protected void provideKeysPin(String pin) {
        // For a local key, the PIN builds a PinKeysSource and the pending action runs at once. For
        // any other source, the PIN is kept for the NFC card and the flow waits for the tag.
        if (super.keysSourceIdentifier.equals(KeysSourceIdentifier.local)) {
            setState(-2);
            keysSource = new PinKeysSource(pin);
            if (isShowingOperation()) {
                // The selection is copied into a new list before the request is built.
                final ArrayList<Operation.Document> documents = new ArrayList<>(selectedDocuments);
                if (CKey.getInstance() == null) {
                    finishWithError(new OperationsManager.ApproveRequest.Builder().withOfflineError(new Error(53)));
                    return;
                }
                // selected documents are passed as confirmed when confirming, otherwise as declined
                OperationsManagerNonQual.dispatchOperation(CKey.getInstance().core, user, operation,
                        confirmed ? documents : null,
                        confirmed ? null : documents,
                        signMode, keysSource, new ApproveRequestNetworkCallback() {
                            @Override
                            public void success(OperationsManager.ApproveRequest result) {
                                finishWithSuccess(result);
                            }

                            @Override
                            public void error(OperationsManager.ApproveRequest result) {
                                if (result.offlineError != null) {
                                    finishWithError(result);
                                    return;
                                }
                                // Online failures offer a retry through confirmOrSignAction;
                                // offline errors end the flow.
                                showDocumentLoadError(result.onlineConfirmationResult.getMessage());
                            }

                            @Override
                            public void onTaskCreated(AsyncTask task) {
                                addTask(task);
                            }
                        });
            } else {
                OperationsManagerNonQual.signDocuments(user, documentsToSign, signParams, keysSource, new SignResultNetworkCallback() {
                    @Override
                    public void success(OperationsManager.SignResults[] results) {
                        finishWithSuccess(results);
                    }

                    @Override
                    public void error(Error error) {
                        closeWithError(error);
                    }

                    @Override
                    public void error(NetworkError error) {
                        // Network failures offer a retry, while a signing Error ends the flow.
                        showDocumentLoadError(error.getMessage());
                    }

                    @Override
                    public void onTaskCreated(AsyncTask task) {
                        addTask(task);
                    }
                });
            }
        } else {
            keysSource = new KeysSourceRutokenNFC(pin);
            // The compound assignment keeps passwordInvalidated true once no stored protection is
            // found. In that case state -30 follows when biometry is available and state -26
            // otherwise.
            if (passwordInvalidated |= !isFingerprintForPin()) {
                if (BiometryUtils.getInstance().isBiometryAvailable()) {
                    setState(-30);
                } else {
                    setState(-26);
                }
            } else {
                setState(-26);
            }
        }
    }

    @Override
    protected void actionAfterDetectedTag() {
        Logger.info(LOG_TAG, "Action after detected tag");
        if (isShowingOperation()) {
            final ArrayList<Operation.Document> documents = new ArrayList<>(selectedDocuments);
            if (CKey.getInstance() == null) {
                finishWithError(new OperationsManager.ApproveRequest.Builder().withOfflineError(new Error(53)));
                return;
            }
            // selected documents are passed as confirmed when confirming, otherwise as declined
            OperationsManagerNonQual.dispatchOperation(CKey.getInstance().core, user, operation,
                    confirmed ? documents : null,
                    confirmed ? null : documents,
                    signMode, keysSource, new ApproveRequestNetworkCallback() {
                        @Override
                        public void success(OperationsManager.ApproveRequest result) {
                            if (passwordInvalidated) {
                                Logger.info(LOG_TAG, "New fingerprint was required");
                                saveKeyForCertificate(operation.certificateId);
                            }
                            finishWithSuccess(result);
                        }

                        @Override
                        public void error(OperationsManager.ApproveRequest result) {
                            if (result.offlineError != null) {
                                handleKeyPasswordError(result.offlineError, operation.certificateId);
                            } else {
                                showDocumentLoadError(result.onlineConfirmationResult.getMessage());
                            }
                        }

                        @Override
                        public void onTaskCreated(AsyncTask task) {
                            addTask(task);
                        }
                    });
        } else {
            OperationsManagerNonQual.signDocuments(user, documentsToSign, signParams, super.keysSource, new SignResultNetworkCallback() {

                @Override
                public void success(OperationsManager.SignResults[] results) {
                    if (passwordInvalidated) {
                        Logger.info(LOG_TAG, "New fingerprint is required");
                        saveKeyForCertificate(signParams.getCertId());
                    }
                    finishWithSuccess(results);
                }

                @Override
                public void error(Error error) {
                    handleKeyPasswordError(error, signParams.getCertId());
                }

                @Override
                public void error(NetworkError error) {
                    showDocumentLoadError(error.getMessage());
                }

                @Override
                public void onTaskCreated(AsyncTask task) {
                    addTask(task);
                }
            });
        }
    }

    @Override
    boolean isPinEnabled() {
        return true;
    }

    @Override
    protected boolean isFingerprintForPin() {
        if (CKey.getInstance() == null) {
            finishWithError(OperationsManager.ApproveRequest.builder().withOfflineError(new Error(53)));
            return false;
        }

        StorageManager storageManager = CKey.getInstance().core.storageManager;
        final KeyInfo keyInfo;
        if (isShowingOperation()) {
            keyInfo = findKeyInfo(operation.certificateId);
        } else {
            keyInfo = findKeyInfo(signParams.getCertId());
        }

        if (keyInfo != null) {
            return BiometryUtils.getInstance().isBiometryAvailable() && storageManager.findProtectionItem(getSerialNumber(keyInfo.containerName)) != null;
        } else {
            Logger.warning(LOG_TAG, "Key pair does not exist");
            return false;
        }
    }
}

/*
 * Sends the SDK's HTTPS requests to its service, policy and API-version endpoints and turns each
 * reply into a callback result. Most entry points pass checkReady, which sets up the SSL context
 * from the root certificate on first use. They then get an Authorization value from the user or
 * its protocol, build a connection with createConnection and hand it to executeRequest.
 * executeRequest runs the exchange on a new thread, fills a NetworkResponse with status, headers
 * and either a text body or a downloaded cache file, and passes it to a ResponseListener.
 * Listeners go through checkResponse, handleResult or handleEmptyResult, which skip cancelled
 * tasks, mark the task finished and report the outcome.
 */
package ru.altatro.ckey.sdk.v1;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.altatro.ckey.sdk.v1.core.NativeLibraryWrapper;
import ru.altatro.ckey.sdk.v1.utils.APIVersionsCallback;
import ru.altatro.ckey.sdk.v1.utils.AnyCallback;
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.CertificatesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DeletePfxCallback;
import ru.altatro.ckey.sdk.v1.utils.DeviceNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DevicesNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentDataReceiver;
import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.DocumentNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.Error;
import ru.altatro.ckey.sdk.v1.utils.ExportPfxCallback;
import ru.altatro.ckey.sdk.v1.utils.GetDocumentBinaryDataCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.NetworkError;
import ru.altatro.ckey.sdk.v1.utils.OperationsHistoryCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsInfoCallback;
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PDFNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PfxNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PolicyNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.PolicySignServerNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback;
import ru.altatro.ckey.sdk.v1.utils.UserCallback;

/**
 * Instances hold only the application context; per-request state lives in the AsyncTask and
 * NetworkResponse created for each call. The finishWithError, finishWithResult, finishWithSuccess,
 * notifyTaskCreated and notifyAboutChange helpers used throughout are inherited from
 * CallbackInvoker.
 */
final class NetworkManager extends CallbackInvoker {

    /**
     * Static so that the default ResponseListener.onProgress, which has no manager instance, can
     * log under the same tag.
     */
    private static final String TAG = "NetworkManager";

    /**
     * Shared by all instances and read each time createConnection runs, so a change affects only
     * connections built afterwards. The same value is used for both the connect and the read
     * timeout; 15000 means 15 seconds for each phase.
     */
    static int timeoutMillis = 15000;
    /**
     * May be null. checkReady, isOffline, executeRequest and the document download methods each
     * test it: it supplies error strings, the cache directory for downloads and the connectivity
     * service.
     */
    private final Context appContext;

    public NetworkManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Returns false only after it has already sent an error to the callback, so callers simply
     * return on false. The checks run in a fixed order: context and CKey instance (code 3), root
     * certificate (code 101 with a localized message), then the SSL context (code 101 with the
     * provider's message).
     */
    private boolean checkReady(final AnyCallback callback) {
        if (appContext == null || CKey.getInstance() == null) {
            Logger.error(TAG, "App context is lost");
            finishWithError(callback, new NetworkError(3));
            return false;
        }

        // Fetched before the SSL check because it is both a precondition for any request and the
        // input that setupSslContext needs.
        final String rootCertificate = CKey.getInstance().core.getCertificateData();
        if (rootCertificate == null) {
            Logger.error(TAG, "Root certificates are not available");
            finishWithError(callback,
                    new NetworkError(101, appContext.getString(R.string.ckey_internal_error_no_root_certificate_found)));
            return false;
        }

        // The SSL context is built lazily: the first request that finds it not ready builds it,
        // and later requests skip setup. A failed setup is not cached, so the next call tries
        // again.
        if (!CKey.getInstance().core.tlsProvider.isSslReady()) {
            Logger.info(TAG, "SSL-context is not available yet, trying to init a new one");
            if (!CKey.getInstance().core.tlsProvider.setupSslContext(rootCertificate)) {
                Logger.error(TAG, "Failed to init SSL-context, error code = " + CKey.getInstance().core.tlsProvider.getErrorCode());
                finishWithError(callback, new NetworkError(101,
                        CKey.getInstance().core.tlsProvider.getErrorMessage()));
                return false;
            } else
                Logger.debug(TAG, "Successfully initialized SSL-context");
        } else
            Logger.debug(TAG, "SSL-context is ready");
        return true;
    }

    /**
     * Shorthand for handleResultWith with no post-processing step; the imported object itself is
     * handed to the callback.
     */
    private void handleResult(final NetworkResponse response, final AsyncTask task, final AbstractImporter result, final AnyCallback callback) {
        handleResultWith(response, task, result, null, callback);
    }

    /**
     * Runs on the request thread. A cancelled task gets no callback at all. Otherwise the task is
     * marked finished before any report. A transport error is passed through as is. A body that
     * fails to import yields code 12. A successful import is delivered, unless afterCommand
     * returns an error, which then replaces the result.
     */
    private void handleResultWith(final NetworkResponse response, final AsyncTask task, final AbstractImporter result, ResultProcessor afterCommand, final AnyCallback callback) {
        if (task.isCancelled()) {
            Logger.info(TAG, "Task has been cancelled, will not process response");
            return;
        }

        task.markFinished();

        if (response.error != null) {
            finishWithError(callback, response.error);
        } else {
            // importFromAPI fills the same object and returns it, so its imported flag decides
            // between delivering the object and reporting code 12.
            if (result.importFromAPI(response.body).imported) {
                if (afterCommand == null) {
                    finishWithResult(callback, result);
                } else {
                    // Runs only after a successful import. For the Ssk calls this is
                    // handleLockout, which stores lockout data and may turn a parsed reply into
                    // error 44 or 45.
                    NetworkError afterCommandError = afterCommand.applyResult(result);
                    if (afterCommandError == null)
                        finishWithResult(callback, result);
                    else
                        finishWithError(callback, afterCommandError);
                }
            }
            else
                finishWithError(callback, new NetworkError(12));
        }
    }

    /**
     * Used by calls whose reply body carries nothing the caller needs: the body is ignored, and
     * only a transport or HTTP error changes the outcome from plain success.
     */
    private void handleEmptyResult(final NetworkResponse response, final AsyncTask task, final NetworkCallback callback) {
        if (task.isCancelled()) {
            Logger.info(TAG, "Task has been cancelled, will not process response");
            return;
        }

        // Marking the task finished before reporting matches the order used by handleResultWith
        // and checkResponse.
        task.markFinished();

        if (response.error != null)
            finishWithError(callback, response.error);
        else
            finishWithSuccess(callback);
    }

    /**
     * Returns null when host or method is missing, when CKey is not initialized, when the provider
     * gives no connection or when the verb is rejected. Callers pass that null straight to
     * executeRequest, which reports it as an error. The URL is host, a slash, an optional
     * "v<version>/" segment, then the path template formatted with methodParams. For host "srv",
     * version 2, template "x/%s" and argument 7 the result is "srv/v2/x/7".
     */
    private HttpsURLConnection createConnection(String host, HttpMethod httpMethod, String authHeader, HashMap<String, String> additionalHeaders, Object... methodParams) {
        if (host == null || httpMethod == null) {
            Logger.error(TAG, "Invalid params for creating a connection");
            return null;
        }

        StringBuilder endpoint = new StringBuilder();
        // Adds a separating slash only when the host lacks one, so "srv" and "srv/" build the same
        // URL.
        endpoint.append(host.endsWith("/") ? host : host + '/');
        // A method with a null version gets no version segment at all.
        endpoint.append(httpMethod.version == null ? "" : "v" + httpMethod.version + '/');
        // With no arguments the template is used verbatim and never passes through String.format.
        // Several callers pass a whole query string such as "?count=20&bookmark=0" as the single
        // argument, so the template's placeholder takes the query.
        endpoint.append(methodParams == null || methodParams.length == 0 ? httpMethod.pathTemplate : String.format(httpMethod.pathTemplate, methodParams));
        host = endpoint.toString();

        // The Authorization value is masked in the log; only whether one is present is shown.
        Logger.info(TAG, httpMethod.verb + " at " + host + "; auth = " + (authHeader == null ? null : "<hidden>"));
        if (CKey.getInstance() == null) {
            Logger.error(TAG, "CKey not initialized");
            return null;
        }

        // The provider opens the connection with the SSL context that checkReady prepared.
        HttpsURLConnection connection = CKey.getInstance().core.tlsProvider.openConnection(host);
        if (connection == null) {
            Logger.error(TAG, "Failed to get connection from TLSGostNetworkProvider");
            return null;
        }
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            // Asks the server to close the connection after this exchange; executeRequest also
            // disconnects in its finally block, so no connection outlives its request.
            connection.setRequestProperty("Connection", "close");
            Logger.verbose(TAG, "Allowed timeout: " + timeoutMillis);
            // Both timeouts are applied per phase, so a slow download can exceed 15 seconds in
            // total as long as each read finishes within the limit.
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod(httpMethod.verb);
            String contentType = httpMethod.contentType;
            // Output is enabled only for methods that declare a content type; a method with a null
            // content type sends no Content-Type header.
            connection.setDoOutput(contentType != null);
            if (contentType != null)
                connection.setRequestProperty("Content-Type", contentType);

            if (authHeader != null)
                connection.setRequestProperty("Authorization", authHeader);

            // These headers are set after Authorization and the defaults, and setRequestProperty
            // replaces an earlier value, so a same-named key here overrides them; uploadDocument
            // uses this to add "MDAG-UPLOAD".
            if (additionalHeaders != null) {
                for (String s : additionalHeaders.keySet())
                    connection.setRequestProperty(s, additionalHeaders.get(s));
            }
        } catch (ProtocolException e) {
            Logger.error(TAG, "Failed to config connection", e);
            return null;
        }
        return connection;
    }

    /**
     * The body decides what is sent. A String is written as UTF-8, a byte[] is written raw, and
     * null sends nothing. A File is never uploaded: it marks a resumable download and names its
     * target. The task is announced to the callback before the thread starts, so the caller can
     * cancel it early. Whatever path the thread takes, its finally block disconnects and passes
     * the response to the listener.
     */
    private void executeRequest(AnyCallback callback, final HttpsURLConnection connection, Object body, ResponseListener listener) {
        AsyncTask asyncTask = new AsyncTask();
        notifyTaskCreated(callback, asyncTask);
        // Each request gets its own new thread; there is no pool or queue, so concurrent calls run
        // in parallel.
        new Thread(()-> {
            Logger.verbose(TAG, "Started a network connection thread");
            NetworkResponse response = new NetworkResponse();
            try {
                // A null connection means createConnection failed. The error code is chosen in
                // order: 113 when CKey is gone, plain 101 when the provider reports error code 0,
                // and otherwise 101 with the provider's message appended.
                if (connection == null) {
                    Logger.error(TAG, "Connection is null, quitting");
                    if (CKey.getInstance() == null) {
                        Logger.error(TAG, "CKey not initialized");
                        response.error = new NetworkError(113);
                    } else if (CKey.getInstance().core.tlsProvider.getErrorCode() == 0) {
                        response.error = new NetworkError(101);
                    } else
                        response.error = new NetworkError(101,
                                new NetworkError(101).getMessage() + ":\n" + CKey.getInstance().core.tlsProvider.getErrorMessage());
                    // Returning inside the try still runs the finally block, so the listener
                    // receives this error response.
                    return;
                }

                // isOffline answers false when it cannot tell, so an unknown connectivity state
                // lets the request go ahead.
                if (isOffline()) {
                    response.error = new NetworkError(1);
                    return;
                }

                // Cancellation is checked only at fixed points: after connecting, after reading
                // headers, and through the streams that are registered on the task while they are
                // in use.
                connection.connect();

                // A task cancelled at this point still reaches the listener; its handlers see
                // isCancelled and report nothing.
                if (asyncTask.isCancelled()) {
                    Logger.warning(TAG, "Task was cancelled, output stream will not be opened");
                    return;
                }

                // A File body is excluded here because it marks the download target, not data to
                // upload.
                if (body != null && !(body instanceof File)) {
                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    // The stream is registered on the task only while the body is being written
                    // and is cleared right after the flush.
                    asyncTask.setOutputStream(outputStream);
                    if (body instanceof String) {
                        Logger.debug(TAG, "Sending body: " + body);
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                        writer.write((String) body);
                        // Closing the writer also closes the DataOutputStream beneath it, so the
                        // String branch finishes its output here.
                        writer.close();
                    } else if (body instanceof byte[]) {
                        byte[] content = (byte[]) body;
                        Logger.debug(TAG, "Sending content: " + content.length + " bytes");
                        outputStream.write(content);
                    }
                    outputStream.flush();
                    asyncTask.setOutputStream(null);
                    outputStream.close();
                }

                // getResponseCode makes the connection read the status line and headers, which the
                // code below relies on.
                int httpResponseCode = connection.getResponseCode();
                String httpResponseMessage = connection.getResponseMessage();
                String contentType = connection.getHeaderField("Content-Type");
                Logger.info(TAG, "Connection result: " + httpResponseCode + " " + httpResponseMessage);
                Logger.debug(TAG, "Cipher suite: " + connection.getCipherSuite());
                Logger.debug(TAG, "Response content type: " + contentType);

                response.code = httpResponseCode;
                response.reasonPhrase = httpResponseMessage;
                // Headers are copied before the body is read so listeners such as getApiVersions
                // and downloadDocument can read them later.
                response.headers = new HashMap<>();

                // getHeaderField returns only the last value of a repeated header, so each name
                // keeps a single value. Lookups later use exact, case-sensitive keys.
                for (String key : connection.getHeaderFields().keySet())
                    response.headers.put(key, connection.getHeaderField(key));

                if (asyncTask.isCancelled()) {
                    Logger.warning(TAG, "Task was cancelled, input stream will not be opened");
                    return;
                }

                // Success covers 200 to 299 and the redirect codes 301, 302, 303, 307 and 308. Any
                // other code, for example 304 or 404, is read from the error stream and mapped to
                // an error further down.
                boolean isSuccessful = httpResponseCode >= 200 &&
                        (httpResponseCode < 300 || httpResponseCode == 301 || httpResponseCode == 302 || httpResponseCode == 303 || httpResponseCode == 307 || httpResponseCode == 308);

                InputStream inputStream;
                // getErrorStream may return null, for instance when the reply has no body; that
                // case is handled by the null check below.
                if (!isSuccessful) {
                    Logger.debug(TAG, "Reading response from error stream");
                    inputStream = connection.getErrorStream();
                } else {
                    Logger.debug(TAG, "Reading response from input stream");
                    try {
                        // getInputStream failing is reported as code 105 and does not reach the
                        // outer exception mapping.
                        inputStream = connection.getInputStream();
                    } catch (IOException e) {
                        Logger.error(TAG, "Failed to get input stream", e);
                        response.error = new NetworkError(105);
                        return;
                    }
                }

                // A missing stream on either path becomes code 105.
                if (inputStream == null) {
                    Logger.error(TAG, (isSuccessful ? "Input" : "Error") + " stream is null");
                    response.error = new NetworkError(105);
                    return;
                }

                // Registered so the task holds the stream being read; it is cleared again just
                // before the stream is closed.
                asyncTask.setInputStream(inputStream);

                // Only an exact "application/octet-stream" value counts as binary; a value with
                // extra parameters, or any other type, is read as text.
                boolean isBinary = "application/octet-stream".equals(contentType);
                // Starts true only for a binary reply to a resumable request. The text branch uses
                // it to discard the stale partial file.
                boolean revokeLastDownload = isBinary && body instanceof File;

                if (appContext == null) {
                    response.error = new NetworkError(3);
                    return;
                }
                // Non-binary replies and any failed reply are read as text, so the error details
                // stay available in response.body.
                if (!isBinary || !isSuccessful) {
                    // a failed binary download invalidates the partial file kept for resuming
                    if (revokeLastDownload) {
                        // Resolves the same ".Part" file that the resumed download would have
                        // appended to.
                        File fileToRemove = getDownloadTempFile((File) body);
                        try {
                            if (!fileToRemove.delete())
                                Logger.warning(TAG, "Failed to delete downloading file");
                        } catch (SecurityException e) {
                            Logger.error(TAG, "Failed to delete downloading file", e);
                        }
                    }
                    // The "\A" delimiter matches only at the start of input, so next() returns the
                    // whole stream as one token. An empty stream has no token and becomes "".
                    Scanner scanner = new Scanner(inputStream);
                    scanner = scanner.useDelimiter("\\A");
                    response.body = scanner.hasNext() ? scanner.next() : "";
                    Logger.verbose(TAG, " -- Response:");
                    // Bodies of 2048 characters or more are not logged, only noted as too long.
                    if (response.body.length() < 2048)
                        Logger.verbose(TAG, response.body);
                    else
                        Logger.verbose(TAG, "Response too long");
                } else {
                    // Stays true only for failures other than timeouts and socket errors. For
                    // resumable downloads the finally block then deletes the partial file.
                    boolean downloadError = true;
                    FileOutputStream outputStream = null;
                    File tempFile = null;
                    try {
                        // This is the same cache subdirectory in which the getDocument* methods
                        // place their target files, so the rename in downloadDocument stays within
                        // one directory.
                        File dir = new File(appContext.getCacheDir(), "my-downloaded-docs");
                        // mkdir creates only the last level, which is enough here because the app
                        // cache directory exists.
                        if (!dir.exists() && !dir.mkdir()) {
                            Logger.error(TAG, "Cannot write to designated area");
                            response.error = new NetworkError(108);
                            return;
                        }

                        // A resumed download writes to the ".Part" file so it can be continued
                        // later. A fresh one writes to a random UUID name with the ".dbd"
                        // extension, which downloadDocument later renames.
                        if (body instanceof File) {
                            tempFile = new File(dir, getDownloadTempFile((File) body).getName());
                            revokeLastDownload = true;
                        } else {
                            tempFile = new File(dir, UUID.randomUUID().toString() + ".dbd");
                            revokeLastDownload = false;
                        }

                        Logger.info(TAG, "File to save data in: " + tempFile.getAbsolutePath());
                        // If the ".Part" file did not exist yet, creating it resets append mode,
                        // so a resume with nothing saved starts from byte zero.
                        if (!tempFile.exists())
                            if (!tempFile.createNewFile()) {
                                Logger.error(TAG, "Cannot write to designated file");
                                response.error = new NetworkError(108);
                                return;
                            } else revokeLastDownload = false;

                        // The append flag is the final revokeLastDownload value: true only when an
                        // existing ".Part" file is being continued.
                        outputStream = new FileOutputStream(tempFile, revokeLastDownload);
                        // Data is copied in 4096-byte chunks, with a progress report before each
                        // write.
                        byte[] buf = new byte[4096];
                        int last, count = 0;
                        // -1 when the server sends no length, and that value is forwarded as the
                        // total. For a resumed request it is the length of the remaining part
                        // only.
                        int length = connection.getContentLength();
                        while ((last = inputStream.read(buf)) != -1) {
                            Logger.verbose(TAG, "Adding " + last + " bytes to file");
                            count += last;
                            // count is cumulative for this request and does not include bytes
                            // saved by an earlier attempt; for example, three full chunks report
                            // 12288.
                            listener.onProgress(count, length);
                            outputStream.write(buf, 0, last);
                        }
                        // Only a download that finished reading sets response.file, and
                        // downloadDocument treats a missing file as code 12.
                        response.file = tempFile;
                        downloadError = false;
                    } catch (SocketTimeoutException timeout) {
                        // timeouts and socket errors keep the partial file so the download can be resumed
                        downloadError = false;
                        Logger.error(TAG, "Reached connection timeout while download file " + timeout.getMessage(), timeout);
                        response.error = new NetworkError(102);
                    } catch (SocketException e) {
                        downloadError = false;
                        Logger.error(TAG, "Got exception while download file " + e.getMessage(), e);
                        response.error = new NetworkError(2);
                    } catch (Exception e) {
                        // Any other failure leaves downloadError true, so for a resumable download
                        // the finally block deletes the partial file.
                        Logger.error(TAG, "Caught exception reading output from file: ", e);
                        response.error = new NetworkError(108);
                    } finally {
                        // Cleanup runs only when the file stream was opened; failures before that
                        // left nothing written.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                                // Deletion applies only to resumable downloads: a kept ".Part"
                                // file is what getDocumentContent measures on the next attempt.
                                if (body instanceof File) {
                                    // Reaching this point with an error means a timeout or socket
                                    // error interrupted the download and the partial file is kept.
                                    if (!downloadError) {
                                        if (response.error != null)
                                            Logger.info(TAG, "Downloading file " + tempFile.getName() + " was been interrupted");
                                    } else {
                                        try {
                                            if (!tempFile.delete())
                                                Logger.warning(TAG, "Failed to delete temp file");
                                        } catch (SecurityException e) {
                                            Logger.error(TAG, "Failed to delete temp file", e);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger.info(TAG, "Failed to close file", e);
                            }
                        }
                    }
                }

                // The task releases the stream before it is closed, so it no longer holds the
                // closed stream.
                asyncTask.setInputStream(null);
                inputStream.close();

                // Failed replies are mapped by status: 400 and 401 give code 12 carrying the
                // status, reason phrase and body text, 404 gives code 4 and every other failure
                // gives code 3. For example, a 401 with a JSON body reaches the caller as
                // NetworkError(12, 401, reason, body).
                if (!isSuccessful) {
                    if (httpResponseCode == 400 || httpResponseCode == 401)
                        response.error = new NetworkError(12,
                                httpResponseCode, response.reasonPhrase, response.body);
                    else if (httpResponseCode == 404)
                        response.error = new NetworkError(4);
                    else
                        response.error = new NetworkError(3);
                }
            } catch (SSLHandshakeException e) {
                // Caught before the general SSLException because a handshake failure is a subtype
                // of it and needs its own code, 103.
                Logger.error(TAG, "Failed SSL handshake " + e.getMessage(), e);
                response.error = new NetworkError(103);
            } catch (SocketTimeoutException e) {
                Logger.error(TAG, "Reached connection timeout " + e.getMessage(), e);
                response.error = new NetworkError(102);
            } catch (FileNotFoundException e) {
                Logger.error(TAG, "File not found " + e.getMessage(), e);
                response.error = new NetworkError(4);
            } catch (SSLException e) {
                Logger.error(TAG, "Got SSL exception: " + e.getMessage(), e);
                response.error = new NetworkError(104);
            } catch (ConnectException e) {
                // Placed before SocketException because ConnectException extends it; both end as
                // code 2.
                Logger.error(TAG, "Got ConnectException " + e.getMessage(), e);
                response.error = new NetworkError(2);
            } catch (SocketException e) {
                Logger.error(TAG, "Got SocketException " + e.getMessage(), e);
                response.error = new NetworkError(2);
            } catch (Exception e) {
                // Anything unanticipated, including runtime exceptions, becomes code 3 so the
                // listener is still invoked.
                Logger.error(TAG, "Caught unexpected exception: " + e.getMessage(), e);
                response.error = new NetworkError(3);
            } finally {
                // The connection is released before the listener runs, and the listener runs on
                // this worker thread.
                if (connection != null)
                    connection.disconnect();
                Logger.debug(TAG, "Returning response " + response);
                listener.onResponse(response, asyncTask);
            }
        }).start();
    }

    /**
     * Returns true only when the system reports no active network or one that is neither connected
     * nor connecting. A missing context or any exception yields false, so the request is attempted
     * anyway.
     */
    private boolean isOffline() {
        try {
            Context context = appContext;
            if (context == null) {
                Logger.error(TAG, "Context is null, cannot check internet connection");
                return false;
            }
            // getActiveNetworkInfo returns null when no default network exists, which the next
            // line treats as offline.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            Logger.error(TAG, "Got exception while trying to check for internet connection");
            return false;
        }
    }

    /**
     * Entries that fail to import are logged and dropped without failing the whole call, so a
     * reply with three devices where one is malformed delivers two. Invalid JSON or a missing
     * "devices" array gives code 12, and an empty array gives an empty result.
     */
    private void parseDevices(String body, DevicesNetworkCallback callback) {
        try {
            // getJSONArray throws when the key is missing or not an array, which the catch turns
            // into code 12.
            JSONArray devices = new JSONObject(body).getJSONArray("devices");
            ArrayList<Device> list = new ArrayList<>();
            for (int i = 0; i < devices.length(); i++) {
                String device = devices.getJSONObject(i).toString();
                Device dev = new Device().importFromAPI(device);
                if (!dev.imported) {
                    Logger.error(TAG, "Failed to import device from " + device);
                } else
                    list.add(dev);
            }
            // A presized array is passed so toArray fills it and returns the typed Device array.
            Device[] array = new Device[list.size()];
            finishWithSuccess(callback, list.toArray(array));
        } catch (Exception exception) {
            Logger.error(TAG, "Failed to read devices list", exception);
            finishWithError(callback, new NetworkError(12));
        }
    }

    /**
     * Imports each entry, skipping ones that fail, then links certificates to the requests that
     * produced them. A Req entry with both requestId and certificateId copies its requestId onto
     * any Crt entry with the same certificateId whose own requestId is null or empty. For example,
     * Req{requestId r1, certificateId c9} and Crt{certificateId c9} leave the Crt with requestId
     * r1.
     */
    private void parseCertificates(String body, CertificatesNetworkCallback callback) {
        try {
            JSONArray certificates = new JSONObject(body).getJSONArray("certificates");
            ArrayList<Certificate> list = new ArrayList<>();
            for (int i = 0; i < certificates.length(); i++) {
                String cert = certificates.getJSONObject(i).toString();
                Certificate c = new Certificate().importFromAPI(cert);
                if (!c.imported) {
                    Logger.error(TAG, "Failed to import certificate from " + cert);
                } else
                    list.add(c);
            }

            // Every pair is compared, so the work grows with the square of the list size.
            for (Certificate cReq : list) {
                if (cReq.type == Certificate.Type.Req && cReq.requestId != null && cReq.certificateId != null) {
                    Logger.verbose(TAG, "Request " + cReq.requestId + " has related certificate " + cReq.certificateId);
                    for (Certificate cCrt : list) {
                        // A Crt that already carries a non-empty requestId is skipped. The first
                        // Req linked to it therefore wins, and server-supplied links are never
                        // overwritten.
                        if (cCrt.type != Certificate.Type.Crt || (cCrt.requestId != null && !cCrt.requestId.isEmpty()))
                            continue;
                        // certificateId of the request is known to be non-null here, so equals is
                        // called on it safely even when the Crt's certificateId is null.
                        if (cReq.certificateId.equals(cCrt.certificateId)) {
                            cCrt.requestId = cReq.requestId;
                            Logger.verbose(TAG, "For certificate " + cCrt.certificateId + " related request id " + cReq.requestId + " has been successfully set");
                        }
                    }
                }
            }

            Certificate[] array = new Certificate[list.size()];
            finishWithSuccess(callback, list.toArray(array));
        } catch (Exception exception) {
            Logger.error(TAG, "Failed to read certificates list", exception);
            finishWithError(callback, new NetworkError(12));
        }
    }

    /**
     * Same pattern as parseDevices for the "operations" array: entries that fail to import are
     * logged and skipped, and a missing array or bad JSON gives code 12.
     */
    private void parseOperations(String body, OperationsNetworkCallback callback) {
        try {
            JSONArray operations = new JSONObject(body).getJSONArray("operations");
            ArrayList<Operation> list = new ArrayList<>();
            for (int i = 0; i < operations.length(); i++) {
                String operation = operations.getJSONObject(i).toString();
                Operation op = new Operation().importFromAPI(operation);
                if (!op.imported) {
                    Logger.error(TAG, "Failed to import operation from " + operation);
                } else
                    list.add(op);
            }

            Operation[] array = new Operation[list.size()];
            finishWithSuccess(callback, list.toArray(array));
        } catch (Exception exception) {
            Logger.error(TAG, "Failed to read operations list", exception);
            finishWithError(callback, new NetworkError(12));
        }
    }

    /**
     * Reads the same "operations" key as parseOperations but imports each entry as OperationInfo
     * for the operations-info endpoint.
     */
    private void parseOperationsInfo(String body, OperationsInfoCallback callback) {
        try {
            JSONArray operations = new JSONObject(body).getJSONArray("operations");
            ArrayList<OperationInfo> list = new ArrayList<>();
            for (int i = 0; i < operations.length(); i++) {
                String operation = operations.getJSONObject(i).toString();
                OperationInfo info = new OperationInfo().importFromAPI(operation);
                if (!info.imported) {
                    Logger.error(TAG, "Failed to import operation info from " + operation);
                } else
                    list.add(info);
            }

            OperationInfo[] array = new OperationInfo[list.size()];
            finishWithSuccess(callback, list.toArray(array));
        } catch (Exception exception) {
            Logger.error(TAG, "Failed to read operations info", exception);
            finishWithError(callback, new NetworkError(12));
        }
    }

    /**
     * Reads the "results" array into SignResults, skipping entries that fail to import; used by
     * both signOperation and confirmOperationEx.
     */
    private void parseSignResults(String body, SignResultNetworkCallback callback) {
        try {
            JSONArray results = new JSONObject(body).getJSONArray("results");
            ArrayList<OperationsManager.SignResults> list = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                String result = results.getJSONObject(i).toString();
                // SignResults is nested in OperationsManager but imported the same way as the
                // other entries.
                OperationsManager.SignResults r = new OperationsManager.SignResults().importFromAPI(result);
                if (!r.imported) {
                    Logger.error(TAG, "Failed to import sign result from " + result);
                } else
                    list.add(r);
            }
            OperationsManager.SignResults[] array = new OperationsManager.SignResults[list.size()];
            finishWithSuccess(callback, list.toArray(array));
        } catch (Exception exception) {
            Logger.error(TAG, "Failed to read sign results", exception);
            finishWithError(callback, new NetworkError(12));
        }
    }

    /**
     * The target file is passed as the body only when continueDownloading is set, which is what
     * makes executeRequest resume into a ".Part" file. Otherwise the data lands in a random cache
     * file. On success that file is renamed to resultFile and delivered according to the
     * callback's type.
     */
    private void downloadDocument(HttpsURLConnection connection, final File resultFile, boolean continueDownloading, DocumentDataReceiver callback) {
        // The anonymous listener also overrides onProgress so download progress reaches the
        // callback.
        executeRequest(callback, connection, continueDownloading ? resultFile : null, new ResponseListener() {
            @Override
            public void onResponse(NetworkResponse response, AsyncTask task) {
                // checkResponse has already reported cancellation or errors, so only successful,
                // live responses get here.
                if (checkResponse(response, task, callback)) {
                    // A successful text reply has no file, which counts as a malformed result.
                    if (response.file == null) {
                        finishWithError(callback, new NetworkError(12));
                        return;
                    }
                    try {
                        // An older copy of resultFile is deleted first. If that fails, the
                        // temporary file is delivered under its own name instead.
                        if (resultFile.exists() && !resultFile.delete())
                            Logger.warning(TAG, "Cannot rename downloaded file, keeping temporary name");
                        else {
                            // A failed rename is only logged, and the temporary file is delivered
                            // in its place.
                            boolean result = response.file.renameTo(resultFile);
                            Logger.info(TAG, "Temporary file " + response.file.getName() + " was renamed to: " + resultFile.getName() + ": " + result);
                            if (result)
                                response.file = resultFile;
                        }
                        // A callback that is neither type gets a warning only and is never
                        // finished.
                        if (callback instanceof GetDocumentBinaryDataCallback)
                            finishWithSuccess((GetDocumentBinaryDataCallback) callback, response.file);
                        else if (callback instanceof PDFNetworkCallback) {
                            // The key must match the header name exactly because the copied
                            // headers are case-sensitive; an absent header gives 0 pages.
                            String pages = response.headers.get("CPDSS-TotalPageCount");
                            int valuePages = 0;
                            if (pages != null) {
                                // A non-numeric header throws here and is reported as code 12 by
                                // the catch below.
                                valuePages = Integer.parseInt(pages);
                                Logger.info(TAG, "Downloaded file contains " + valuePages + " pages");
                            }
                            finishWithSuccess((PDFNetworkCallback) callback, response.file, valuePages);
                        } else if (callback != null)
                            Logger.warning(TAG, "Wrong callback for file: " + callback.getClass().getSimpleName());
                    } catch (Exception e) {
                        // Any failure after the download is reported as code 12; the downloaded
                        // file is left where it is.
                        Logger.error(TAG, "Caught exception after downloading a file", e);
                        finishWithError(callback, new NetworkError(12));
                        return;
                    }
                }
            }

            @Override
            public void onProgress(int now, int total) {
                // Forwards the byte counts unchanged, including a total of -1 when the length is
                // unknown.
                notifyAboutChange(callback, now, total);
            }
        });
    }

    /**
     * For SskResponse results, stores three values on the user, each encrypted with
     * user.deriveKey(): attempts left, lockout deadline and time of the last wrong attempt. It
     * saves the user, then maps the reply's error string to a code. A failure to encrypt either of
     * the first two returns code 3 before anything is saved. A failure on the third is only
     * logged. Other result types pass through with no error.
     */
    private NetworkError handleLockout(User user, AbstractImporter result) {
        if (result instanceof SskResponse) {
            SskResponse sskResponse = (SskResponse) result;
            // Runs for every imported SskResponse, not only failed ones, so a success also
            // refreshes the stored attempt count.
            byte[] bytes = CryptoUtils.encrypt(BytesUtils.intToBytes(sskResponse.passwordAttempts), user.deriveKey());
            if (bytes == null) {
                Logger.error(TAG, "Failed to set number of remaining attempts to enter password");
                return new NetworkError(3);
            } else
                user.encryptedPasswordAttemptsLeft = bytes;
            // One timestamp feeds both the deadline and the last-attempt time, so the two stay
            // consistent.
            long now = CKey.getInstance().core.getCurrentTime();
            // lockOutDelta is multiplied by 1000 and added to now; a delta of 0 stores 0 instead
            // of now. For example, now = 5000 and a delta of 3 store 8000.
            bytes = CryptoUtils.encrypt(BytesUtils.longToBytes(sskResponse.lockOutDelta == 0 ? 0 : now + sskResponse.lockOutDelta * 1000L), user.deriveKey());
            if (bytes == null) {
                Logger.error(TAG, "Failed to set lockout timeout");
                return new NetworkError(3);
            } else
                user.encryptedLockoutTimeout = bytes;
            bytes = CryptoUtils.encrypt(BytesUtils.longToBytes(now), user.deriveKey());
            if (bytes == null)
                Logger.error(TAG, "Failed to encrypt time of last unsuccessful attempt to enter password");
            else
                user.encryptedLastWrongAttemptTime = bytes;
            // The updated fields are saved even when the reply carries an error, so the lockout
            // state survives a failed attempt.
            CKey.getInstance().core.storageManager.updateUser(user);
            // "device_temporary_locked" maps to 44 and any other error string to 45. In both cases
            // the imported result is withheld and the callback gets the error.
            if (sskResponse.error != null) {
                switch (sskResponse.error) {
                    case "device_temporary_locked":
                        return new NetworkError(44);
                    default:
                        return new NetworkError(45);
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Needs no user or auth. The environment name fills the path template, and the answer comes
     * from the "api-supported-versions" response header, not from the body.
     */
    void getApiVersions(String endpoint, CKey.Endpoint environment, APIVersionsCallback callback) {
        if (!checkReady(callback))
            return;

        // The lambda acts as a ResponseListener because onResponse is its only abstract method.
        executeRequest(callback, createConnection(endpoint, HttpMethod.API_VERSIONS, null, null, environment.name()), null, (response, task) -> {
            if (!checkResponse(response, task, callback))
                return;
            try {
                // An absent header is treated as a malformed reply, code 12.
                String supported = response.headers.get("api-supported-versions");
                if (supported == null)
                    finishWithError(callback, new NetworkError(12));
                else {
                    Logger.info(TAG, "Supported api versions by server: " + supported);
                    // The value is split on a comma followed by a space, so "1.0, 2.0" gives two
                    // entries, while "1.0,2.0" stays one.
                    finishWithSuccess(callback, supported.split(", "));
                }
            } catch (Exception e) {
                Logger.error(TAG, "Failed to check supported API versions", e);
                finishWithError(callback, new NetworkError(12));
            }
        });
    }

    /**
     * getAuth gets the callback as well, and a null auth ends the call with no further report from
     * this method. The same handling applies to every getAuth call below.
     */
    void getCertificates(User user, CertificatesNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        // A null body is passed because this request sends none.
        String auth = user.getAuth(null, HttpMethod.CERTIFICATES, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, HttpMethod.CERTIFICATES, auth), null, (response, task) -> {
            if (!checkResponse(response, task, callback))
                return;

            // The log level is a bit mask, and the dump runs only when the verbose bit is set.
            if ((Logger.getLogLevel() & CKey.LOG_VERBOSE) == CKey.LOG_VERBOSE) {
                int queueSize = 1000;
                // Logs the body in 1000-character slices. A 2500-character body gives slices 0 to
                // 1000, 1000 to 2000 and 2000 to 2500, and the end is clamped to the body length.
                for (int i = 0; i <= response.body.length() / queueSize; i++) {
                    int start = i * queueSize;
                    int end = (i + 1) * queueSize;
                    Logger.verbose(TAG, response.body.substring(start, end > response.body.length() ? response.body.length() : end));
                }
            }

            parseCertificates(response.body, callback);
        });
    }

    /**
     * isClient selects the unsigned creation endpoint; both variants import the reply as a
     * Certificate.
     */
    void createCertificate(User user, int caId, String templateId, Map dn, boolean isClient, CertificateNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = isClient ? HttpMethod.CERTIFICATE_CREATE_UNSIGNED : HttpMethod.CERTIFICATE_CREATE;
        String body = RequestBuilder.buildCertificateRequest(caId, templateId, dn);
        // The same body string is passed to getAuth and then sent, so building it again between
        // the two calls would send a different body.
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        // The imported Certificate from the reply is the result.
        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleResult(response, task, new Certificate(), callback));
    }

    /**
     * Success carries no data; the reply body is ignored by handleEmptyResult.
     */
    void deleteCertificate(User user, String certificateId, String requestId, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildCertificateDeletionRequest(certificateId, requestId);
        HttpMethod method = HttpMethod.CERTIFICATE_DELETE;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * The second builder argument is fixed to false here.
     */
    void installCertificate(User user, String x509Data, CertificateNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildCertificateInstallationRequest(x509Data, false);
        HttpMethod method = HttpMethod.CERTIFICATE_INSTALL;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleResult(response, task, new Certificate(), callback));
    }

    /**
     * The reply body is ignored; success means the server accepted the request.
     */
    void setCertificateFriendlyName(User user, String certificateId, String name, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildCertificateFriendlyNameRequest(certificateId, name);
        HttpMethod method = HttpMethod.CERTIFICATE_FRIENDLY_NAME;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * invalidityDate is passed to the request builder as given; its unit is fixed by
     * RequestBuilder.
     */
    void revokeCertificate(User user, String certificateId, CertificatesManager.RevokeReason revokeReason, long invalidityDate, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildCertificateRevocationRequest(certificateId, revokeReason, invalidityDate);
        HttpMethod method = HttpMethod.CERTIFICATE_REVOKE;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * Both dates go to the request builder unchanged.
     */
    void holdCertificate(User user, String certificateId, long holdDate, long unholdDate, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildCertificateHoldingRequest(certificateId, holdDate, unholdDate);
        HttpMethod method = HttpMethod.CERTIFICATE_HOLD;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * Only the certificate id is sent; the reply body is ignored.
     */
    void unholdCertificate(User user, String certificateId, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildCertificateUnholdingRequest(certificateId);
        HttpMethod method = HttpMethod.CERTIFICATE_UNHOLD;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * Marks the given certificate as the default; no data comes back.
     */
    void setDefaultCertificate(User user, String certificateId, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildDefaultCertificateRequest(certificateId);
        HttpMethod method = HttpMethod.CERTIFICATE_DEFAULT;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * Carries the client-signed request bytes; the reply is imported as the resulting Certificate.
     */
    void createSignedCertificate(User user, int caId, String requestId, HashMap dn, byte[] signedRequest, CertificateNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildSignedCertificateRequest(caId, requestId, dn, signedRequest);
        HttpMethod method = HttpMethod.CERTIFICATE_CREATE_SIGNED;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleResult(response, task, new Certificate(), callback));
    }

    /**
     * Uses the getAuth overload that also takes a nonce. The outcome reaches the ExportPfxCallback
     * through an adapter, because handleEmptyResult only accepts a NetworkCallback.
     */
    void archiveCertificate(User user, String certificateId, byte[] cmsContainer, byte[] nonce, String password, ExportPfxCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildArchivedCertificateRequest(certificateId, cmsContainer, password);
        HttpMethod method = HttpMethod.CERTIFICATE_ARCHIVE;
        String auth = user.getAuth(body, method, nonce, callback);
        if (auth == null)
            return;

        // The adapter receives this manager as well as the callback.
        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleEmptyResult(response, task, new ExportPfxCallbackAdapter(this, callback)));
    }

    /**
     * Unlike the other adapters, ExportPfxResultAdapter also receives the response itself, so it
     * has the reply at hand when success is reported.
     */
    void exportPfx(User user, String certificateId, byte[] nonce, String password, PfxNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildImportPfxRequest(certificateId, password);
        HttpMethod method = HttpMethod.CERTIFICATE_EXPORT_PFX;
        String auth = user.getAuth(body, method, nonce, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleEmptyResult(response, task, new ExportPfxResultAdapter(this, response, callback)));
    }

    /**
     * Passes a null nonce to the same getAuth overload that archiveCertificate and exportPfx use.
     */
    void deletePfx(User user, String certificateId, DeletePfxCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildDeletePfxRequest(certificateId);
        HttpMethod method = HttpMethod.CERTIFICATE_ARCHIVE_DELETE;
        // Explicit null: no nonce is bound for deletion.
        String auth = user.getAuth(body, method, null, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleEmptyResult(response, task, new DeletePfxCallbackAdapter(this, callback)));
    }

    /**
     * Only the provType field of keyInfo goes into the request. The reply is imported as a
     * GenKeyResponse.
     */
    public void generateDskKey(User user, String requestId, byte[] commitmentQ, KeyInfo keyInfo, ProtocolCryptoKey.DskGenKeyCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildGenKeyRequest(requestId, commitmentQ, keyInfo.provType);
        HttpMethod method = HttpMethod.CERTIFICATE_DSK_GENKEY;
        String auth = user.getAuth(body, method, null, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleResult(response, task, new GenKeyResponse(), callback));
    }

    /**
     * The reply is imported as a PreSignRequestResponse and handed to the callback.
     */
    public void dskPreSign(User user, String requestId, byte[] publicKey, byte[] opQ, ProtocolCryptoKey.PreSignRequestCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildPresignRequest(requestId, publicKey, opQ);
        HttpMethod httpMethod = HttpMethod.CERTIFICATE_DSK_PRESIGN;
        String auth = user.getAuth(body, httpMethod, null, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, httpMethod, auth), body, (response, task)
                -> handleResult(response, task, new PreSignRequestResponse(), callback));
    }

    /**
     * The final Dsk step: the reply is imported as the issued Certificate.
     */
    public void dskPostSign(User user, String requestId, byte[] clientPublicKey, byte[] opR, byte[] clientSignature, CertificateNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildPostsignRequest(requestId, clientPublicKey, opR, clientSignature);
        HttpMethod method = HttpMethod.CERTIFICATE_DSK_POSTSIGN;
        String auth = user.getAuth(body, method, null, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleResult(response, task, new Certificate(), callback));
    }

    /**
     * The document id fills the path template, so no body is sent.
     */
    void getDocumentInfo(User user, String documentId, DocumentNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DOCUMENT_INFO;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        // Imported as an Operation.Document.
        executeRequest(callback, createConnection(user.serviceUrl, method, auth, null, documentId), null, (response, task)
                -> handleResult(response, task, new Operation.Document(), callback));
    }

    /**
     * The preview is always downloaded fresh, never resumed, to "<documentId>.pdf" in the
     * downloads cache directory.
     */
    void getDocumentPreview(User user, String documentId, PDFNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DOCUMENT_PREVIEW;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        // A later preview of the same document replaces this file through the delete-then-rename
        // in downloadDocument.
        String fileName = documentId + ".pdf";
        if (appContext == null)
            finishWithError(callback, new NetworkError(3));
        else {
            File tempDir = new File(appContext.getCacheDir(), "my-downloaded-docs");
            File fileToDownload = new File(tempDir, fileName);
            downloadDocument(createConnection(user.serviceUrl, method, auth, null, documentId), fileToDownload, false, callback);
        }
    }

    /**
     * Downloads a page range as a PDF, never resumed. The local name lists start before count,
     * while the template receives documentId, count and start in that order. For id "d", start 0
     * and count 5 the file is "d_0_5.pdf".
     */
    void getDocumentRawPdf(User user, String documentId, int count, int start, PDFNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DOCUMENT_RAW_PDF;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        String fileName = documentId + "_" + start + "_" + count + ".pdf";
        if (appContext == null)
            finishWithError(callback, new NetworkError(3));
        else {
            File tempDir = new File(appContext.getCacheDir(), "my-downloaded-docs");
            File fileToDownload = new File(tempDir, fileName);
            // The argument order here must match the placeholders of the DOCUMENT_RAW_PDF
            // template.
            downloadDocument(createConnection(user.serviceUrl, method, auth, null, documentId, count, start), fileToDownload, false, callback);
        }
    }

    /**
     * Downloads the document's binary content to "<documentId>.dbd". With continueDownloading set,
     * it asks the server to start at the size of an existing ".Part" file and appends to that
     * file.
     */
    void getDocumentContent(User user, String documentId, boolean continueDownloading, GetDocumentBinaryDataCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DOCUMENT_CONTENT;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        // Stays 0 for a fresh download or when no partial file exists, so the request starts from
        // the beginning.
        long offset = 0;
        String fileName = documentId + ".dbd";
        if (appContext == null)
            finishWithError(callback, new NetworkError(3));
        else {
            File tempDir = new File(appContext.getCacheDir(), "my-downloaded-docs");
            File fileToDownload = new File(tempDir, fileName);
            // When not continuing, no offset is computed and executeRequest gets no File, so the
            // data goes to a random name and no ".Part" file is used.
            if (continueDownloading) {
                File tempFile = getDownloadTempFile(fileToDownload);
                if (tempFile.exists()) {
                    // The saved length becomes the offset. A ".Part" file of 8192 bytes requests
                    // data from 8192 on, and executeRequest appends what arrives.
                    offset = tempFile.length();
                    Logger.info(TAG, "File has been created later, continues download with offset " + offset);
                } else Logger.info(TAG, "New file download started");
            }
            // The offset is the second path argument after the document id.
            downloadDocument(createConnection(user.serviceUrl, method, auth, null, documentId, offset), fileToDownload, continueDownloading, callback);
        }
    }

    /**
     * Resolves the ".Part" file used for resuming a download into fileToDownload's directory. It
     * picks the first existing file whose name starts with the base name from
     * parseDocumentFileName and ends in ".Part". With no match, the name is fileToDownload's name
     * plus ".Part", so "doc.dbd" gives "doc.dbd.Part".
     */
    File getDownloadTempFile(File fileToDownload) {
        String baseName = OperationsManagerNonQual.parseDocumentFileName(fileToDownload).first;
        String fileName = fileToDownload.getName() + ".Part";
        // requireNonNull throws when the file has no parent. list returns null when the directory
        // does not exist, which leaves the default name.
        String[] names = Objects.requireNonNull(fileToDownload.getParentFile()).list();
        if (names != null) {
            for (String name : names) {
                // File.list gives no order guarantee, so when several ".Part" files share the
                // prefix the one picked is not fixed.
                if (name.startsWith(baseName) && name.endsWith(".Part")) {
                    fileName = name;
                    break;
                }
            }
        }
        Logger.debug(TAG, "Downloading file name for doc: " + fileName);
        // The result is a path only; it is not created here.
        return new File(fileToDownload.getParentFile(), fileName);
    }

    /**
     * Sends the raw bytes as the body, with title and templates carried in the "MDAG-UPLOAD"
     * header. The new document id comes from the reply's "docId" field.
     */
    void uploadDocument(User user, String title, String snippetTemplate, String previewTemplate, byte[] content, DocumentIdNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        // The metadata goes in a header because the body holds the binary content.
        String header = RequestBuilder.buildMdagUploadRequest(title, snippetTemplate, previewTemplate);
        HttpMethod method = HttpMethod.DOCUMENT_UPLOAD;
        // Auth is computed with a null body, so the uploaded bytes are not passed to getAuth.
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;
        HashMap<String, String> headers = new HashMap<>();
        // Added through additionalHeaders, after the standard headers have been set.
        headers.put("MDAG-UPLOAD", header);

        executeRequest(callback, createConnection(user.serviceUrl, method, auth, headers), content, (response, task) -> {
            if (!checkResponse(response, task, callback))
                return;
            try {
                // A reply without a string "docId" ends up as code 12.
                String id = new JSONObject(response.body).getString("docId");
                finishWithSuccess(callback, id);
            } catch (Exception e) {
                Logger.error(TAG, "Failed to get document id from response " + response.body);
                finishWithError(callback, new NetworkError(12));
            }
        });
    }

    /**
     * Lists devices through parseDevices, which skips entries it cannot import.
     */
    void getDevices(User user, DevicesNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DEVICES;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), null, (response, task) -> {
            if (checkResponse(response, task, callback))
                parseDevices(response.body, callback);
        });
    }

    /**
     * Registers the device. Local key steps run first, then checkReady, then a request whose
     * endpoint depends on keyInit and uid. The reply becomes a User that must be Created and
     * unexpired, has its keys checked and its activation started, gets its push token, and is
     * activated at once when still in INIT state. Each failed step reports its own error and
     * stops.
     */
    void addDevice(Params params, AuthProtocol protocol, String serviceUrl, String externalId, String deviceName, String alias,
                   PushNotificationData pushNotificationData, String uid, UserCallback callback) {
        // A nonzero return is a failure code from the protocol, reported inside Error 37.
        int protocolVersion = protocol.initTransportKey();
        if (protocolVersion != 0) {
            Logger.info(TAG, "Failed to get transport key, error code = " + protocolVersion);
            finishWithError(callback, new Error(37, protocolVersion));
            return;
        }

        // A missing public key is reported with the protocol's own error code, again inside Error
        // 37.
        User.PublicKeyInfo publicKeyInfo = protocol.getPublicKeyInfo();
        if (publicKeyInfo.publicKey == null) {
            Logger.info(TAG, "Failed to get public key info, error code = " + publicKeyInfo.errorCode);
            finishWithError(callback, new Error(37, publicKeyInfo.errorCode));
            return;
        }

        // Checked only after the local key steps, so they run even when the network layer is not
        // ready.
        if (!checkReady(callback))
            return;

        String requestBody = RequestBuilder.buildRegistrationRequest(externalId, deviceName, alias, pushNotificationData, BytesUtils.encodeBase64(publicKeyInfo.publicKey),
                uid, protocol.getAuthKeyType());
        // Authorization is sent only when keyInit is present; otherwise the request goes out
        // without one.
        String auth = null;
        if (protocol.keyInit != null) {
            auth = protocol.buildRequestDefault(null, protocol.keyInit, requestBody, HttpMethod.DEVICE_ONLINE_WITH_KINIT, callback);
            if (auth == null)
                return;
        }

        // With keyInit the endpoint is DEVICE_ONLINE_WITH_KINIT. Without it, DEVICE_ADD is used
        // when a uid is given and DEVICE_ONLINE when it is not.
        HttpMethod method = protocol.keyInit == null ? (uid == null ? HttpMethod.DEVICE_ONLINE : HttpMethod.DEVICE_ADD) : HttpMethod.DEVICE_ONLINE_WITH_KINIT;
        executeRequest(callback, createConnection(serviceUrl, method, auth), requestBody, (response, task) -> {
            if (!checkResponse(response, task, callback))
                return;

            // The User is tied to the same protocol that produced the public key.
            User u = new User(protocol);
            if (!u.importFromAPI(response.body).imported) {
                finishWithError(callback, new NetworkError(12));
                return;
            }

            // notAfter is compared in seconds: a value below currentTimeMillis() / 1000 counts as
            // expired. Either that or any status other than Created gives Error 19.
            if (u.status != Device.DeviceStatus.Created || u.notAfter < System.currentTimeMillis() / 1000) {
                finishWithError(callback, new Error(19));
                return;
            }

            // Key validation runs only when the reply carries encrypted blobs; a type of 0 means
            // no error.
            if (u.encryptedBlobs != null) {
                Error error = u.validateKeys();
                if (error.getType() != 0) {
                    finishWithError(callback, error);
                    return;
                }
            }

            // A nonzero result is a failure code, reported inside Error 37.
            int error = u.startActivation(params, externalId, alias);
            if (error != 0) {
                Logger.info(TAG, "Failed to preset, error code = " + error);
                finishWithError(callback, new Error(37, error));
                return;
            }

            // When securityData is set the token is stored as mfmSecurityToken, otherwise as
            // deviceToken. This happens before firstActivate, so activation sees it.
            if (pushNotificationData != null) {
                String token = pushNotificationData.getDeviceToken();
                if (pushNotificationData.securityData != null)
                    u.mfmSecurityToken = token;
                else
                    u.deviceToken = token;
            }

            // Users already past INIT are returned as they are; an INIT user is returned only if
            // firstActivate reports type 0.
            if (u.activationState == User.ActivationState.INIT) {
                Error activationError = u.firstActivate();
                Logger.info(TAG, "User activated with default activation code with result " + activationError.getType());
                if (activationError.getType() != 0) {
                    finishWithError(callback, activationError);
                    return;
                }
                finishWithSuccess(callback, u);
            } else
                finishWithSuccess(callback, u);
        });
    }

    /**
     * Sends no body; the reply is imported as a Device.
     */
    void confirmDevice(User user, DeviceNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DEVICE_CONFIRM;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), null,
                (response, task) -> handleResult(response, task, new Device(), callback));
    }

    /**
     * Checks readiness to sign first (code 5), then computes a KEY_CONF value over the UTF-8
     * profile bytes (code 107 on failure), and only then runs checkReady and sends the nonce with
     * the Base64 result.
     */
    void verifyDevice(User user, String nonce, String profile, DeviceNetworkCallback callback) {
        if (!user.isReadyToSign()) {
            finishWithError(callback, new NetworkError(5));
            return;
        }

        // A one-element array acts as an output parameter for the error code of generateHMAC.
        int[] errorCode = new int[1];
        byte[] HMAC = user.generateHMAC(AuthType.KEY_CONF, profile.getBytes(StandardCharsets.UTF_8), errorCode);
        if (errorCode[0] != 0) {
            Logger.info(TAG, "Profile HMAC not calculated, error code = " + errorCode[0]);
            finishWithError(callback, new NetworkError(107));
            return;
        }

        // Runs after the local computation, so a failed SSL setup is found only once the profile
        // value exists.
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildVerificationRequest(nonce, BytesUtils.encodeBase64(HMAC));
        HttpMethod method = HttpMethod.DEVICE_VERIFY;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleResult(response, task, new Device(), callback));
    }

    /**
     * With a nonzero secondaryHandle the auth string is built by ProtocolCryptoKey with
     * CRYPTOKEY_KAUTH_RESPONSE. Otherwise the user's normal getAuth is used. The reply is imported
     * as SskResponse and passed through handleLockout.
     */
    void startSskFirstStep(KeyOperation type, ProtocolCryptoKey.SskFirstStepCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DEVICE_SSK;
        String body = RequestBuilder.buildDeviceSskRequest(callback.clientA, type);
        // The cast assumes the user's protocol is a ProtocolCryptoKey whenever a secondary handle
        // is set.
        String auth = callback.secondaryHandle != 0
                ? ((ProtocolCryptoKey) callback.user.protocol).buildAuthString(callback.secondaryHandle, NativeLibraryWrapper.CRYPTOKEY_KAUTH_RESPONSE, callback.user, null, body, null, callback)
                : callback.user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(callback.user.serviceUrl, method, auth), body, (response, task)
                -> handleResultWith(response, task, new SskResponse(), (r) -> handleLockout(callback.user, r), callback));
    }

    /**
     * Same auth choice as startSskFirstStep, with the same lockout handling of the SskResponse.
     */
    public void authenticateSsk(User user, long secondaryAeHandle, byte[] sskCode, ProtocolCryptoKey.SSKResponseCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DEVICE_SSK_AUTH;
        String body = RequestBuilder.buildDeviceSskAuthRequest(sskCode);
        String auth = secondaryAeHandle != 0
                ? ((ProtocolCryptoKey) user.protocol).buildAuthString(secondaryAeHandle, NativeLibraryWrapper.CRYPTOKEY_KAUTH_RESPONSE, user, null, body, null, callback)
                : user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleResultWith(response, task, new SskResponse(), (r) -> handleLockout(user, r), callback));
    }

    /**
     * Uses CRYPTOKEY_KCONF_RESPONSE instead of the KAUTH constant the other Ssk calls use with a
     * secondary handle.
     */
    public void changeSskPassword(User user, long secondaryAeHandle, byte[] clientA, ProtocolCryptoKey.SSKResponseCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DEVICE_SSK_CHANGE;
        String body = RequestBuilder.buildDeviceSskRequest(clientA, KeyOperation.CHANGE_PASSWORD);
        // The body is built with KeyOperation.CHANGE_PASSWORD for the given clientA.
        String auth = secondaryAeHandle != 0
                ? ((ProtocolCryptoKey) user.protocol).buildAuthString(secondaryAeHandle, NativeLibraryWrapper.CRYPTOKEY_KCONF_RESPONSE, user, null, body, null, callback)
                : user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleResultWith(response, task, new SskResponse(), (r) -> handleLockout(user, r), callback));
    }

    /**
     * Sends no body and expects no data; with a secondary handle, null is passed for the body when
     * the auth string is built.
     */
    public void confirmSskChange(User user, long secondaryAeHandle, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DEVICE_SSK_CHANGE_CONFIRM;
        String auth = secondaryAeHandle != 0
                ? ((ProtocolCryptoKey) user.protocol).buildAuthString(secondaryAeHandle, NativeLibraryWrapper.CRYPTOKEY_KAUTH_RESPONSE, user, null, null, null, callback)
                : user.getAuth(null, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), null, (response, task)
                -> handleEmptyResult(response, task, callback));
    }

    /**
     * The user's ckeyId fills the path template; the list is parsed like getDevices.
     */
    void getDevicesByKid(User user, DevicesNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.DEVICE_BY_KID;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth, null, user.ckeyId), null,
                (response, task) -> {
                    if (checkResponse(response, task, callback))
                        parseDevices(response.body, callback);
                });
    }

    /**
     * The body carries ckeyId and userId, while getAuth is called with a null body.
     */
    void checkDevice(User user, DeviceNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildDeviceCheckupRequest(user.ckeyId, user.userId);
        HttpMethod method = HttpMethod.DEVICE_CHECK;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleResult(response, task, new Device(), callback));
    }

    /**
     * The reply body is ignored; success means the device was removed.
     */
    void deleteDevice(User user, String deviceId, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildDeviceDeletionRequest(deviceId);
        HttpMethod method = HttpMethod.DEVICE_DELETE;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * The flag picks DEVICE_APPROVE or DEVICE_REJECT, and both send the same body built from kid.
     */
    void approveDevice(User user, String kid, boolean approve, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = approve ? HttpMethod.DEVICE_APPROVE : HttpMethod.DEVICE_REJECT;
        // The deletion request builder is reused, so the body has the same form as in
        // deleteDevice.
        String body = RequestBuilder.buildDeviceDeletionRequest(kid);
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * The caller's UserCallback is reached through DeviceUpdateCallbackAdapter, which gets the
     * push data and the user as well.
     */
    void updateDeviceInfo(User user, PushNotificationData data, String deviceName, UserCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildPushRegistrationRequest(data, deviceName);
        HttpMethod method = HttpMethod.DEVICE_UPDATE;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, new DeviceUpdateCallbackAdapter(this, data, callback, user)));
    }

    /**
     * Builds the query from count and bookmark and adds OperationCodes when types are given. count
     * 20, bookmark 0 and types {1, 3} give "?count=20&bookmark=0&OperationCodes=1,3". A null or
     * empty array leaves OperationCodes out.
     */
    void getOperationsHistory(User user, int count, int bookmark, int[] operationTypes, OperationsHistoryCallback callback) {
        if (!checkReady(callback))
            return;

        StringBuilder requestParams = new StringBuilder();
        // The query string is later passed as the single template argument of createConnection.
        requestParams.append("?count=").append(count).append("&bookmark=").append(bookmark);
        if (operationTypes != null && operationTypes.length > 0) {
            requestParams.append("&OperationCodes=");
            for (int i = 0; i < operationTypes.length; i++) {
                requestParams.append(operationTypes[i]);
                // Commas go only between codes, never after the last one.
                if (i != operationTypes.length - 1)
                    requestParams.append(',');
            }
        }

        HttpMethod method = HttpMethod.HISTORY;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        // checkResponse is not needed here because handleResult performs the same cancellation and
        // error checks itself.
        executeRequest(callback, createConnection(user.serviceUrl, method, auth, null, requestParams.toString()), null, (response, task) -> {
            handleResult(response, task, new OperationsHistory(), callback);
        });
    }

    /**
     * Only one filter combination is sent. Type and id together win, then type alone, then id
     * alone. ckeyId is used only when both are null. With no filters the query is empty.
     */
    void getOperations(User user, OperationsManager.OperationType type, String id, String ckeyId, OperationsNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.OPERATIONS;
        // An empty string still fills the template's placeholder, giving the path with no query.
        String param = "";
        if (id != null && type != null)
            param = "?type=" + type.name() + "&opid=" + id;
        else if (type != null)
            param = "?type=" + type.name();
        else if (id != null)
            param = "?opid=" + id;
        else if (ckeyId != null)
            param = "?clientid=" + ckeyId;

        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        // Entries that cannot be imported are dropped by parseOperations.
        executeRequest(callback, createConnection(user.serviceUrl, method, auth, null, param), null, (response, task) -> {
            if (checkResponse(response, task, callback))
                parseOperations(response.body, callback);
        });
    }

    /**
     * A startMillis of 0 means no interval filter, so 0 with a null id sends no query.
     */
    void getOperationsInfo(User user, long startMillis, String id, OperationsInfoCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = HttpMethod.OPERATIONS_INFO;
        String param = "";
        // interval and opid are combined when both are present.
        if (startMillis != 0 && id != null)
            param = "?interval=" + startMillis + "&opid=" + id;
        else if (startMillis != 0)
            param = "?interval=" + startMillis;
        else if (id != null)
            param = "?opid=" + id;

        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth, null, param), null, (response, task) -> {
            if (checkResponse(response, task, callback))
                parseOperationsInfo(response.body, callback);
        });
    }

    /**
     * Serializes the request with toRequestJSON(true), as confirmOperationEx does; the sign calls
     * pass false.
     */
    void confirmOperation(User user, OperationsManager.ApproveRequest request, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        // The same string is given to getAuth and sent.
        String body = request.toRequestJSON(true);
        HttpMethod method = HttpMethod.OPERATIONS_CONFIRM;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * Always ends by handing the request itself to the callback, with any problem stored inside
     * it. A build error is kept in offlineError and nothing is sent. Offline mode also sends
     * nothing. In online mode a server error is stored in onlineConfirmationResult. No checkReady
     * here; confirmOperation performs it.
     */
    void approveOperation(User user, Operation operation, List confirmed, List declined, OperationsManager.SignMode mode, ApproveRequestNetworkCallback callback) {
        OperationsManager.ApproveRequest.Builder builder = new OperationsManager.ApproveRequest.Builder()
                .operationId(operation.operationId);
        if (confirmed != null)
            builder.confirmedDocuments(confirmed);
        if (declined != null)
            builder.declinedDocuments(declined);
        // Operations whose autoSignState is Aware or Enabled carry an "AutoSignApproved" parameter
        // of "true".
        if (operation.autoSignState == Operation.AutoSignState.Aware || operation.autoSignState == Operation.AutoSignState.Enabled) {
            HashMap parameters = new HashMap();
            parameters.put("AutoSignApproved", "true");
            builder.parameters(parameters);
        }
        // Building with the user may fail locally; the failure is kept in offlineError, not
        // thrown.
        OperationsManager.ApproveRequest request = builder.build(user);
        if (request.offlineError != null) {
            Logger.error(TAG, "Got error while building approve request: " + request.offlineError.getMessage());
            finishWithResult(callback, request);
        } else if (mode == OperationsManager.SignMode.Offline) {
            // The built request is returned unsent for offline signing.
            Logger.info(TAG, "Signing offline, request will not be sent to a server");
            finishWithResult(callback, request);
        } else {
            // confirmOperation runs its own checkReady; a readiness failure reaches the error
            // branch below and is stored in the request.
            confirmOperation(user, request, new NetworkCallback() {
                @Override
                public void success() {
                    Logger.info(TAG, "Successfully confirmed operation");
                    finishWithResult(callback, request);
                }

                @Override
                public void error(NetworkError error) {
                    Logger.error(TAG, "Got an error when sending ApproveRequest: " + error.getMessage());
                    // The error is stored instead of being reported, so the caller still gets the
                    // request and must inspect this field.
                    request.onlineConfirmationResult = error;
                    finishWithResult(callback, request);
                }
            });
        }
    }

    /**
     * Sends the request with toRequestJSON(false); the reply's "results" array is parsed into
     * SignResults.
     */
    void signOperation(User user, OperationsManager.ApproveRequest request, SignResultNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = request.toRequestJSON(false);
        HttpMethod method = HttpMethod.OPERATIONS_SIGN;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task) -> {
            if (checkResponse(response, task, callback))
                parseSignResults(response.body, callback);
        });
    }

    /**
     * Same body as signOperation, but the reply is imported as a single Operation.
     */
    void signOperationEx(User user, OperationsManager.ApproveRequest request, OperationsNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = request.toRequestJSON(false);
        HttpMethod method = HttpMethod.OPERATIONS_SIGN_EX;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task)
                -> handleResult(response, task, new Operation(), callback));
    }

    /**
     * Confirm-form body, as in confirmOperation, but the reply is parsed into SignResults like
     * signOperation.
     */
    void confirmOperationEx(User user, OperationsManager.ApproveRequest request, SignResultNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = request.toRequestJSON(true);
        HttpMethod method = HttpMethod.OPERATIONS_CONFIRM_EX;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body, (response, task) -> {
            if (checkResponse(response, task, callback))
                parseSignResults(response.body, callback);
        });
    }

    /**
     * Sends the commitments for an operation; the reply body is ignored.
     */
    void commitDskOperation(User user, String operationId, HashMap commitments, NetworkCallback callback) {
        if (!checkReady(callback))
            return;

        String body = RequestBuilder.buildSetSignCommitmentRequest(operationId, commitments);
        HttpMethod method = HttpMethod.OPERATIONS_DSK_COMMITMENT;
        String auth = user.getAuth(body, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), body,
                (response, task) -> handleEmptyResult(response, task, callback));
    }

    /**
     * Uses policyUrl as the host and sends no Authorization; the reply is imported as Params.
     */
    void getPolicy(String policyUrl, PolicyNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        executeRequest(callback, createConnection(policyUrl, HttpMethod.POLICY, null), null,
                (response, task) -> handleResult(response, task, new Params(), callback));
    }

    /**
     * The flag picks the extended or the basic endpoint; both import SignServerParams.
     */
    void getPolicySignServer(User user, boolean isExtended, PolicySignServerNetworkCallback callback) {
        if (!checkReady(callback))
            return;

        HttpMethod method = isExtended ? HttpMethod.POLICY_SIGN_SERVER_EXTENDED : HttpMethod.POLICY_SIGN_SERVER;
        String auth = user.getAuth(null, method, callback);
        if (auth == null)
            return;

        executeRequest(callback, createConnection(user.serviceUrl, method, auth), null, (response, task)
                -> handleResult(response, task, new SignServerParams(), callback));
    }

    /**
     * Shared gate for listeners that finish the callback themselves. It returns true only for a
     * live task with no error. A cancelled task gets no report, an error is reported here, and the
     * task is marked finished whenever it was not cancelled.
     */
    boolean checkResponse(NetworkResponse response, AsyncTask task, AnyCallback callback) {
        if (task.isCancelled()) {
            Logger.info(TAG, "Task has been cancelled, will not process response");
            return false;
        }
        // Marked before the error check, so a failed response also counts as finished.
        task.markFinished();
        if (response.error != null) {
            finishWithError(callback, response.error);
            return false;
        }
        return true;
    }

    /**
     * Passes null headers and no format arguments, so the method's path template is used verbatim.
     */
    HttpsURLConnection createConnection(String serviceUrl, HttpMethod method, String auth) {
        return createConnection(serviceUrl, method, auth, null);
    }

    /**
     * Has one abstract method, so the call sites can supply lambdas. Only the binary download path
     * in executeRequest calls onProgress.
     */
    interface ResponseListener {
        void onResponse(NetworkResponse response, AsyncTask task);

        /**
         * By default progress is only logged; downloadDocument overrides this to notify its
         * callback.
         */
        default void onProgress(int now, int total) {
            Logger.verbose(TAG, "Loading data: " + now + "/" + total + " bytes");
        }
    }

    /**
     * Post-processes an imported result; a returned error is reported to the caller instead of the result
     */
    interface ResultProcessor {
        /**
         * Called on the request thread right after a successful import; returning null lets the
         * result through unchanged.
         */
        NetworkError applyResult(AbstractImporter result);
    }
}

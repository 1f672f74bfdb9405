/*
 * Measures the offset between device time and the Date header of a configured HTTPS address, and
 * stores it in a TotpClock as whole seconds. start reports onStarted on the calling thread, then
 * runs the check on a new thread, where onResult is delivered. The connection comes from the SDK
 * core's TLS provider, so a live CKey instance with a core is required. Without one, or without
 * the address property, the sync ends as a connectivity error.
 */
package ru.altatro.ckey.sdk.v1;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Corrects the {@link TotpClock} by the time of the network: the {@code Date} header of the HTTPS address
 * given by the system property {@value #TIME_URL_PROPERTY}.
 */
final class TimeSynchronizer {

    static final String TIME_URL_PROPERTY = "ckey.timesync.url";

    enum SyncResult {
        TIME_CORRECTED,
        TIME_ALREADY_CORRECT,
        CANCELLED_BY_USER,
        ERROR_CONNECTIVITY_ISSUE
    }

    interface TimeSyncListener {
        void onStarted();

        void onResult(SyncResult result);
    }

    private final TotpClock totpClock;

    TimeSynchronizer(TotpClock totpClock) {
        this.totpClock = totpClock;
    }

    void start(TimeSyncListener listener) {
        listener.onStarted();
        // onResult runs on this background thread, so listeners that touch views must switch
        // threads themselves.
        new Thread(() -> listener.onResult(sync())).start();
    }

    private SyncResult sync() {
        long networkTimeMillis;
        try {
            networkTimeMillis = getNetworkTime();
        } catch (IOException e) {
            Logger.warning("TimeSynchronizer", "Failed to get network time: " + e.getMessage());
            return SyncResult.ERROR_CONNECTIVITY_ISSUE;
        }

        // Example: network 10_000_700 ms against device 10_000_000 ms gives 700 / 1000.0 = 0.7,
        // rounded to a correction of 1 second.
        int correctionSeconds = (int) Math.round((networkTimeMillis - System.currentTimeMillis()) / 1000.0);
        // Comparing against the stored correction lets a repeated sync report no change without
        // rewriting the same value.
        if (totpClock.getTimeCorrectionSeconds() == correctionSeconds)
            return SyncResult.TIME_ALREADY_CORRECT;
        totpClock.setTimeCorrectionSeconds(correctionSeconds);
        return SyncResult.TIME_CORRECTED;
    }

    private long getNetworkTime() throws IOException {
        String url = System.getProperty(TIME_URL_PROPERTY);
        CKey ckey = CKey.instance;
        if (url == null || ckey == null || ckey.core == null)
            throw new IOException("No time source");

        GostNetworkProvider tlsProvider = ckey.core.tlsProvider;
        // The SSL context is set up only when not yet ready, and is reused afterwards.
        if (!tlsProvider.isSslReady() && !tlsProvider.setupSslContext(ckey.core.getCertificateData()))
            throw new IOException("SSL-context is not available, error code = " + tlsProvider.getErrorCode());
        HttpsURLConnection connection = tlsProvider.openConnection(url);
        if (connection == null)
            throw new IOException("No connection to " + url);

        try {
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(NetworkManager.timeoutMillis);
            connection.setReadTimeout(NetworkManager.timeoutMillis);
            // getResponseCode sends the HEAD request; only the response headers are used.
            Logger.debug("TimeSynchronizer", "Time source answered " + connection.getResponseCode());
            long date = connection.getDate();
            // getDate returns 0 when the response carries no usable Date header.
            if (date == 0)
                throw new IOException("No Date header from " + url);
            return date;
        } finally {
            connection.disconnect();
        }
    }
}

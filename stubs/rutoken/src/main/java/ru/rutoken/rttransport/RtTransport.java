// Stand-in for ru.rutoken.rttransport.RtTransport of the Rutoken "rttransport" library (not served by any registry here):
// a plain device in which an NFC tag intent handed to handleNfcIntent reports a PC/SC reader to the registered observers.
package ru.rutoken.rttransport;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RtTransport {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PcscReaderObserver> observers = new ArrayList<>();
    private PcscReader reader;
    private boolean initialized;

    public interface PcscReaderObserver {
        void onReaderAdded(PcscReader reader);

        void onReaderRemoved(PcscReader reader);
    }

    public static final class PcscReader {
        private final String name;

        PcscReader(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "PcscReader{" + name + '}';
        }
    }

    public synchronized void initialize(Context context) {
        initialized = true;
    }

    /**
     * Stops the transport; a connected reader is reported as removed.
     */
    public void finalize(Context context) {
        PcscReader removed;
        synchronized (this) {
            initialized = false;
            removed = reader;
            reader = null;
        }
        if (removed != null) {
            notifyObservers(removed, false);
        }
    }

    public void enableNfcForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(activity,
                    PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    public void disableNfcForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    public synchronized void addPcscReaderObserver(PcscReaderObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void removePcscReaderObserver(PcscReaderObserver observer) {
        observers.remove(observer);
    }

    /**
     * Takes an NFC tag intent: the tag becomes the connected reader, reported to the observers on the main thread
     * (as the library does once the tag is connected, after the activity has resumed).
     *
     * @return whether the intent was an NFC tag intent taken by an initialized transport
     */
    public boolean handleNfcIntent(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (!NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) && !NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                && !NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            return false;
        }
        PcscReader added;
        synchronized (this) {
            if (!initialized) {
                return false;
            }
            reader = new PcscReader("Rutoken NFC reader");
            added = reader;
        }
        notifyObservers(added, true);
        return true;
    }

    private void notifyObservers(PcscReader pcscReader, boolean added) {
        mainHandler.post(() -> {
            List<PcscReaderObserver> current;
            synchronized (this) {
                current = new ArrayList<>(observers);
            }
            for (PcscReaderObserver observer : current) {
                if (added) {
                    observer.onReaderAdded(pcscReader);
                } else {
                    observer.onReaderRemoved(pcscReader);
                }
            }
        });
    }
}

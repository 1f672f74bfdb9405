package ru.altatro.ckey.sdk.v1;

import android.app.Application;

import androidx.annotation.NonNull;

/**
 * View model of the screens that work with keys kept on a keys source (PIN, NFC card).
 */
abstract class BaseKeysViewModel extends NfcPinModel {

    /**
     * Passes the application straight to NfcPinModel; this class adds no state of its own.
     */
    public BaseKeysViewModel(@NonNull Application application) {
        super(application);
    }
}

package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.QRCodeKinit;

/**
 * Receives a checked registration QR code.
 */
public interface QRCodeCallback extends ErrorHandler {
    /**
     * Failures of the check arrive as Error, not NetworkError.
     */
    void success(@NonNull QRCodeKinit qrCodeKinit);
}

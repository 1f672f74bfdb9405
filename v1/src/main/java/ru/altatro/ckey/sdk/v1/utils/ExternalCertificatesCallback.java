package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Certificate;

/**
 * Receives the certificates read from an external keys source.
 */
public interface ExternalCertificatesCallback extends ErrorHandler {
    /**
     * Failures arrive only as Error, because this extends ErrorHandler.
     */
    void success(@NonNull Certificate[] certificates);
}

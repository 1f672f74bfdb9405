package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Certificate;

/**
 * Receives a certificate from the server.
 */
public interface CertificateNetworkCallback extends NetworkErrorHandler {
    /**
     * certificate is declared non-null when this is called.
     */
    void success(@NonNull Certificate certificate);
}

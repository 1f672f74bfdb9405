package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;

import ru.altatro.ckey.sdk.v1.Certificate;

/**
 * Receives a list of certificates from the server.
 */
public interface CertificatesNetworkCallback extends NetworkErrorHandler {
    /**
     * certificates is declared non-null; an empty array is not ruled out.
     */
    void success(@NonNull Certificate[] certificates);
}

/*
 * Callback receiving either a user, certificate and key source on success, or an error.
 */
package ru.altatro.ckey.sdk.v1.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.altatro.ckey.sdk.v1.Certificate;
import ru.altatro.ckey.sdk.v1.KeysSource;
import ru.altatro.ckey.sdk.v1.User;

public interface SignCertificateRequestCallback extends AnyCallback {
    void success(@NonNull User currentUser, @NonNull Certificate certificate, @NonNull KeysSource keysSource);
    void error(@NonNull Error e, @Nullable KeysSource keysSource);
    /**
     * Network errors get their own overload, and on either error the key source may be null.
     */
    void error(@NonNull NetworkError e, @Nullable KeysSource keysSource);
}

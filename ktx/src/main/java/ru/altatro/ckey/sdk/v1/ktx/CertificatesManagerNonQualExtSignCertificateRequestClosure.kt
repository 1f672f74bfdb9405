/*
 * Adapts three Kotlin lambdas to the SignCertificateRequestCallback interface, so a certificate
 * request signing result can be handled with closures instead of a hand-written callback object.
 * Each callback method passes its arguments unchanged to the matching lambda. The two error
 * overloads are told apart only by parameter type, Error versus NetworkError, and only success
 * receives a non-null KeysSource.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.Certificate
import ru.altatro.ckey.sdk.v1.KeysSource
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback

class CertificatesManagerNonQualExtSignCertificateRequestClosure(
        private val onSuccess: (User, Certificate, KeysSource) -> Unit,
            private val onError: (Error, KeysSource?) -> Unit,
            private val onNetworkError: (NetworkError, KeysSource?) -> Unit
) : SignCertificateRequestCallback {

    override fun success(user: User, certificate: Certificate, keysSource: KeysSource) {
        onSuccess(user, certificate, keysSource)
    }

    override fun error(error: Error, keysSource: KeysSource?) {
        onError(error, keysSource)
    }

    /**
     * Overload resolution on the NetworkError type sends network failures here to onNetworkError
     * rather than to onError above.
     */
    override fun error(error: NetworkError, keysSource: KeysSource?) {
        onNetworkError(error, keysSource)
    }
}

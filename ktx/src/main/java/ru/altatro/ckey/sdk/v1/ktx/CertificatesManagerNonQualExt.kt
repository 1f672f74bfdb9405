/*
 * Adapts the callback-interface API of CertificatesManagerNonQual to Kotlin lambdas and exposes a
 * single lazily created manager instance. Each extension builds a callback object whose success
 * and error methods forward to the matching lambda. It then passes that object to the type-level
 * method of the same name, so the receiver instance is never read. Where a callback has two error
 * overloads, an Error goes to onError and a NetworkError goes to onNetworkError, giving the caller
 * one lambda per outcome. Apart from the cached manager, no state is shared between calls.
 */
package ru.altatro.ckey.sdk.v1.ktx

import android.app.Activity
import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.Certificate
import ru.altatro.ckey.sdk.v1.CertificatesManagerNonQual
import ru.altatro.ckey.sdk.v1.KeyInfo
import ru.altatro.ckey.sdk.v1.KeysSource
import ru.altatro.ckey.sdk.v1.KeysSourceIdentifier
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.DeletePfxCallback
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.ExportPfxCallback
import ru.altatro.ckey.sdk.v1.utils.ExternalCertificatesCallback
import ru.altatro.ckey.sdk.v1.utils.ImportPfxCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.SignCertificateRequestCallback
import ru.altatro.ckey.sdk.v1.utils.UserCallback

/**
 * Created on first access through getCertificatesManagerNonQual. Kotlin's default lazy mode
 * synchronizes initialization, so concurrent first calls still get one instance.
 */
private val _certificatesManagerNonQual by lazy {
    CertificatesManagerNonQual()
}

@Keep
fun getCertificatesManagerNonQual(): CertificatesManagerNonQual = _certificatesManagerNonQual

/**
 * Creates a certificate in the certificate authority and passes it to [onSuccess].
 * @see [CertificatesManagerNonQual.createCertificate]
 */
@Keep
fun CertificatesManagerNonQual.createCertificate(
    user: User,
    caId: Int,
    templateId: String,
    dn: Map<String, String>,
    isClient: Boolean,
    onError: (NetworkError) -> Unit,
    onSuccess: (Certificate) -> Unit
) = CertificatesManagerNonQual.createCertificate(
    user,
    caId,
    templateId,
    dn,
    isClient,
    object : CertificateNetworkCallback {
        // Forwards the created certificate unchanged, synchronously, on whatever thread the SDK
        // uses to invoke the callback.
        override fun success(certificate: Certificate) {
            onSuccess(certificate)
        }

        // This wrapper takes a single failure lambda, and it receives only a NetworkError.
        override fun error(error: NetworkError) {
            onError(error)
        }
    })

/**
 * Signs certificate request with a key from the given keys source.
 * @see [CertificatesManagerNonQual.signCertificateRequest]
 */
@Keep
fun CertificatesManagerNonQual.signCertificateRequest(
    user: User,
    request: Certificate,
    keysSourceIdentifier: KeysSourceIdentifier,
    onError: (Error, KeysSource?) -> Unit,
    onNetworkError: (NetworkError, KeysSource?) -> Unit,
    onSuccess: (User, Certificate, KeysSource) -> Unit
) =
    CertificatesManagerNonQual.signCertificateRequest(
        user,
        request,
        keysSourceIdentifier,
        object : SignCertificateRequestCallback {
            // Success reports the user, the signed certificate and the keys source used, all
            // forwarded as given. When callers use named arguments and omit parentActivity, Kotlin
            // prefers this overload over the activity-taking one, because that one would need its
            // default. To reach the activity-taking overload, pass parentActivity explicitly. That
            // overload hands its lambdas to a closure class in the order onSuccess, onError,
            // onNetworkError.
            override fun success(user: User, certificate: Certificate, keysSource: KeysSource) {
                onSuccess(user, certificate, keysSource)
            }

            // The SDK picks between the two error overloads by argument type. A local Error lands
            // here, and a NetworkError lands in the next override. keysSource is nullable in both,
            // so handlers must cope with a failure reported without a source.
            override fun error(error: Error, keysSource: KeysSource?) {
                onError(error, keysSource)
            }

            override fun error(error: NetworkError, keysSource: KeysSource?) {
                onNetworkError(error, keysSource)
            }
        })

/**
 * Installs certificate into keys source.
 * @see [CertificatesManagerNonQual.installCertificate]
 */
@Keep
fun CertificatesManagerNonQual.installCertificate(
    user: User,
    certificate: Certificate,
    keyInfo: KeyInfo,
    keysSource: KeysSource,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit
) =
    CertificatesManagerNonQual.installCertificate(
        user,
        certificate,
        keyInfo,
        keysSource,
        object : UserCallback {
            // In this overload the caller names both the key (keyInfo) and the target keys source,
            // and the outcome is reported only as the user.
            override fun success(user: User) {
                onSuccess(user)
            }

            // Error and NetworkError are routed to separate lambdas, so a handler written for one
            // never sees the other type.
            override fun error(error: Error) {
                onError(error)
            }

            override fun error(error: NetworkError) {
                onNetworkError(error)
            }
        })

/**
 *  Checks if certificate has been installed.
 *  @see [CertificatesManagerNonQual.isCertificateInstalled]
 */
@Keep
fun CertificatesManagerNonQual.isCertificateInstalled(
    user: User,
    certificate: Certificate
): Error = CertificatesManagerNonQual.isCertificateInstalled(user, certificate)

/**
 * Checks if certificate is accessible on this device.
 * @see [CertificatesManagerNonQual.isCertificateAccessibleOnThisDevice]
 */
fun CertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(
    user: User,
    certificate: Certificate
): Error = CertificatesManagerNonQual.isCertificateAccessibleOnThisDevice(user, certificate)

/**
 * Signs certificate request, optionally with a parent activity.
 * @see [CertificatesManagerNonQual.signCertificateRequest]
 */
@Keep
fun CertificatesManagerNonQual.signCertificateRequest(
    parentActivity: Activity? = null,
    user: User,
    request: Certificate,
    keysSourceIdentifier: KeysSourceIdentifier,
    onError: (Error, KeysSource?) -> Unit,
    onNetworkError: (NetworkError, KeysSource?) -> Unit,
    onSuccess: (User, Certificate, KeysSource) -> Unit
) =
    CertificatesManagerNonQual.signCertificateRequest(
        parentActivity,
        user,
        request,
        keysSourceIdentifier,
        CertificatesManagerNonQualExtSignCertificateRequestClosure(onSuccess, onError, onNetworkError))

/**
 * Installs certificate.
 * @see [CertificatesManagerNonQual.installCertificate]
 */
@Keep
fun CertificatesManagerNonQual.installCertificate(
    user: User,
    certificate: Certificate,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit
) =
    CertificatesManagerNonQual.installCertificate(user, certificate, object : UserCallback {
        // In this overload neither a key nor a keys source is passed, and results are routed
        // exactly as in the overload above.
        override fun success(user: User) {
            onSuccess(user)
        }

        override fun error(error: Error) {
            onError(error)
        }

        override fun error(error: NetworkError) {
            onNetworkError(error)
        }
    })

/**
 * Exports pfx of the specified certificate.
 * @see [CertificatesManagerNonQual.exportPfx]
 */
@Keep
fun CertificatesManagerNonQual.exportPfx(
    user: User,
    certificate: Certificate,
    containerPin: String? = null,
    pfxPin: String? = null,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: () -> Unit
) =
    CertificatesManagerNonQual.exportPfx(
        user,
        certificate,
        containerPin,
        pfxPin,
        object : ExportPfxCallback {
            // Success carries no data. containerPin and pfxPin default to null and are passed
            // through unchanged. Because they come before the required lambdas, callers that omit
            // them must name onError and onNetworkError, leaving onSuccess as the trailing lambda.
            override fun success() {
                onSuccess()
            }

            // Fires for a local failure, while network failures go to the next override.
            override fun error(error: Error) {
                onError(error)
            }

            override fun error(error: NetworkError) {
                onNetworkError(error)
            }
        })

/**
 * Imports pfx for certificate.
 * @see [CertificatesManagerNonQual.importPfx]
 */
@Keep
fun CertificatesManagerNonQual.importPfx(
    user: User,
    certificate: Certificate,
    containerPin: String? = null,
    pfxPin: String? = null,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: () -> Unit
) =
    CertificatesManagerNonQual.importPfx(
        user,
        certificate,
        containerPin,
        pfxPin,
        object : ImportPfxCallback {
            // Same shape as exportPfx: null PINs pass straight through, and a bare success signals
            // completion.
            override fun success() {
                onSuccess()
            }

            // A local failure during import reaches onError, and a NetworkError goes to
            // onNetworkError below.
            override fun error(error: Error) {
                onError(error)
            }

            override fun error(error: NetworkError) {
                onNetworkError(error)
            }
        })

/**
 * Deletes certificate pfx.
 * @see [CertificatesManagerNonQual.deletePfx]
 */
@Keep
fun CertificatesManagerNonQual.deletePfx(
    user: User,
    certificate: Certificate,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: () -> Unit
) =
    CertificatesManagerNonQual.deletePfx(user, certificate, object : DeletePfxCallback {
        // Deletion reports no data on success, and the caller learns only that it finished.
        override fun success() {
            onSuccess()
        }

        // Error and NetworkError failures stay separate here as in the other PFX wrappers.
        override fun error(error: Error) {
            onError(error)
        }

        override fun error(error: NetworkError) {
            onNetworkError(error)
        }

    })

/**
 * Получить список внешних сертификатов
 *
 * @property parentActivity [Activity] родительская активность, может отсутствовать
 * @property onError [Error] статус ошибки
 * @property onSuccess [ExternalCertificatesCallback] успех выполнения
 */
@Keep
inline fun CertificatesManagerNonQual.getExternalCertificates(
    parentActivity: Activity? = null,
    crossinline onError: (Error) -> Unit,
    crossinline onSuccess: (Array<Certificate>) -> Unit
) {
    // The function is inline, so crossinline is required for these lambdas. It lets them be copied
    // into the anonymous object, whose methods run later in a different frame, and it forbids
    // non-local returns from them. parentActivity defaults to null and is passed as is.
    CertificatesManagerNonQual.getExternalCertificates(parentActivity,
        object : ExternalCertificatesCallback {
            // This callback has only an Error path, so the function offers no onNetworkError
            // lambda.
            override fun error(error: Error) {
                onError.invoke(error)
            }

            // The whole array is forwarded. An empty array still goes to onSuccess rather than
            // onError.
            override fun success(certificate: Array<Certificate>) {
                onSuccess.invoke(certificate)
            }
        })
}

package ru.altatro.ckey.sdk.v1.ktx

import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.Certificate
import ru.altatro.ckey.sdk.v1.CertificatesManager
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.CertificateNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.CertificatesNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError

/**
 * Created on first access only. The default lazy mode synchronizes, so concurrent first reads
 * still share one instance.
 */
private val _certificatesManager: CertificatesManager by lazy { CertificatesManager() }

/**
 * Keep on the getter stops code shrinking from removing or renaming the accessor that callers
 * outside the module use.
 */
@get:Keep
val certificatesManager: CertificatesManager get() = _certificatesManager


/**
 * Получить список сертификатов пользователя
 * @see [CertificatesManager.listCertificates]
 * */
@Keep
inline fun CertificatesManager.listCertificates(
    user: User,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: (Array<Certificate>) -> Unit
) {
    // This resolves to the overload that takes a callback object, not back to this extension,
    // because the parameter lists differ. The receiver instance is not used.
    CertificatesManager.listCertificates(user, object : CertificatesNetworkCallback {
        // The lambdas are crossinline because they run inside this anonymous object, where a
        // non-local return from the caller is not allowed.
        override fun success(certificates: Array<Certificate>) {
            onSuccess(certificates)
        }

        override fun error(error: NetworkError) {
            onError(error)
        }
    })
}

/**
 * Создание нового сертификата на имя [user] пользователя
 * @see [CertificatesManager.createCertificate]
 * */
@Keep
inline fun CertificatesManager.createCertificate(
    user: User,
    caId: Int,
    templateId: String,
    dn: HashMap<String, String>,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: (Certificate) -> Unit
) {
    // The arguments are forwarded in the same order. The dn map is passed as given, so changes the
    // caller makes to it later are not isolated from this call.
    CertificatesManager.createCertificate(
        user,
        caId,
        templateId,
        dn,
        object : CertificateNetworkCallback {
            override fun success(certificate: Certificate) {
                onSuccess.invoke(certificate)
            }

            override fun error(error: NetworkError) {
                onError.invoke(error)
            }
        })
}

/**
 * Удаляет [Certificate] или [CertificateRequest]
 * @see [CertificatesManager.deleteCertificate]
 * */
@Keep
inline fun CertificatesManager.deleteCertificate(
    user: User,
    certificateId: String? = null,
    certificateRequestId: String? = null,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    // Both ids default to null and are forwarded unchanged, so null checks are left to the callee.
    // Because these defaults come before the required lambdas, callers that omit the ids must pass
    // onError by name.
    CertificatesManager.deleteCertificate(user, certificateId, certificateRequestId, object : NetworkCallback {
        override fun success() { onSuccess.invoke() }

        override fun error(error: NetworkError) { onError.invoke(error) }
    })
}

/**
 * This follows the same callback-adapter pattern as the other wrappers. The certificate given to
 * onSuccess is the one the callback delivers, which is not necessarily the argument passed in.
 */
@Keep
inline fun CertificatesManager.setCertificate(
    user: User,
    certificate: Certificate,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: (Certificate) -> Unit
) {
    CertificatesManager.setCertificate(user, certificate, object : CertificateNetworkCallback {
        override fun success(certificate: Certificate) {
            onSuccess.invoke(certificate)
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

/**
 * Переименование сертификата
 *
 * @property user [User] пользователь, чей ключ будет переименован
 * @property certificateId [String] идентификатор ключа
 * @property friendlyName [String] Новое имя
 * @property onError [NetworkError] статус ошибки
 * @property onSuccess [NetworkCallback] успех выполнения
 */
@Keep
inline fun CertificatesManager.setCertificateFriendlyName(
    user: User,
    certificateId: String,
    friendlyName: String,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    CertificatesManager.setCertificateFriendlyName(user, certificateId, friendlyName,
        object : NetworkCallback {
            override fun success() {
                onSuccess.invoke()
            }

            override fun error(error: NetworkError) {
                onError.invoke(error)
            }
        })
}

/**
 * Отозвать сертификат
 *
 * @property user [User] владелец сертификата
 * @property cid [String] идентификатор сертификата
 * @property reason [RevokeReason] причина отзыва
 * @property date [Long] дата отзыва сертификата
 * @property onError [NetworkError] статус ошибки
 * @property onSuccess [NetworkCallback] успех выполнения
 */
@Keep
inline fun CertificatesManager.revokeCertificate(
    user: User,
    cid: String,
    reason: CertificatesManager.RevokeReason?,
    date: Long,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    // A null reason is passed straight through. date is forwarded as a raw Long, with no unit
    // conversion here.
    CertificatesManager.revokeCertificate(user, cid, reason, date, object : NetworkCallback {
        override fun success() {
            onSuccess.invoke()
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

/**
 * Приостановить действие сертификата
 *
 * @property user [User] владелец сертификата
 * @property cid [String] идентификатор сертификата
 * @property fromTimeStamp [Long] отсчет приостановки сертификата от времени
 * @property toTimeStamp [Long] стоп приостановки сертификата времени
 * @property onError [NetworkError] статус ошибки
 * @property onSuccess [NetworkCallback] успех выполнения
 */
@Keep
inline fun CertificatesManager.suspendCertificate(
    user: User,
    cid: String,
    fromTimeStamp: Long,
    toTimeStamp: Long,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    // The two timestamps are forwarded without any ordering or range check.
    CertificatesManager.suspendCertificate(user, cid, fromTimeStamp, toTimeStamp, object : NetworkCallback {
        override fun success() {
            onSuccess.invoke()
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

/**
 * Снять запрет на действие сертификата
 *
 * @property user [User] владелец сертификата
 * @property cid [String] идентификатор сертификата
 * @property onError [NetworkError] статус ошибки
 * @property onSuccess [NetworkCallback] успех выполнения
 */
@Keep
inline fun CertificatesManager.unSuspendCertificate(
    user: User,
    cid: String,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    CertificatesManager.unSuspendCertificate(user, cid, object : NetworkCallback {
        override fun success() {
            onSuccess.invoke()
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

/**
 * Сделать сертификат сертификатом по умолчанию
 *
 * @property user [User] владелец сертификата
 * @property cid [String] идентификатор сертификата
 * @property onError [NetworkError] статус ошибки
 * @property onSuccess [NetworkCallback] успех выполнения
 */
@Keep
inline fun CertificatesManager.setDefaultCertificate(
    user: User,
    cid: String,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    CertificatesManager.setDefaultCertificate(user, cid, object : NetworkCallback {
        override fun success() {
            onSuccess.invoke()
        }

        override fun error(error: NetworkError) {
            onError.invoke(error)
        }
    })
}

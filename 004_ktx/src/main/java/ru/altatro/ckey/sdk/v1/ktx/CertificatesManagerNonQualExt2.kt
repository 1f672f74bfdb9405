package ru.altatro.ckey.sdk.v1.ktx

import android.app.Activity
import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.Certificate
import ru.altatro.ckey.sdk.v1.CertificatesManagerNonQual
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.ExternalCertificatesCallback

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
    CertificatesManagerNonQual.getExternalCertificates(parentActivity,
        object : ExternalCertificatesCallback {
            override fun error(error: Error) {
                onError.invoke(error)
            }

            override fun success(certificate: Array<Certificate>) {
                onSuccess.invoke(certificate)
            }
        })
}

/*
 * Adapts two lambdas to DocumentIdNetworkCallback, handing the String delivered to success
 * straight to onSuccess and any NetworkError to onError, with no checks or conversion.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.utils.DocumentIdNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError

class OperationsManagerExtUploadDocumentClosure(
    private val onSuccess: ((String) -> Unit),
    private val onError: ((NetworkError) -> Unit)
) : DocumentIdNetworkCallback {

    override fun success(success: String) {
        onSuccess.invoke(success)
    }

    override fun error(error: NetworkError) {
        onError.invoke(error)
    }

}

/*
 * Adapts two lambdas to ApproveRequestNetworkCallback. Both outcomes carry an
 * OperationsManager.ApproveRequest rather than an error object, so onError receives the request
 * itself, passed along unchanged just like on success.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.OperationsManager
import ru.altatro.ckey.sdk.v1.utils.ApproveRequestNetworkCallback

class OperationsManagerExtSignDocumentsOfflineClosure(
    private val onSuccess: ((OperationsManager.ApproveRequest) -> Unit),
    private val onError: ((OperationsManager.ApproveRequest) -> Unit)
) : ApproveRequestNetworkCallback {
    override fun success(request: OperationsManager.ApproveRequest) {
        onSuccess.invoke(request)
    }

    override fun error(request: OperationsManager.ApproveRequest) {
        onError.invoke(request)
    }
}

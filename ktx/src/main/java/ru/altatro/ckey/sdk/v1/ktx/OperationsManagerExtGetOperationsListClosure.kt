/*
 * Adapts two lambdas to OperationsNetworkCallback, forwarding the Operation array from success to
 * onSuccess and the NetworkError from error to onError, unchanged and with no other work.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.Operation
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.OperationsNetworkCallback

class OperationsManagerExtGetOperationsListClosure(
    private val onSuccess: ((Array<Operation>) -> Unit),
    private val onError: ((NetworkError) -> Unit)
) : OperationsNetworkCallback {
    override fun success(dssOperations: Array<Operation>) {
        onSuccess.invoke(dssOperations)
    }

    override fun error(error: NetworkError) {
        onError.invoke(error)
    }
}

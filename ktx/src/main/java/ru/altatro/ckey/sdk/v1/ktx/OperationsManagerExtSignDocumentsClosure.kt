/*
 * Adapts three lambdas to SignResultNetworkCallback, routing sign results to onSuccess and each of
 * the two error kinds to its own lambda.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.OperationsManager
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.SignResultNetworkCallback

class OperationsManagerExtSignDocumentsClosure(
    private val onSuccess: (Array<OperationsManager.SignResults>) -> Unit,
    private val onError: (Error) -> Unit,
    private val onNetworkError: (NetworkError) -> Unit
) : SignResultNetworkCallback {
    override fun success(signResults: Array<OperationsManager.SignResults>) {
        onSuccess.invoke(signResults)
    }

    override fun error(error: Error) {
        onError.invoke(error)
    }

    /**
     * This overload is chosen by the argument's declared type, so a NetworkError reaches
     * onNetworkError, never onError.
     */
    override fun error(error: NetworkError) {
        onNetworkError.invoke(error)
    }
}

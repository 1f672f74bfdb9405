/*
 * Wraps two lambdas as an OperationsHistoryCallback. The history goes to onSuccess and a
 * NetworkError goes to onError; unlike the UserCallback adapters, this one has no Error-typed
 * path.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.OperationsHistory
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.OperationsHistoryCallback

class UsersManagerExtGetOperationsHistoryClosure(
    private val onSuccess: (operationsHistory: OperationsHistory) -> Unit,
    private val onError: (error: NetworkError) -> Unit
): OperationsHistoryCallback {

    override fun success(operationsHistory: OperationsHistory) {
        this.onSuccess(operationsHistory)
    }

    /**
     * Here onError receives a NetworkError, whereas in the user adapters onError takes an Error.
     */
    override fun error(error: NetworkError) {
        this.onError(error)
    }
}

/*
 * A single shared (NetworkError) -> Unit callback that ignores each error it receives.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.utils.NetworkError

object OperationsManagerExtGetOperationsListNoOpErrorClosure : (NetworkError) -> Unit {
    override fun invoke(it: NetworkError) {
        // no op
    }
}

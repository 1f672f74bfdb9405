package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.utils.NetworkError

object OperationsManagerExtGetOperationsListClosure : (NetworkError) -> Unit {
    override fun invoke(it: NetworkError) {
        // no op
    }
}

/*
 * Wraps PolicyManager's callback-based requests in extension functions that take two lambdas,
 * building an anonymous PolicyNetworkCallback or PolicySignServerNetworkCallback whose success and
 * error methods forward to onSuccess and onError. Each wrapper is inline with crossinline lambdas,
 * since the lambdas run later inside the callback object rather than in the caller's frame. The
 * calls go to the type-level PolicyManager functions, and a lazily created shared instance is
 * exposed through policyManager as a receiver for them.
 */
package ru.altatro.ckey.sdk.v1.ktx

import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.Params
import ru.altatro.ckey.sdk.v1.PolicyManager
import ru.altatro.ckey.sdk.v1.SignServerParams
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.PolicyNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.PolicySignServerNetworkCallback

/**
 * Created on the first read of policyManager and reused afterwards; lazy's default synchronized
 * mode gives concurrent first readers the same instance.
 */
private val _policyManager by lazy { PolicyManager() }

@get:Keep
val policyManager: PolicyManager
    get() = _policyManager

/**
 * Получение параметров сервера
 */
@Keep
inline fun PolicyManager.getParams(
    user: User,
    crossinline onError: (networkError: NetworkError) -> Unit,
    crossinline onSuccess: (params: Params) -> Unit
) = PolicyManager.getParams(user, object : PolicyNetworkCallback {
    override fun success(params: Params) {
        onSuccess(params)
    }

    override fun error(error: NetworkError) {
        onError(error)
    }
})

/**
 * Same forwarding as the User overload, but the request is identified by a service URL string.
 */
@Keep
inline fun PolicyManager.getParams(
    serviceUrl: String,
    crossinline onError: (networkError: NetworkError) -> Unit,
    crossinline onSuccess: (params: Params) -> Unit
) = PolicyManager.getParams(serviceUrl, object : PolicyNetworkCallback {
    override fun success(params: Params) {
        onSuccess(params)
    }

    override fun error(error: NetworkError) {
        onError(error)
    }
})

/**
 * Получение параметров сервера для формирования ЭП
 */
@Keep
inline fun PolicyManager.getSignParams(
    user: User,
    crossinline onSuccess: (signServerParams: SignServerParams) -> Unit,
    crossinline onError: (networkError: NetworkError) -> Unit
) = PolicyManager.getSignParams(user, object : PolicySignServerNetworkCallback {
    // Unlike the other wrappers, onSuccess comes before onError here, so a trailing lambda binds
    // to onError.
    override fun success(signServerParams: SignServerParams) {
        onSuccess(signServerParams)
    }

    override fun error(error: NetworkError) {
        onError(error)
    }
})

/**
 * Получение расширенных параметров сервера для формирования ЭП
 */
@Keep
inline fun PolicyManager.getSignParamsExtended(
    user: User,
    crossinline onError: (networkError: NetworkError) -> Unit,
    crossinline onSuccess: (serverParams: SignServerParams) -> Unit
) = PolicyManager.getSignParamsExtended(user, object : PolicySignServerNetworkCallback {
    // Delivers the extended result as the same SignServerParams type that getSignParams returns.
    override fun success(serverParams: SignServerParams) {
        onSuccess(serverParams)
    }

    override fun error(error: NetworkError) {
        onError(error)
    }
})

/*
 * Presents three lambdas as a UserCallback. Every override simply calls its corresponding function
 * with the received User, Error or NetworkError, and adds no logic or state.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.UserCallback

class UsersManagerExtUpdateDeviceInfoClosure(
    private val onSuccess: (user: User) -> Unit,
    private val onError: (error: Error) -> Unit,
    private val onNetworkError: (networkError: NetworkError) -> Unit
) : UserCallback {

    override fun success(user: User) {
        this.onSuccess(user)
    }

    override fun error(error: Error) {
        this.onError(error)
    }

    /**
     * Overload resolution by declared parameter type routes a NetworkError here instead of into
     * error(Error).
     */
    override fun error(error: NetworkError) {
        this.onNetworkError(error)
    }
}

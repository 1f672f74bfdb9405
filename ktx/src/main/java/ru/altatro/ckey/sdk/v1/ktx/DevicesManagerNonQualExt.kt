/*
 * Applies the same lambda-wrapping pattern to DevicesManagerNonQual. It keeps one lazily built
 * instance behind devicesManagerNonQual and provides inline approve and reject extensions that
 * adapt two lambdas into a NetworkCallback. Both calls report failures only as NetworkError, and
 * success carries no value.
 */
package ru.altatro.ckey.sdk.v1.ktx

import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.Device
import ru.altatro.ckey.sdk.v1.DevicesManagerNonQual
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError

/**
 * Built on the first read of devicesManagerNonQual and shared after that.
 */
private val _devicesManagerNonQual by lazy { DevicesManagerNonQual() }

@get:Keep
val devicesManagerNonQual: DevicesManagerNonQual
    get() = _devicesManagerNonQual

/**
 * Approve device
 *
 * @param user user service
 * @param device device to approve
 */
@Keep
inline fun DevicesManagerNonQual.approve(
    user: User,
    device: Device,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    // The anonymous NetworkCallback captures onSuccess and onError, which is why both are
    // crossinline.
    DevicesManagerNonQual.approve(
        user,
        device,
        object : NetworkCallback {
            override fun success() {
                onSuccess()
            }

            override fun error(error: NetworkError) {
                onError(error)
            }
        }
    )
}

/**
 * Reject device
 *
 * @param user user service
 * @param device device to reject
 */
@Keep
inline fun DevicesManagerNonQual.reject(
    user: User,
    device: Device,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    // Same adapter as approve; only the DevicesManagerNonQual method called is different.
    DevicesManagerNonQual.reject(
        user,
        device,
        object : NetworkCallback {
            override fun success() {
                onSuccess()
            }

            override fun error(error: NetworkError) {
                onError(error)
            }
        }
    )
}

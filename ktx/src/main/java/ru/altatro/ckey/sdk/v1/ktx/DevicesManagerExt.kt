/*
 * Wraps DevicesManager calls in lambda-based inline extensions and exposes one shared
 * DevicesManager instance. Each extension builds an anonymous callback object that forwards every
 * outcome to the caller's lambdas, then passes it to the matching DevicesManager call. Callers
 * therefore never implement DevicesNetworkCallback, NetworkCallback or DeviceApprovalCallback
 * themselves.
 */
package ru.altatro.ckey.sdk.v1.ktx

import android.app.Activity
import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.Device
import ru.altatro.ckey.sdk.v1.DevicesManager
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.DeviceApprovalCallback
import ru.altatro.ckey.sdk.v1.utils.DevicesNetworkCallback
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError

/**
 * Created on the first read of devicesManager and reused after that; Kotlin's default lazy
 * initialization is synchronized, so threads reading it at the same time all get the same
 * instance.
 */
private val _devicesManager by lazy { DevicesManager() }

/**
 * Putting Keep on the getter stops code shrinking from removing or renaming the accessor that
 * callers use.
 */
@get:Keep
val devicesManager: DevicesManager
    get() = _devicesManager

/**
 * List all user's devices
 *
 * @param user user
 */
@Keep
inline fun DevicesManager.listDevices(
    user: User,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: (Array<Device>) -> Unit
) {
    // The lambdas must be crossinline because they are called from inside an anonymous object
    // rather than directly in the inline body, which also rules out non-local returns from them.
    DevicesManager.listDevices(
        user,
        object : DevicesNetworkCallback {
            override fun success(dssDevices: Array<Device>) {
                onSuccess(dssDevices)
            }

            override fun error(error: NetworkError) {
                onError(error)
            }
        }
    )
}

/**
 * Revoke device
 *
 * @param user user service
 * @param device device to revoke
 */
@Keep
inline fun DevicesManager.revoke(
    user: User,
    device: Device,
    crossinline onError: (NetworkError) -> Unit,
    crossinline onSuccess: () -> Unit
) {
    DevicesManager.revoke(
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
 * Process awaiting device
 *
 * @param parentActivity parent activity
 * @param user user service
 */
@Keep
inline fun DevicesManager.processAwaitingDevice(
    parentActivity: Activity? = null,
    user: User,
    crossinline onError: (Error) -> Unit,
    crossinline onNetworkError: (NetworkError) -> Unit,
    crossinline onSuccess: (DevicesManager.Action?) -> Unit
) {
    // Because parentActivity defaults to null, the call can be made without an Activity. The two
    // DeviceApprovalCallback error overloads are split here into onError and onNetworkError.
    DevicesManager.processAwaitingDevice(
        parentActivity,
        user,
        object : DeviceApprovalCallback {
            // A null action is passed to onSuccess unchanged, so callers must handle the null
            // case.
            override fun success(action: DevicesManager.Action?) {
                onSuccess(action)
            }

            override fun error(error: Error) {
                onError(error)
            }

            override fun error(error: NetworkError) {
                onNetworkError(error)
            }
        }
    )
}

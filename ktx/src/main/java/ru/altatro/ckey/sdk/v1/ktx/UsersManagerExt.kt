/*
 * Turns the callback-object API of UsersManager into Kotlin calls that take lambdas, and exposes
 * one shared manager instance through the usersManager property. Each extension ignores its
 * receiver and forwards its arguments, in their declared order, to the member of the same name
 * reached through the UsersManager type. The lambdas are passed into a closure object or an
 * anonymous callback, so results come back through whichever of onSuccess, onError or
 * onNetworkError that object calls. Only delete and rename return a value directly: the Error that
 * the type-level call gives back.
 */
package ru.altatro.ckey.sdk.v1.ktx

import android.app.Activity
import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.OperationsHistory
import ru.altatro.ckey.sdk.v1.PushNotificationData
import ru.altatro.ckey.sdk.v1.QRCodeKinit
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.UsersManager
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.UserCallback
import ru.altatro.ckey.sdk.v1.utils.UsersCallback

/**
 * The instance is built on first read by the UsersManagerExtUsersManagerClosure initializer, and
 * later reads return the same object; Kotlin's default lazy mode synchronizes that first build.
 */
private val _usersManager: UsersManager by lazy(UsersManagerExtUsersManagerClosure)

@get:Keep
val usersManager: UsersManager
    get() = _usersManager

/**
 * Because the receiver is unused, usersManager.createUser(...) and any other UsersManager receiver
 * behave the same way. Named arguments are needed to reach the trailing lambdas past the defaulted
 * parameters.
 */
@Keep
fun UsersManager.createUser(
    parentActivity: Activity? = null,
    externalId: String? = null,
    alias: String? = null,
    name: String,
    serviceUrl: String,
    deviceName: String,
    pushData: PushNotificationData?,
    requirePassword: Boolean = true,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.createUser(
    parentActivity,
    externalId,
    alias,
    name,
    serviceUrl,
    deviceName,
    pushData,
    requirePassword,
    UsersManagerExtCreateUserClosure(onSuccess, onError, onNetworkError),
)

/**
 * Takes the same inputs as createUser with no serviceUrl and an optional QRCodeKinit, which is
 * passed on as it is, null included.
 */
@Keep
fun UsersManager.createUserWithInitQR(
    parentActivity: Activity? = null,
    externalId: String? = null,
    alias: String? = null,
    name: String,
    deviceName: String,
    pushData: PushNotificationData?,
    requirePassword: Boolean = true,
    QRCodeKinit: QRCodeKinit? = null,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.createUserWithInitQR(
    parentActivity,
    externalId,
    alias,
    name,
    deviceName,
    pushData,
    requirePassword,
    QRCodeKinit,
    UsersManagerExtCreateUserWithInitQRClosure(onSuccess, onError, onNetworkError),
)

/**
 * The type-level call is given non-null strings, so a null name, serviceUrl, deviceName or uid
 * reaches it as "". For example, uid = null is sent as "". checkingInterval defaults to 3f.
 */
@Keep
fun UsersManager.createUserWithApproval(
    parentActivity: Activity? = null,
    externalId: String? = null,
    alias: String? = null,
    name: String?,
    serviceUrl: String?,
    deviceName: String?,
    pushData: PushNotificationData? = null,
    uid: String?,
    checkingInterval: Float = 3f,
    requirePassword: Boolean = true,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.createUserWithApproval(
    parentActivity,
    externalId,
    alias,
    name ?: "",
    serviceUrl ?: "",
    deviceName ?: "",
    pushData,
    uid ?: "",
    checkingInterval,
    requirePassword,
    UsersManagerExtCreateUserWithApprovalClosure(onSuccess, onError, onNetworkError),
)

/**
 * Reports only Error and has no network-error lambda, because UsersCallback has just error and
 * success.
 */
@Keep
fun UsersManager.listStorage(
    onError: (Error) -> Unit,
    onSuccess: (List<User>) -> Unit,
) = UsersManager.listStorage(object : UsersCallback {
    // Each override hands its argument unchanged to the matching lambda, on whatever thread
    // UsersManager uses to call back.
    override fun error(error: Error) = onError.invoke(error)
    override fun success(users: List<User>) = onSuccess.invoke(users)
})

/**
 * Synchronous and without callbacks: the caller receives the Error object directly and has to
 * inspect it.
 */
fun UsersManager.delete(user: User): Error = UsersManager.delete(user)

fun UsersManager.rename(user: User, newName: String): Error = UsersManager.rename(user, newName)

/**
 * The status result comes back through an anonymous UserCallback rather than a closure class.
 */
@Keep
fun UsersManager.updateStatus(
    user: User,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.updateStatus(
    user,
    object : UserCallback {
        override fun success(user: User) = onSuccess.invoke(user)
        override fun error(error: Error) = onError.invoke(error)
        // UserCallback has two error overloads, and the parameter type decides which lambda runs:
        // NetworkError goes to onNetworkError, Error goes to onError.
        override fun error(error: NetworkError) = onNetworkError.invoke(error)
    },
)

@Keep
fun UsersManager.acceptAccountChanges(
    parentActivity: Activity? = null,
    user: User,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.acceptAccountChanges(
    parentActivity,
    user,
    UsersManagerExtAcceptAccountChangesClosure(onSuccess, onError, onNetworkError),
)

/**
 * checkOnly and checkingInterval, 3f by default, are passed on unchanged; this wrapper does no
 * polling of its own.
 */
@Keep
fun UsersManager.checkApprovalStatus(
    user: User,
    checkOnly: Boolean = false,
    checkingInterval: Float = 3f,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.checkApprovalStatus(
    user,
    checkOnly,
    checkingInterval,
    UsersManagerExtCheckApprovalStatusClosure(onSuccess, onError, onNetworkError),
)

@Keep
fun UsersManager.submitPassword(
    parentActivity: Activity? = null,
    user: User,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.submitPassword(
    parentActivity,
    user,
    UsersManagerExtSubmitPasswordClosure(onSuccess, onError, onNetworkError),
)

@Keep
fun UsersManager.changePassword(
    parentActivity: Activity? = null,
    user: User,
    requirePassword: Boolean = true,
    shouldUpdatePolicy: Boolean = true,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.changePassword(
    parentActivity,
    user,
    requirePassword,
    shouldUpdatePolicy,
    UsersManagerExtChangePasswordClosure(onSuccess, onError, onNetworkError),
)

@Keep
fun UsersManager.revoke(
    parentActivity: Activity? = null,
    user: User,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.revoke(
    parentActivity,
    user,
    UsersManagerExtRevokeClosure(onSuccess, onError, onNetworkError),
)

/**
 * count and bookmark default to -1 and are forwarded as they are. The closure gets only onSuccess
 * and the NetworkError handler, so this call has no plain-Error lambda.
 */
@Keep
fun UsersManager.getOperationsHistory(
    user: User,
    count: Int = -1,
    bookmark: Int = -1,
    operationCodes: IntArray?,
    onError: (NetworkError) -> Unit,
    onSuccess: (OperationsHistory) -> Unit,
) = UsersManager.getOperationsHistory(
    user,
    count,
    bookmark,
    operationCodes,
    UsersManagerExtGetOperationsHistoryClosure(onSuccess, onError),
)

/**
 * pushNotificationData and deviceName can both be null and reach the type-level call unchanged.
 */
@Keep
fun UsersManager.updateDeviceInfo(
    user: User,
    pushNotificationData: PushNotificationData?,
    deviceName: String? = null,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.updateDeviceInfo(
    user,
    pushNotificationData,
    deviceName,
    UsersManagerExtUpdateDeviceInfoClosure(onSuccess, onError, onNetworkError),
)

/**
 * newName is optional and deviceName is required. Both are forwarded together with the user to the
 * renewal call.
 */
@Keep
fun UsersManager.renew(
    parentActivity: Activity? = null,
    user: User,
    newName: String? = null,
    deviceName: String,
    onError: (Error) -> Unit,
    onNetworkError: (NetworkError) -> Unit,
    onSuccess: (User) -> Unit,
) = UsersManager.renew(
    parentActivity,
    user,
    newName,
    deviceName,
    UsersManagerExtRenewClosure(onSuccess, onError, onNetworkError),
)

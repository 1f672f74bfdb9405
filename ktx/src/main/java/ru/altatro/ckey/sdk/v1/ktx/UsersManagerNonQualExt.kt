/*
 * Wraps the callback-interface operations of UsersManagerNonQual in Kotlin extension functions
 * that take separate lambdas, and exposes one lazily created shared UsersManagerNonQual. Each
 * wrapper builds an anonymous callback object. It passes that object, with its own arguments
 * unchanged and in the same order, to the same-named member reached through the
 * UsersManagerNonQual type name rather than through the receiver instance. Each success and error
 * overload of the callback is routed to exactly one lambda. When, how often and on which thread a
 * lambda runs is decided entirely by the forwarded call.
 */
package ru.altatro.ckey.sdk.v1.ktx

import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.PushNotificationData
import ru.altatro.ckey.sdk.v1.QRCodeKinit
import ru.altatro.ckey.sdk.v1.QRCodeVerification
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.UsersManagerNonQual
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.NetworkCallback
import ru.altatro.ckey.sdk.v1.utils.NetworkError
import ru.altatro.ckey.sdk.v1.utils.UserBackupCallback
import ru.altatro.ckey.sdk.v1.utils.UserCallback

/**
 * The lazy delegate uses Kotlin's default synchronized mode, so the manager is constructed once,
 * on the first read of usersManagerNonQual, even if several threads read it at the same moment;
 * every later read returns that same object.
 */
private val _usersManagerNonQual: UsersManagerNonQual by lazy { UsersManagerNonQual() }

@get:Keep
val usersManagerNonQual: UsersManagerNonQual
    get() {
        return _usersManagerNonQual
    }

/**
 * The User from the success overload goes to onSuccess, while failures split by type: a plain
 * Error goes to onError and a NetworkError to onNetworkError. Because onSuccess is the last
 * parameter, a trailing lambda binds to it.
 */
@Keep
fun UsersManagerNonQual.createUser(
    externalId: String?,
    alias: String?,
    serviceUrl: String,
    deviceName: String,
    pushData: PushNotificationData?,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.createUser(
        externalId,
        alias,
        serviceUrl,
        deviceName,
        pushData,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
            }

            // The two error overloads differ only by parameter type, so the forwarded call chooses
            // which one runs by the object it reports, and that failure reaches only the matching
            // lambda.
            override fun error(error: Error) {
                onError(error)
            }

            override fun error(error: NetworkError) {
                onNetworkError(error)
            }
        }
    )
}

/**
 * Routes results like createUser; the only difference is qrCodeKinit, forwarded between alias and
 * serviceUrl.
 */
@Keep
fun UsersManagerNonQual.createUserWithInitQR(
    externalId: String?,
    alias: String?,
    qrCodeKinit: QRCodeKinit,
    serviceUrl: String,
    deviceName: String,
    pushData: PushNotificationData?,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.createUserWithInitQR(
        externalId,
        alias,
        qrCodeKinit,
        serviceUrl,
        deviceName,
        pushData,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * Routes results like createUser; uid is forwarded after pushData, the only positional difference
 * from that wrapper.
 */
@Keep
fun UsersManagerNonQual.createUserWithApproval(
    externalId: String?,
    alias: String?,
    serviceUrl: String,
    deviceName: String,
    pushData: PushNotificationData?,
    uid: String,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.createUserWithApproval(
        externalId,
        alias,
        serviceUrl,
        deviceName,
        pushData,
        uid,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * Forwards user, name and password unchanged; onSuccess receives whatever User the success
 * overload reports, not necessarily the object passed in.
 */
@Keep
fun UsersManagerNonQual.store(
    user: User,
    name: String,
    password: String,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.store(
        user,
        name,
        password,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * Unlike the other UserCallback wrappers here, onSuccess comes first and onNetworkError last, so a
 * trailing lambda binds to onNetworkError; naming the lambdas at call sites keeps success from
 * landing in the network-error handler.
 */
@Keep
fun UsersManagerNonQual.submitPassword(
    user: User,
    password: String,
    onSuccess: (user: User) -> Unit,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
) {
    UsersManagerNonQual.submitPassword(
        user,
        password,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * oldPassword and newPassword are both Strings passed positionally, so swapping them at a call
 * site still compiles; the order here matches the forwarded call.
 */
@Keep
fun UsersManagerNonQual.changePassword(
    user: User,
    oldPassword: String,
    newPassword: String,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.changePassword(
        user,
        oldPassword,
        newPassword,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * qrCodeVerification is nullable and forwarded as is, null included; whether null is accepted is
 * left to the forwarded call.
 */
@Keep
fun UsersManagerNonQual.acceptAccountChanges(
    user: User,
    qrCodeVerification: QRCodeVerification?,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.acceptAccountChanges(
        user,
        qrCodeVerification,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * Takes only the user; the result comes back as the User given to onSuccess, with the usual Error
 * and NetworkError split.
 */
@Keep
fun UsersManagerNonQual.checkApprovalStatus(
    user: User,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.checkApprovalStatus(
        user,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * Uses NetworkCallback, whose success carries no value and whose only error overload takes a
 * NetworkError, so there is no onNetworkError parameter and onError receives a NetworkError rather
 * than an Error.
 */
@Keep
fun UsersManagerNonQual.revoke(
    user: User,
    onError: (error: NetworkError) -> Unit,
    onSuccess: () -> Unit,
) {
    UsersManagerNonQual.revoke(
        user,
        object: NetworkCallback {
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
 * newName defaults to null but is followed by parameters without defaults, so leaving it out
 * requires named arguments for the rest, for example renew(user, deviceName = d, password = p,
 * onError = e, onNetworkError = n) { }.
 */
@Keep
fun UsersManagerNonQual.renew(
    user: User,
    newName: String? = null,
    deviceName: String,
    password: String,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.renew(
        user,
        newName,
        deviceName,
        password,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/**
 * UserBackupCallback reports the backup as a String and has only an Error overload, so this
 * wrapper has no network-failure lambda; the String given to onSuccess has the same type as
 * restoreBackup's backup parameter.
 */
@Keep
fun UsersManagerNonQual.createBackup(
    user: User,
    recoveryPassword: String,
    onError: (error: Error) -> Unit,
    onSuccess: (backup: String) -> Unit,
) {
    UsersManagerNonQual.createBackup(
        user,
        recoveryPassword,
        object: UserBackupCallback {
            override fun success(backup: String) {
                onSuccess(backup)
            }

            override fun error(error: Error) {
                onError(error)
            }
        }
    )
}

/**
 * Needs no existing User, only the backup String and recovery password; the restored User arrives
 * through onSuccess, with both error kinds routed as in createUser.
 */
@Keep
fun UsersManagerNonQual.restoreBackup(
    backup: String,
    recoveryPassword: String,
    onError: (error: Error) -> Unit,
    onNetworkError: (error: NetworkError) -> Unit,
    onSuccess: (user: User) -> Unit,
) {
    UsersManagerNonQual.restoreBackup(
        backup,
        recoveryPassword,
        object: UserCallback {
            override fun success(user: User) {
                onSuccess(user)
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

/*
 * Wraps the callback-interface API of KeysManagerNonQual in Kotlin extension functions that take
 * an onError and an onSuccess lambda. Each asynchronous wrapper builds an anonymous callback
 * object whose error method forwards to onError and whose success method passes its arguments
 * unchanged to onSuccess, then hands it to the same-named call on KeysManagerNonQual. A top-level
 * property gives out one lazily created KeysManagerNonQual instance.
 */
package ru.altatro.ckey.sdk.v1.ktx

import androidx.annotation.Keep
import ru.altatro.ckey.sdk.v1.KeyInfo
import ru.altatro.ckey.sdk.v1.KeysManagerNonQual
import ru.altatro.ckey.sdk.v1.KeysSource
import ru.altatro.ckey.sdk.v1.KeysSourceIdentifier
import ru.altatro.ckey.sdk.v1.User
import ru.altatro.ckey.sdk.v1.utils.Error
import ru.altatro.ckey.sdk.v1.utils.KeyInfoBackupCallback
import ru.altatro.ckey.sdk.v1.utils.KeyInfoCallback
import ru.altatro.ckey.sdk.v1.utils.KeyInfoRestorationCallback
import ru.altatro.ckey.sdk.v1.utils.KeyInfosCallback
import ru.altatro.ckey.sdk.v1.utils.KeysSourceIdentifierCallback

@get:Keep
val keysManagerNonQual: KeysManagerNonQual
    get() = _keysManagerNonQual

/**
 * Created on the first read of keysManagerNonQual and reused afterwards; Kotlin's default lazy
 * mode synchronizes that first creation, so concurrent first reads still share one instance.
 */
private val _keysManagerNonQual: KeysManagerNonQual by lazy { KeysManagerNonQual() }

@Keep
fun KeysManagerNonQual.listKeys(
    onError: (Error) -> Unit,
    onSuccess: (List<KeyInfo>) -> Unit
) {
    // Which lambda runs, and when, is decided by KeysManagerNonQual.listKeys calling error or
    // success on this object.
    KeysManagerNonQual.listKeys(
        object : KeyInfosCallback {
            override fun error(error: Error) {
                onError(error)
            }

            override fun success(keyInfos: List<KeyInfo>) {
                onSuccess(keyInfos)
            }
        }
    )
}

@Keep
fun KeysManagerNonQual.getKeysForUser(
    user: User,
    onError: (Error) -> Unit,
    onSuccess: (List<KeyInfo>) -> Unit
) {
    KeysManagerNonQual.getKeysForUser(
        user,
        object : KeyInfosCallback {
            override fun error(error: Error) {
                onError(error)
            }

            override fun success(keyInfos: List<KeyInfo>) {
                onSuccess(keyInfos)
            }

        }
    )
}

@Keep
fun KeysManagerNonQual.getKeysSourceIdentifier(
    user: User,
    certificateId: String?,
    onError: (Error) -> Unit,
    onSuccess: (KeysSourceIdentifier?) -> Unit
) {
    // success delivers a nullable KeysSourceIdentifier, so onSuccess must handle null; a null
    // certificateId is forwarded as is.
    KeysManagerNonQual.getKeysSourceIdentifier(
        user,
        certificateId,
        object : KeysSourceIdentifierCallback {
            override fun error(error: Error) =
                onError(error)


            override fun success(keysSourceIdentifier: KeysSourceIdentifier?) =
                onSuccess(keysSourceIdentifier)
        }
    )
}

/**
 * The expression body returns whatever KeysManagerNonQual.createKeyPair returns, here with an
 * explicit KeyInfo and KeysSource.
 */
@Keep
fun KeysManagerNonQual.createKeyPair(
    user: User,
    keyInfo: KeyInfo,
    keysSource: KeysSource,
    onError: (Error) -> Unit,
    onSuccess: (user: User, keyInfo: KeyInfo) -> Unit
) = KeysManagerNonQual.createKeyPair(
    user,
    keyInfo,
    keysSource,
    object : KeyInfoCallback {
        override fun success(user: User, keyInfo: KeyInfo) {
            onSuccess(user, keyInfo)
        }

        override fun error(error: Error) {
            onError(error)
        }

    }
)

/**
 * Only the user is supplied, yet success still reports a User and a KeyInfo, both produced by
 * KeysManagerNonQual.
 */
@Keep
fun KeysManagerNonQual.createKeyPair(
    user: User,
    onError: (Error) -> Unit,
    onSuccess: (user: User, keyInfo: KeyInfo) -> Unit
) = KeysManagerNonQual.createKeyPair(
    user,
    object : KeyInfoCallback {
        override fun success(user: User, keyInfo: KeyInfo) {
            onSuccess(user, keyInfo)
        }

        override fun error(error: Error) {
            onError(error)
        }

    }
)

/**
 * No lambdas here: the outcome of the deletion comes back directly as an Error value.
 */
fun KeysManagerNonQual.deleteKeyPair(info: KeyInfo): Error =
    KeysManagerNonQual.deleteKeyPair(info)

/**
 * @param keyInfo Keys metadata.
 * @param recoveryPassword Password protecting this backup.
 * @param pin PIN of the key, if it has one.
 * */
@Keep
fun KeysManagerNonQual.createBackup(
    keyInfo: KeyInfo,
    recoveryPassword: String,
    pin: String? = null,
    onError: (error: Error) -> Unit,
    onSuccess: (backup: String) -> Unit
) {
    // Because pin has a default and sits before the lambdas, a call such as createBackup(info,
    // pwd, onError = { }) { backup -> } must name onError when pin is omitted; the trailing lambda
    // becomes onSuccess.
    KeysManagerNonQual.createBackup(
        keyInfo,
        recoveryPassword,
        pin,
        object : KeyInfoBackupCallback {
            override fun error(error: Error) =
                onError(error)

            override fun success(backup: String) =
                onSuccess(backup)

        }
    )
}

@Keep
fun KeysManagerNonQual.restoreBackup(
    backup: String,
    recoveryPassword: String,
    newPin: String? = null,
    onError: (error: Error) -> Unit,
    onSuccess: (keyInfo: KeyInfo) -> Unit
) {
    // newPin is forwarded as given, or null when omitted; the restored metadata reaches onSuccess
    // as one KeyInfo.
    KeysManagerNonQual.restoreBackup(
        backup,
        recoveryPassword,
        newPin,
        object : KeyInfoRestorationCallback {
            override fun error(error: Error) {
                onError(error)
            }

            override fun success(keyInfo: KeyInfo) {
                onSuccess(keyInfo)
            }

        }
    )
}

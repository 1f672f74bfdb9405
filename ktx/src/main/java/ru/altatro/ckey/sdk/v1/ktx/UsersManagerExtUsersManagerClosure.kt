/*
 * Singleton factory function: each call to invoke builds a fresh UsersManager rather than sharing
 * one.
 */
package ru.altatro.ckey.sdk.v1.ktx

import ru.altatro.ckey.sdk.v1.UsersManager

internal object UsersManagerExtUsersManagerClosure: () -> UsersManager {
    override fun invoke(): UsersManager {
        return UsersManager()
    }
}

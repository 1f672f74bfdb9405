/*
 * Registers and stores a user through the wrappers, then checks that the server reports its device
 * Active and that storage lists only that user, under the stored name.
 */
package ru.altatro.ckey.sdk.v1.ktx

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.altatro.ckey.sdk.v1.User

class UsersManagerExtTest : KtxTest() {
    @Test
    fun aUserRegisteredAndStoredThroughTheWrappersIsListed() {
        val name = "ktx-user-" + System.nanoTime()
        val user = registerUser(name)
        assertEquals("Active", server.deviceState(user.cKeyID))
        val listed = await<List<User>> { put -> usersManager.listStorage(put, put) }
        assertEquals(listOf(user.cKeyID to name), listed.map { it.cKeyID to it.name })
    }
}

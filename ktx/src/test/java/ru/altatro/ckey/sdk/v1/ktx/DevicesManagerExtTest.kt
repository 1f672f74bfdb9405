/*
 * Adds a second device for a registered user, which the server holds as ApproveRequired. It is
 * then approved through the non-qualified wrapper and revoked through the qualified one, with the
 * server's device state checked after each step.
 */
package ru.altatro.ckey.sdk.v1.ktx

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.altatro.ckey.sdk.v1.Device
import ru.altatro.ckey.sdk.v1.User

class DevicesManagerExtTest : KtxTest() {
    @Test
    fun aSecondDeviceIsListedApprovedAndRevoked() {
        val name = "ktx-devices-" + System.nanoTime()
        val user = registerUser(name)
        val added = await<User> { put ->
            usersManagerNonQual.createUserWithApproval(null, null, server.url(), "Second phone", null, user.userId, put, put, put)
        }
        val second = await<User> { put -> usersManagerNonQual.store(added, "$name-2", "654321", put, put, put) }
        assertEquals("ApproveRequired", server.deviceState(second.cKeyID))
        // devices[1] is taken to be the second phone, so the test relies on the listing order.
        val devices = await<Array<Device>> { put -> devicesManager.listDevices(user, put, put) }
        assertEquals(2, devices.size)
        // approve and revoke report success through a no-argument callback, so it is wrapped to
        // put Unit, a non-null value that await can finish on.
        await<Unit> { put -> devicesManagerNonQual.approve(user, devices[1], put) { put(Unit) } }
        assertEquals("Active", server.deviceState(second.cKeyID))
        await<Unit> { put -> devicesManager.revoke(user, devices[1], put) { put(Unit) } }
        assertNull(server.deviceState(second.cKeyID))
    }
}

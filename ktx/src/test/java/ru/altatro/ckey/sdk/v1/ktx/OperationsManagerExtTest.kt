/*
 * Has SigningServer create a signing operation with one document for a new user. The test checks
 * that the operations wrapper lists exactly that operation, then confirms it online with a local
 * generic key source and expects the server to mark it Completed.
 */
package ru.altatro.ckey.sdk.v1.ktx

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.altatro.ckey.sdk.v1.KeysSourceLocalGeneric
import ru.altatro.ckey.sdk.v1.Operation
import ru.altatro.ckey.sdk.v1.OperationsManager.ApproveRequest
import ru.altatro.ckey.sdk.v1.OperationsManager.SignMode

class OperationsManagerExtTest : KtxTest() {
    @Test
    fun anOperationOfTheServerIsListedAndConfirmed() {
        val user = registerUser("ktx-operations-" + System.nanoTime())
        val id = server.createOperation(user.userId, "SignDocument", null, mapOf(), mapOf("contract.txt" to "Pay 10".toByteArray()))
        // Named arguments pass the same put as both error and success callback.
        val listed = await<Array<Operation>> { put -> operationsManager.getOperationsList(user, onError = put, onSuccess = put) }
        assertEquals(listOf(id to "contract.txt"), listed.map { it.operationId to it.documents.single().documentInfo })
        await<ApproveRequest> { put ->
            operationsManagerNonQual.confirmOperation(user, listed[0], listed[0].documents.toList(), null, SignMode.Online,
                KeysSourceLocalGeneric(), put, put)
        }
        assertEquals("Completed", server.operationState(id))
    }
}

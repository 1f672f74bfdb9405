/*
 * Fetches the server's policy params and a registered user's signing params through the policy
 * wrapper, and checks the CA policy names and processing template descriptions the server serves.
 */
package ru.altatro.ckey.sdk.v1.ktx

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.altatro.ckey.sdk.v1.Params
import ru.altatro.ckey.sdk.v1.SignServerParams

class PolicyManagerExtTest : KtxTest() {
    @Test
    fun policyAndSignParamsAreTheServersOnes() {
        val user = registerUser("ktx-policy-" + System.nanoTime())
        // Only has to succeed; its result is not checked.
        await<Params> { put -> policyManager.getParams(server.url(), put, put) }
        val params = await<SignServerParams> { put -> policyManager.getSignParams(user, put, put) }
        assertEquals(listOf("CKey stand-in CA"), params.caPolicies.map { it.name })
        assertEquals(listOf("GOST3410", "CMS", "CMS detached"), params.processingTemplates.map { it.description })
    }
}

/*
 * Checks that init through the CKey wrapper, and after destroy through CKeyNonQual, delivers the
 * same instance CKey.getInstance then returns.
 */
package ru.altatro.ckey.sdk.v1.ktx

import org.junit.Assert.assertSame
import org.junit.Test

class CKeyTest : KtxTest() {
    @Test
    fun ckeyAndCKeyNonQualDeliverTheInitialisedSdk() {
        val ckey = init()
        assertSame(ru.altatro.ckey.sdk.v1.CKey.getInstance(), ckey)
        ru.altatro.ckey.sdk.v1.CKey.destroy()
        val nonQual = init(nonQual = true)
        assertSame(ru.altatro.ckey.sdk.v1.CKey.getInstance(), nonQual)
    }
}

/*
 * Creates a key pair for a new user and checks that it is the only key, both for that user and
 * across all stored keys.
 */
package ru.altatro.ckey.sdk.v1.ktx

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.altatro.ckey.sdk.v1.KeyInfo

class KeysManagerNonQualExtTest : KtxTest() {
    @Test
    fun aKeyPairCreatedForAUserIsListedForIt() {
        val user = registerUser("ktx-keys-" + System.nanoTime())
        // The success callback gets two arguments; only the KeyInfo is kept.
        val key = await<KeyInfo> { put -> keysManagerNonQual.createKeyPair(user, put) { _, k -> put(k) } }
        assertEquals(listOf(key), await<List<KeyInfo>> { put -> keysManagerNonQual.getKeysForUser(user, put, put) })
        assertEquals(listOf(key), await<List<KeyInfo>> { put -> keysManagerNonQual.listKeys(put, put) })
    }
}

/*
 * Checks MeshCrypto, where one shared secret text fixes both the topic name and the key. Sealed
 * output is the 12-byte nonce followed by the ciphertext, 16 bytes longer than the plaintext. A
 * wrong key, tampering or truncation all give null.
 */
package com.renvavan.localchat.mqtt

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MeshCryptoTest {

    @Test
    fun sameSecretSharesTopicAndOpensEachOthersMessages() {
        val a = MeshCrypto("clave")
        val b = MeshCrypto("clave")
        assertEquals(a.topic, b.topic)
        assertTrue(a.topic.matches(Regex("lc/mesh/v2/[0-9a-f]{20}")))
        assertNotEquals(a.topic, MeshCrypto("otra").topic)

        val nonce = ByteArray(12) { it.toByte() }
        val sealed = a.encrypt(ByteArray(100), nonce)
        // 100 bytes of plaintext plus the 12-byte nonce plus 16 more bytes gives 128.
        assertEquals(128, sealed.size)
        assertArrayEquals(nonce, sealed.copyOf(12))
        assertArrayEquals(ByteArray(100), b.decrypt(sealed))
    }

    @Test
    fun wrongKeyTamperedOrShortDataGivesNull() {
        val a = MeshCrypto("clave")
        val sealed = a.encrypt("hola".toByteArray())
        assertNull(MeshCrypto("otra").decrypt(sealed))
        // Byte 13 is the second byte after the nonce.
        assertNull(a.decrypt(sealed.clone().also { it[13] = (it[13] + 1).toByte() }))
        // "hola" seals to 32 bytes, and 27 is less than the nonce plus 16.
        assertNull(a.decrypt(sealed.copyOf(27)))
    }
}

/*
 * Tests CryptoManager's pairwise encryption between two devices inside one Robolectric app. Each
 * party derives a session key from the other's id and public key bytes. The private-message and
 * chunk calls then seal or open data for a peer id. A party's own key pair and the peer keys it
 * learned live in shared preferences and are reloaded by a new instance.
 */
package com.renvavan.localchat.crypto

import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // Both parties share one app's prefs here, so the first party's stored pair is cleared.
    private fun twoParties(): Pair<CryptoManager, CryptoManager> {
        val a = CryptoManager(context)
        // Without this clear, b would load a's stored pair and both parties would share one id.
        context.getSharedPreferences("localchat_crypto", Context.MODE_PRIVATE).edit().clear().commit()
        // b is built after the clear, so its new pair is the one left stored for b2 to reload.
        return a to CryptoManager(context)
    }

    @Test
    fun twoPartiesAgreeOnAKeyThatSurvivesARestart() {
        val (a, b) = twoParties()
        val idA = a.getLocalDeviceId()
        val idB = b.getLocalDeviceId()
        assertNotEquals(idA, idB)
        assertArrayEquals(a.computeSessionKey(idB, b.getPublicKeyBytes()), b.computeSessionKey(idA, a.getPublicKeyBytes()))

        val message = "hola".toByteArray()
        val sealed = a.encryptPrivateMessage(message, idB)!!
        // Sealing adds 28 bytes to the message.
        assertEquals(message.size + 28, sealed.size)
        assertArrayEquals(message, b.decryptPrivateMessage(sealed, idA))

        // A new instance reloads its own pair and the stored peer keys.
        val b2 = CryptoManager(context)
        assertEquals(idB, b2.getLocalDeviceId())
        assertArrayEquals(message, b2.decryptChunk(a.encryptChunk(message, idB)!!, idA))
    }

    @Test
    fun tamperedDataOrAMissingKeyGivesNull() {
        val (a, b) = twoParties()
        val idA = a.getLocalDeviceId()
        val idB = b.getLocalDeviceId()
        a.computeSessionKey(idB, b.getPublicKeyBytes())
        b.computeSessionKey(idA, a.getPublicKeyBytes())
        val sealed = a.encryptPrivateMessage(byteArrayOf(1, 2, 3), idB)!!

        assertNull(b.decryptPrivateMessage(sealed.clone().also { it[20] = (it[20] + 1).toByte() }, idA))
        // Three bytes seal to 31, so keeping 27 leaves fewer bytes than sealing adds.
        assertNull(b.decryptPrivateMessage(sealed.copyOf(27), idA))
        // No session key is held for idA + 1, so both opening and sealing for it give null.
        assertNull(b.decryptPrivateMessage(sealed, idA + 1))
        assertNull(a.encryptPrivateMessage(byteArrayOf(1), idA + 1))
    }
}

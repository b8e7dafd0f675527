/*
 * Tests the private chat against a befriended fake peer. The UI is driven to send, reply, copy,
 * delete and clear, and the peer's recorded frames show what the app actually put on the wire. The
 * peer also injects frames of its own: ACKs, typing, deletions, and tampered or foreign
 * ciphertext. Each test then waits on BLEManager's conversation state or the composed text.
 * Private plaintext starts with three header bytes, a zero and a two-byte reply-to id high byte
 * first, before the text.
 */
package com.renvavan.localchat

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DeliveryStatus
import com.renvavan.localchat.bluetooth.OpCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The private chat between two friends, over the wire. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var lucia: FakePeer
    /**
     * These getters re-fetch the instance on each use, so after resetSingletons they see the
     * rebuilt manager.
     */
    private val ble get() = BLEManager.getInstance(app)
    private val me get() = ble.localDeviceId

    @After
    fun closeTheApp() = closeApp()

    @Before
    fun befriendLucia() {
        lucia = launchWithFriendLucia(app).second
        compose.waitForText("Lucía")
    }

    private fun openChat() {
        compose.onAllNodesWithText("Lucía").onFirst().performClick()
        // The chat screen counts as open once the Mensaje field is shown.
        compose.waitForText("Mensaje")
    }

    private fun type(text: String) {
        compose.onNodeWithText("Mensaje").performTextInput(text)
        compose.onNodeWithContentDescription("Enviar").performClick()
    }

    /** Plain text of the private messages the app sent to Lucía. */
    private fun textsAtLucia() = lucia.frames(OpCode.PRIVATE_ENCRYPTED).mapNotNull { lucia.open(it) }
        .map { String(it, 3, it.size - 3) }

    /**
     * orEmpty turns a peer with no conversation yet into an empty list.
     */
    private fun conversation() = ble.privateConversations.value[lucia.deviceId].orEmpty()

    @Test
    fun sentTextIsEncryptedForThePeerAndTurnsDeliveredOnItsAck() {
        openChat()
        type("Hola, ¿qué tal?")
        waitFor { "Hola, ¿qué tal?" in textsAtLucia() }
        val frame = lucia.frames(OpCode.PRIVATE_ENCRYPTED).single()
        // ISO-8859-1 maps every byte to one char, so the plain bytes of Hola would be found if the
        // payload held the text unencrypted.
        assertTrue(String(frame.payloadData, Charsets.ISO_8859_1).indexOf("Hola") < 0)
        // The ACK names the acknowledged frame by its message id and carries no payload.
        lucia.send(OpCode.ACK, frame.messageId, me, ByteArray(0))
        waitFor { conversation().single().status == DeliveryStatus.DELIVERED }
        compose.onNodeWithText("Hola, ¿qué tal?").assertExists()
    }

    @Test
    fun receivedTextIsAckedShownUnreadInChatsUntilOpenedAndSurvivesARestart() {
        lucia.sendText(me, "¿Quedamos a las 8?", 301)
        waitFor { lucia.frames(OpCode.ACK).any { it.messageId == 301 } }
        // The unread mark in Chats shows as a !.
        compose.waitForText("!")
        compose.onNodeWithText("¿Quedamos a las 8?").assertExists()
        openChat()
        waitFor { lucia.frames(OpCode.READ_RECEIPT).isNotEmpty() }
        compose.onNodeWithContentDescription("Atrás").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("!").fetchSemanticsNodes().isEmpty() }
        ble.saveAllToDisk()
        resetSingletons()
        // conversation() goes through the rebuilt manager, so the message must have come back from
        // disk.
        waitFor { conversation().any { it.text == "¿Quedamos a las 8?" } }
    }

    @Test
    fun aReplyCarriesTheQuotedMessage() {
        lucia.sendText(me, "¿Traes la tienda?", 40)
        openChat()
        compose.waitForText("¿Traes la tienda?")
        compose.onNodeWithText("¿Traes la tienda?").performTouchInput { longClick() }
        compose.onNodeWithText("Responder").performClick()
        type("Sí")
        waitFor { lucia.frames(OpCode.PRIVATE_ENCRYPTED).isNotEmpty() }
        val plain = lucia.open(lucia.frames(OpCode.PRIVATE_ENCRYPTED).single())!!
        // Bytes 1 and 2 of the reply's plaintext hold the quoted id high byte first: 0x00, 0x28
        // gives 40.
        assertEquals(40, ((plain[1].toInt() and 0xFF) shl 8) or (plain[2].toInt() and 0xFF))
        // The quote shows in the reply's bubble too.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("¿Traes la tienda?").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun copyPutsTheTextOnTheClipboard() {
        lucia.sendText(me, "Calle Mayor 5", 41)
        openChat()
        compose.waitForText("Calle Mayor 5")
        compose.onNodeWithText("Calle Mayor 5").performTouchInput { longClick() }
        compose.onNodeWithText("Copiar").performClick()
        val clipboard = app.getSystemService(android.content.ClipboardManager::class.java)!!
        assertEquals("Calle Mayor 5", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun deleteForEveryoneRemovesItHereAndAsksThePeer() {
        openChat()
        type("Borra esto")
        waitFor { conversation().isNotEmpty() }
        compose.onNodeWithText("Borra esto").performTouchInput { longClick() }
        compose.onNodeWithText("Eliminar para todos").performClick()
        // The DELETE_MESSAGE must name the same id as the only private frame sent, which is the
        // message deleted.
        waitFor { lucia.frames(OpCode.DELETE_MESSAGE).any { it.messageId == lucia.frames(OpCode.PRIVATE_ENCRYPTED).single().messageId } }
        waitFor { conversation().isEmpty() }
        // And the peer's own deletion reaches us.
        lucia.sendText(me, "Ups", 77)
        waitFor { conversation().isNotEmpty() }
        // The deletion names the message by the packet id the peer sent it with.
        lucia.send(OpCode.DELETE_MESSAGE, 77, me, ByteArray(0))
        waitFor { conversation().isEmpty() }
    }

    @Test
    fun clearConversationEmptiesIt() {
        lucia.sendText(me, "Uno", 1)
        lucia.sendText(me, "Dos", 2)
        openChat()
        compose.waitForText("Dos")
        compose.onNodeWithContentDescription("Opciones").performClick()
        compose.onNodeWithText("Vaciar conversación").performClick()
        waitFor { conversation().isEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Uno").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun typingShowsOnBothSides() {
        openChat()
        // Text is typed but not sent, and that alone must make the app send TYPING.
        compose.onNodeWithText("Mensaje").performTextInput("Es")
        waitFor { lucia.frames(OpCode.TYPING).isNotEmpty() }
        lucia.send(OpCode.TYPING, 0, me, ByteArray(0))
        compose.waitForText("escribiendo…")
    }

    @Test
    fun aFrameForSomeoneElseIsRelayedNotShown() {
        val marta = FakePeer(app, "Marta", "AA:BB:CC:00:00:02").apply { appear() }
        // The frame is addressed to the second peer and carries 40 arbitrary bytes. It must reach
        // that peer with sender and message id intact.
        lucia.send(OpCode.PRIVATE_ENCRYPTED, 9, marta.deviceId, ByteArray(40) { it.toByte() })
        waitFor { marta.frames(OpCode.PRIVATE_ENCRYPTED).any { it.senderId == lucia.deviceId && it.messageId == 9 } }
        assertTrue(conversation().isEmpty())
    }

    @Test
    fun aTamperedFrameIsDroppedAndABlankMessageSendsNothing() {
        // Header 0, -1, -1 is a zero byte and reply-to 0xFFFF, the same layout sendText builds.
        val plain = byteArrayOf(0, -1, -1) + "Falso".toByteArray()
        val sealed = lucia.crypto.encryptPrivateMessage(plain, me)!!
        // Flipping the lowest bit of the last sealed byte alters the ciphertext after encryption.
        sealed[sealed.size - 1] = (sealed[sealed.size - 1].toInt() xor 1).toByte()
        lucia.send(OpCode.PRIVATE_ENCRYPTED, 5, me, sealed)
        ble.sendPrivateMessage("   ", ble.discoveredPeers.value.first { it.deviceId == lucia.deviceId })
        // sync waits until the app has handled every frame sent before it, so the empty checks
        // cannot pass just because nothing was processed yet.
        lucia.sync(ble)
        assertTrue(conversation().isEmpty())
        assertTrue(lucia.frames(OpCode.ACK).isEmpty() && lucia.frames(OpCode.PRIVATE_ENCRYPTED).isEmpty())
    }
}

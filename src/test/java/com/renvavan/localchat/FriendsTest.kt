/*
 * Exercises friendship and privacy between the app and one fake peer. Each test starts with the
 * intro skipped, the mesh running and the peer already linked through appear. Actions go through
 * the UI tabs and the chat menu. Results are read from BLEManager's contact, block and
 * conversation state, or from the frames the peer recorded. Helpers such as befriend and sync wait
 * on that state, so assertions run only after the app has handled the frames in question.
 */
package com.renvavan.localchat

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.OpCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Friends between two phones: request, accept, remove, block, and the privacy switches. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var peer: FakePeer
    private val ble get() = BLEManager.getInstance(app)

    @After
    fun closeTheApp() = closeApp()

    @Before
    fun meetLucia() {
        prepareDevice(app)
        skipIntro(app)
        launchWithMesh(app)
        peer = FakePeer(app, "Lucía", "AA:BB:CC:00:00:01").apply { appear() }
    }

    /**
     * onFirst tolerates a tab label that also appears elsewhere on screen.
     */
    private fun tab(name: String) = compose.onAllNodesWithText(name).onFirst().performClick()

    /**
     * Sends a FRIEND_REQUEST to the app's id carrying the peer's public key. It is left unanswered
     * so the UI can act on it.
     */
    private fun requestFromLucia() =
        peer.send(OpCode.FRIEND_REQUEST, 0, ble.localDeviceId, peer.crypto.getPublicKeyBytes())

    private fun befriend() {
        peer.befriend(ble)
        // The peer's befriend returns once the app accepts; this waits further until the peer's id
        // is stored as a contact.
        waitFor { peer.deviceId in ble.acceptedContactIds }
    }

    private fun openChatMenu() {
        tab("Chats")
        compose.waitForText("Lucía")
        compose.onNodeWithText("Lucía").performClick()
        compose.onNodeWithContentDescription("Opciones").performClick()
    }

    private fun hasChatRow() = compose.onAllNodesWithText("Lucía").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun addInCercanosSendsAFriendRequest() {
        tab("Cercanos")
        compose.waitForText("Añadir")
        compose.onNodeWithText("Añadir").performClick()
        compose.onNodeWithText("Enviada").assertExists()
        // The request on the wire must be addressed to the peer's own id.
        waitFor { peer.frames(OpCode.FRIEND_REQUEST).any { it.recipientId == peer.deviceId } }
    }

    @Test
    fun acceptingARequestMakesUsFriendsAndSurvivesARestart() {
        requestFromLucia()
        tab("Cercanos")
        compose.waitForText("Aceptar")
        compose.onNodeWithText("Aceptar").performClick()
        waitFor { peer.frames(OpCode.FRIEND_ACCEPT).isNotEmpty() }
        compose.waitForText("Amigos en la red (1)")
        tab("Chats")
        compose.waitForText("Lucía")
        // A restart keeps the contact.
        ble.saveAllToDisk()
        resetSingletons()
        // After the reset, the contact must come back both in the stored ids and as a friend flag
        // on the rediscovered peer.
        waitFor { peer.deviceId in ble.acceptedContactIds && ble.discoveredPeers.value.any { it.deviceId == peer.deviceId && it.isFriend } }
    }

    @Test
    fun removeFromFriendsInTheChatMenu() {
        befriend()
        openChatMenu()
        compose.onNodeWithText("Eliminar de amigos").performClick()
        waitFor { peer.deviceId !in ble.acceptedContactIds }
        compose.waitUntil(10_000) { !hasChatRow() }
    }

    @Test
    fun aBlockedPeerIsDroppedUntilReactivatedInAjustes() {
        befriend()
        openChatMenu()
        compose.onNodeWithText("Bloquear usuario").performClick()
        waitFor { peer.deviceId in ble.blockedPeerIds }
        compose.waitUntil(10_000) { !hasChatRow() }
        peer.sendText(ble.localDeviceId, "¿Hola?", 7)
        tab("Ajustes")
        compose.waitForText("Reactivar")
        // The message sent while blocked must not have been stored.
        assertTrue(ble.privateConversations.value[peer.deviceId].isNullOrEmpty())
        compose.onNodeWithText("Reactivar").tap()
        compose.onNodeWithText("Reactivar").assertDoesNotExist()
        // A fresh packet id means the check cannot be met by the dropped message.
        peer.sendText(ble.localDeviceId, "¿Hola?", 8)
        waitFor { ble.privateConversations.value[peer.deviceId]?.any { it.text == "¿Hola?" } == true }
    }

    @Test
    fun aBlockedFriendWhoKeepsAdvertisingGetsNoLinkAndStaysOutOfCercanos() {
        befriend()
        openChatMenu()
        compose.onNodeWithText("Bloquear usuario").performClick()
        compose.waitUntil(10_000) { !hasChatRow() }
        // This counts the frames the app has written to the peer so far; the count must not grow
        // after the block.
        val sent = peer.received.size
        peer.advertise()
        peer.send(OpCode.KEEP_ALIVE, 0, 0L, byteArrayOf(50, 0))
        // Marta advertises after Lucía: once she is linked, Lucía's advert has been handled.
        FakePeer(app, "Marta", "AA:BB:CC:00:00:02").apply { appear(); sync(ble) }
        tab("Cercanos")
        compose.waitForText("Marta")
        compose.onNodeWithText("Lucía").assertDoesNotExist()
        assertEquals(sent, peer.received.size)
    }

    @Test
    fun onlyAPeerReachedThroughAFixedNodeShowsTheRemoteNodeMark() {
        // The node relays Marta's keep-alive; Lucía and the node are linked directly.
        val node = FakePeer(app, "LCX-Plaza", "AA:BB:CC:00:00:09").apply { appear() }
        // The node sends a keep-alive under another sender id and name, so the app learns of a
        // device it hears only through the node.
        node.send(OpCode.KEEP_ALIVE, 0, 0L, byteArrayOf(60, 0), sender = 0x0BADCAFEL, senderName = "Marta")
        // sync waits for the node's own keep-alive, so the relayed one has been handled.
        node.sync(ble)
        tab("Cercanos")
        compose.waitForText("Marta")
        // There must be exactly one mark: the relayed device has it, while the directly linked
        // peer and node do not.
        compose.onAllNodesWithContentDescription("En línea a través de un nodo remoto").assertCountEquals(1)
    }

    @Test
    fun blockingAllRequestsIgnoresAnIncomingOne() {
        tab("Perfil")
        compose.switchOf("Bloquear solicitudes de chat").tap()
        requestFromLucia()
        // sync ensures the request was handled, so the false flag is not just a race.
        peer.sync(ble)
        assertFalse(ble.discoveredPeers.value.single { it.deviceId == peer.deviceId }.isFriendRequestReceived)
    }

    @Test
    fun onlyContactsDropsAMessageFromAStranger() {
        tab("Perfil")
        compose.switchOf("Solo contactos").tap()
        peer.sendText(ble.localDeviceId, "Soy nueva", 5)
        peer.sync(ble)
        assertEquals(null, ble.privateConversations.value[peer.deviceId])
        // The dropped message is not ACKed either.
        assertTrue(peer.frames(OpCode.ACK).isEmpty())
    }
}

/*
 * Runs the app's MQTT bridge against an in-process broker, with a test client standing for the far
 * side of the mesh. setUp starts the broker on a free port and points the app at it through a
 * system property. It also records Marta as an accepted contact and subscribes the client to the
 * mesh topic, so every frame the app publishes lands decrypted in onBroker. Tests turn the bridge
 * on from the settings screen, publish Marta's frames from the client and read the app's answers
 * back; tearDown undoes all of it in reverse order.
 */
package com.renvavan.localchat

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.BTPacket
import com.renvavan.localchat.bluetooth.OpCode
import com.renvavan.localchat.mqtt.MeshCrypto
import com.renvavan.localchat.mqtt.ServerlessMqttBridge
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import java.net.ServerSocket
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The MQTT bridge against a broker on this machine (Moquette, embedded in the test): the test's own
 * Paho client is the rest of the mesh on the Internet, with the mesh's key.
 */
@RunWith(RobolectricTestRunner::class)
class MqttBridgeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val broker = Server()
    /**
     * Built from the same default key as the bridge, so it shares the bridge's topic and
     * encryption.
     */
    private val mesh = MeshCrypto(ServerlessMqttBridge.DEFAULT_SECRET_KEY)
    private lateinit var client: MqttClient

    /** Every frame on the mesh topic, decrypted with the mesh's key. */
    private val onBroker = CopyOnWriteArrayList<BTPacket>()

    /** A contact reachable only through MQTT: it never shows up on Bluetooth. */
    private val marta = FakePeer(app, "Marta", "AA:BB:CC:00:00:02")
    private val appId get() = BLEManager.getInstance(app).localDeviceId

    @Before
    fun setUp() {
        // Takes a free port from the system and releases it at once for the broker to bind.
        val port = ServerSocket(0).use { it.localPort }
        broker.startServer(MemoryConfig(Properties().apply {
            setProperty("host", "127.0.0.1")
            setProperty("port", "$port")
            setProperty("persistence_enabled", "false")
        }))
        // Read by the app to find the broker; cleared again in tearDown.
        System.setProperty("localchat.mqtt.broker", "tcp://127.0.0.1:$port")
        prepareDevice(app)
        skipIntro(app)
        // Puts Marta's id in the localchat_accepted_ids set before the app starts.
        app.getSharedPreferences("localchat_prefs", 0).edit()
            .putStringSet("localchat_accepted_ids", setOf(marta.deviceId.toString())).apply()
        client = MqttClient("tcp://127.0.0.1:$port", "prueba", MemoryPersistence())
        client.connect()
        // Frames that fail to decrypt or decode end the chain at null and are never recorded.
        client.subscribe(mesh.topic) { _, m -> mesh.decrypt(m.payload)?.let(BTPacket::decode)?.let { onBroker += it } }
    }

    @After
    fun tearDown() {
        // The app closes first, and the bridge stops before the client and the broker go away.
        closeApp()
        BLEManager.getInstance(app).mqttBridge.stop()
        client.disconnect()
        client.close()
        broker.stopServer()
        System.clearProperty("localchat.mqtt.broker")
    }

    /** Opens the app, starts the radio, and turns "Servidor MQTT" on in Ajustes. */
    private fun launchWithBridge() {
        launchWithMesh(app)
        compose.onNodeWithText("Ajustes").performClick()
        compose.switchOf("Servidor MQTT").tap()
        // Waits until the screen shows the bridge connected to this machine.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Conectado (127.0.0.1)").fetchSemanticsNodes().isNotEmpty() }
    }

    /** Marta's frame as another MQTT client publishes it. */
    private fun publish(op: OpCode, msgId: Int, to: Long, payload: ByteArray, key: MeshCrypto = mesh) {
        // The timestamp is in whole seconds. The frame is sealed with the given key but always
        // published on the mesh topic, at QoS 0 and not retained.
        val bytes = BTPacket(op, msgId, System.currentTimeMillis() / 1000, marta.deviceId, to, marta.name, payload).encode()
        client.publish(mesh.topic, key.encrypt(bytes), 0, false)
    }

    /**
     * Only frames the app itself sent, of one opcode.
     */
    private fun fromApp(op: OpCode) = onBroker.filter { it.senderId == appId && it.opCode == op }

    @Test
    fun theSwitchConnectsTheBridgeAndTheAppAnnouncesItselfAsAGateway() {
        launchWithBridge()
        assertTrue(BLEManager.getInstance(app).isMqttServerEnabled())
        // KEEP_ALIVE flag b1: this node reaches MQTT.
        waitFor(10_000) { fromApp(OpCode.KEEP_ALIVE).isNotEmpty() }
        assertEquals(2, fromApp(OpCode.KEEP_ALIVE).first().payloadData[1].toInt() and 2)
    }

    @Test
    fun aPrivateMessageToAPeerOnlyOnMqttGoesEncryptedAndItsAnswerShows() {
        launchWithBridge()
        // Marta sends her public key; the app's handshake back to her carries the key she needs to
        // derive the session key.
        publish(OpCode.HANDSHAKE, 0, appId, marta.crypto.getPublicKeyBytes())
        waitFor(10_000) { fromApp(OpCode.HANDSHAKE).any { it.recipientId == marta.deviceId } }
        marta.crypto.computeSessionKey(appId, fromApp(OpCode.HANDSHAKE).first { it.recipientId == marta.deviceId }.payloadData)

        compose.onNodeWithText("Cercanos").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Marta").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Marta").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Hola por internet")
        compose.onNodeWithContentDescription("Enviar").performClick()

        waitFor(10_000) { fromApp(OpCode.PRIVATE_ENCRYPTED).isNotEmpty() }
        val sent = fromApp(OpCode.PRIVATE_ENCRYPTED).single()
        assertEquals(marta.deviceId, sent.recipientId)
        // Decrypts with Marta's session key; the text starts after three leading bytes.
        val plain = marta.crypto.decryptPrivateMessage(sent.payloadData, appId)!!
        assertEquals("Hola por internet", String(plain, 3, plain.size - 3))

        // An incoming text body: a leading 0 where a location uses 1, two more bytes, then the
        // text.
        val answer = byteArrayOf(0, -1, -1) + "Te leo desde lejos".toByteArray()
        publish(OpCode.PRIVATE_ENCRYPTED, 9, appId, marta.crypto.encryptPrivateMessage(answer, appId)!!)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Te leo desde lejos").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aFrameFromAnotherMqttClientWithTheMeshKeyReachesTheChat() {
        launchWithBridge()
        compose.onNodeWithText("Chats").performClick()
        // Marta's keep-alive, addressed to everyone, comes before the alerts.
        publish(OpCode.KEEP_ALIVE, 0, 0L, byteArrayOf(80, 0))
        // Another key on the same topic: not the mesh, dropped.
        publish(OpCode.PHOTO_SAVED_ALERT, 1, appId, ByteArray(0), key = MeshCrypto("otra clave"))
        // Published after the wrong-key frame on the same topic, so once this alert shows, the
        // other frame has already had its turn.
        publish(OpCode.SCREENSHOT_ALERT, 2, appId, ByteArray(0))
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("📸 Marta hizo una captura de pantalla del chat").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("💾 Marta guardó tu foto").assertDoesNotExist()
    }

    @Test
    fun publicTextUndirectedSpatialSyncAndASecondKeepAliveStayOffTheBroker() {
        launchWithBridge()
        val luis = FakePeer(app, "Luis", "AA:BB:CC:00:00:03")
        luis.appear()
        // Same shape as a sealed live sync: one leading byte and 52 more.
        val sealed = byteArrayOf(1) + ByteArray(52)
        // The app relays all of these from Bluetooth; the bridge carries only the first keep-alive
        // and the directed sync.
        luis.send(OpCode.KEEP_ALIVE, 0, 0L, byteArrayOf(50, 0))
        luis.send(OpCode.PUBLIC_TEXT, 1, 0L, "Hola a todos".toByteArray())
        luis.send(OpCode.LIVE_SPATIAL_SYNC, 0, 0L, sealed)
        luis.send(OpCode.KEEP_ALIVE, 0, 0L, byteArrayOf(51, 0))
        luis.send(OpCode.LIVE_SPATIAL_SYNC, 0, 0x12345678L, sealed)
        waitFor(10_000) { onBroker.any { it.senderId == luis.deviceId && it.opCode == OpCode.LIVE_SPATIAL_SYNC } }
        val carried = onBroker.filter { it.senderId == luis.deviceId }
        assertEquals(listOf(OpCode.KEEP_ALIVE, OpCode.LIVE_SPATIAL_SYNC), carried.map { it.opCode })
        // 50 marks the first keep-alive, so the one carried is not the later 51.
        assertEquals(50, carried[0].payloadData[0].toInt())
        // The sync carried is the one addressed to a device, not the one to 0.
        assertEquals(0x12345678L, carried[1].recipientId)
    }

    @Test
    fun switchingTheBridgeOffStopsPublishing() {
        launchWithBridge()
        val luis = FakePeer(app, "Luis", "AA:BB:CC:00:00:03")
        luis.appear()
        waitFor(10_000) { fromApp(OpCode.KEEP_ALIVE).isNotEmpty() }
        compose.switchOf("Servidor MQTT").tap()
        val bridge = BLEManager.getInstance(app).mqttBridge
        waitFor(10_000) { bridge.status.value == ServerlessMqttBridge.BridgeStatus.Disconnected }
        // Counted once the bridge reports it is disconnected, so any later growth would mean
        // publishing after switch-off.
        val before = onBroker.size
        // Three more keep-alives on Bluetooth: while on, the bridge would have carried one of them.
        val seen = luis.frames(OpCode.KEEP_ALIVE).size
        // Three more keep-alives reaching Luis over Bluetooth give the bridge time in which it
        // could have published.
        waitFor(15_000) { luis.frames(OpCode.KEEP_ALIVE).size >= seen + 3 }
        assertEquals(before, onBroker.size)
        assertTrue(!BLEManager.getInstance(app).isMqttServerEnabled())
    }

    @Test
    fun aCommunityKeySetInAjustesTakesTheBridgeToItsOwnChannel() {
        launchWithBridge()
        val own = MeshCrypto("Peña del Norte")
        val onOwn = CopyOnWriteArrayList<BTPacket>()
        // A second subscription on the topic derived from the community key, decrypted with that
        // key.
        client.subscribe(own.topic) { _, m -> own.decrypt(m.payload)?.let(BTPacket::decode)?.let { onOwn += it } }
        compose.onNodeWithText("Clave de la comunidad").performScrollTo().tap()
        compose.onNode(hasSetTextAction()).performTextReplacement("Peña del Norte")
        compose.onNodeWithText("Guardar").performClick()
        // Saving the key must move the app's keep-alives onto that channel.
        waitFor(15_000) { onOwn.any { it.senderId == appId && it.opCode == OpCode.KEEP_ALIVE } }
    }

    @Test
    fun switchingTheBridgeOffWhileItConnectsHangsUp() {
        // A broker that takes the CONNECT and has not answered yet.
        ServerSocket(0).use { slow ->
            System.setProperty("localchat.mqtt.broker", "tcp://127.0.0.1:${slow.localPort}")
            // The property set just above overrides setUp's broker; tearDown still clears it.
            launchWithMesh(app)
            compose.onNodeWithText("Ajustes").performClick()
            compose.switchOf("Servidor MQTT").tap()
            // The app's connection; reads fail after 5 s instead of blocking forever.
            val link = slow.accept().apply { soTimeout = 5_000 }
            // Some bytes arrive from the app, and nothing is ever written back.
            assertTrue(link.getInputStream().read(ByteArray(64)) > 0)
            compose.switchOf("Servidor MQTT").tap()
            // End of stream: switching off closed the pending connection from the app's side.
            assertEquals(-1, link.getInputStream().read())
        }
    }
}

/*
 * Robolectric tests of the live walkie-talkie in an open chat with a befriended FakePeer. Sending
 * is checked by feeding a synthetic tone into ShadowAudioRecord, holding the button, and
 * inspecting the peer's LIVE_VOICE frames. Receiving is checked by injecting frames and counting
 * what ShadowAudioTrack writes. Setup opens the chat before each test; teardown clears the
 * microphone source and closes the app.
 */
package com.renvavan.localchat

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.audio.UltraSpeechCodec
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.OpCode
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** The walkie-talkie in a chat with Lucía, standing next to us: talking and listening. */
@RunWith(RobolectricTestRunner::class)
class WalkieTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var peer: FakePeer
    /**
     * A getter, because resetSingletons in setup replaces the instance on each test.
     */
    private val ble get() = BLEManager.getInstance(app)

    @Before
    fun openTheChatWithLucia() {
        peer = launchWithFriendLucia(app).second
        // onFirst, because "Chats" can match more than one node.
        compose.onAllNodesWithText("Chats").onFirst().performClick()
        compose.waitForText("Lucía")
        compose.onNodeWithText("Lucía").performClick()
        compose.waitForText("MANTÉN PULSADO PARA TRANSMITIR")
    }

    @After
    fun quietMic() {
        // The microphone source is global to the shadow, so clearing it keeps the tone out of
        // later tests.
        ShadowAudioRecord.clearSource()
        closeApp()
    }

    @Test
    fun holdingTheButtonSendsLiveVoiceToTheNeighbour() {
        // The microphone hears a 440 Hz tone, in real time.
        var t = 0
        val tone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // At 8000 Hz there are 8 samples per millisecond, so a read of 160 samples sleeps
                // 20 ms and arrives as fast as a real microphone would deliver it.
                Thread.sleep(size / 8L)
                // t counts samples across reads, so the sine is continuous from one buffer to the
                // next, with a peak of 8000.
                for (i in 0 until size) buf[offset + i] = (8000 * sin(2 * PI * 440 * t++ / 8000)).toInt().toShort()
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { tone }
        // A press without a release keeps the button held down.
        compose.onNodeWithText("MANTÉN PULSADO PARA TRANSMITIR").performTouchInput { down(center) }
        compose.waitForText("TRANSMITIENDO EN VIVO")
        waitFor { peer.frames(OpCode.LIVE_VOICE_CHUNK).size >= 3 }
        // The release goes to the label shown while transmitting, because the button's text has
        // changed by now.
        compose.onNodeWithText("🔴 TRANSMITIENDO", substring = true).performTouchInput { up() }
        waitFor { peer.frames(OpCode.LIVE_VOICE_END).isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("TRANSMITIENDO EN VIVO").fetchSemanticsNodes().isEmpty() }

        assertEquals("Lucía's side shows who speaks", ble.userName, peer.frames(OpCode.LIVE_VOICE_START).single().senderName)
        val chunks = peer.frames(OpCode.LIVE_VOICE_CHUNK)
        // Each chunk carries its index twice: as messageId and as a big-endian 16-bit sequence
        // number in the first two payload bytes. The bytes 0x00, 0x02, for example, read as 2.
        chunks.forEachIndexed { i, c ->
            assertEquals(i, c.messageId)
            assertEquals(i, ((c.payloadData[0].toInt() and 0xFF) shl 8) or (c.payloadData[1].toInt() and 0xFF))
            val pcm = UltraSpeechCodec.decode(c.payloadData)
            // Over 300 decoded samples with a peak above 4000 shows the tone itself was sent, not
            // silence.
            assertTrue(pcm.size > 300 && pcm.maxOf { abs(it.toInt()) } > 4000)
        }
    }

    @Test
    fun liveVoiceFromTheNeighbourIsPlayedAndShownWithItsName() {
        val played = CopyOnWriteArrayList<Int>()
        // Only 8000 Hz tracks are counted, which keeps writes at other sample rates out of the
        // count.
        ShadowAudioTrack.addAudioDataListener { _, data, format -> if (format.sampleRate == 8000) played += data.size }
        // A 320-sample ramp encoded with sequence number 1.
        val plain = UltraSpeechCodec.encode(ShortArray(320) { (it * 40).toShort() }, 1)
        // Another platform's frame: seq 2, then the ADPCM body compressed with LZFSE.
        val compressed = byteArrayOf(0, 2) + File("../shared/lzfse/voice-frame.lzfse").readBytes()
        peer.send(OpCode.LIVE_VOICE_START, 0, 0L, ByteArray(0))
        peer.send(OpCode.LIVE_VOICE_CHUNK, 1, 0L, plain)
        peer.send(OpCode.LIVE_VOICE_CHUNK, 2, 0L, compressed)
        compose.waitForText("Lucía hablando...")
        compose.onNodeWithText("RADIO EN VIVO").assertExists()
        // 321 and 721 samples of 16 bits.
        waitFor { played.size == 2 }
        // The order of the sizes shows that chunk 1 played before chunk 2.
        assertEquals(listOf(642, 1442), played)

        // A frame older than the last played one comes too late; END closes the banner.
        peer.send(OpCode.LIVE_VOICE_CHUNK, 0, 0L, UltraSpeechCodec.encode(ShortArray(320), 0))
        peer.send(OpCode.LIVE_VOICE_END, 0, 0L, ByteArray(0))
        compose.waitUntil(10_000) { compose.onAllNodesWithText("RADIO EN VIVO").fetchSemanticsNodes().isEmpty() }
        // Still two writes: the late chunk was dropped.
        assertEquals(2, played.size)
    }
}

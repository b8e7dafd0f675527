/*
 * Exercises photo and voice transfers in both directions with a scripted friend, Lucía. Outgoing
 * files are checked by collecting the header and chunk frames she receives and decrypting them
 * back into bytes. Incoming files are built by chunksOf and sendHeader in the same wire layout and
 * sent as her. Delivery is then followed through the manager's conversation state and on screen,
 * with receipts, gap requests and save alerts exchanged as frames.
 */
package com.renvavan.localchat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.audio.AudioManager
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.BTPacket
import com.renvavan.localchat.bluetooth.DeliveryStatus
import com.renvavan.localchat.bluetooth.MessageType
import com.renvavan.localchat.bluetooth.OpCode
import com.renvavan.localchat.ui.screens.VoiceRecordingFinished
import java.io.File
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Photos and voice notes between two friends, chunk by chunk over the wire. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var lucia: FakePeer
    private val ble get() = BLEManager.getInstance(app)
    private val me get() = ble.localDeviceId
    /**
     * A WebP photo's bytes. Robolectric decodes pictures with the JDK, which throws on a cut PNG or
     * JPEG where a phone shows the part that arrived; a format the JDK doesn't read is left to
     * Robolectric's stand-in bitmap instead.
     */
    private val photo = "RIFF".toByteArray() + ByteArray(4) + "WEBPVP8 ".toByteArray() + ByteArray(1500) { (it * 31).toByte() }

    @Before
    fun openChatWithLucia() {
        launchWithFriendLucia(app).let { (s, l) -> scenario = s; lucia = l }
        compose.waitForText("Lucía")
        compose.onAllNodesWithText("Lucía").onFirst().performClick()
        compose.waitForText("Mensaje")
    }

    @After
    fun closeTheApp() = closeApp()

    /** Lucía's file as the app sends one: the header, then encrypted chunks of 134 bytes. */
    private fun chunksOf(data: ByteArray) = (0 until (data.size + 133) / 134).associateWith { i ->
        val total = (data.size + 133) / 134
        // Chunk count is ceil(size / 134): the 1516-byte photo gives (1516 + 133) / 134 = 12
        // chunks, the last holding 1516 − 11 × 134 = 42 bytes. Each chunk is encrypted on its own.
        val sealed = lucia.crypto.encryptChunk(data.copyOfRange(i * 134, minOf(data.size, (i + 1) * 134)), me)!!
        // Each frame is a 2-byte chunk index, a 2-byte chunk total, then the sealed bytes.
        ByteBuffer.allocate(4 + sealed.size).putShort(i.toShort()).putShort(total.toShort()).put(sealed).array()
    }

    /**
     * A 15-byte header: the type's ordinal, the chunk count as a short, the file size as an int,
     * then two more ints, 1500 and 0.
     */
    private fun sendHeader(fileId: Int, type: MessageType, data: ByteArray, total: Int) = lucia.send(OpCode.MEDIA_HEADER, fileId, me,
        ByteBuffer.allocate(15).put(type.ordinal.toByte()).putShort(total.toShort()).putInt(data.size).putInt(1500).putInt(0).array())

    /** The file the app sent to Lucía, put back together from the chunks she got. */
    private fun receivedFile(fileId: Int): ByteArray? {
        // Null while the header has not arrived, so waitFor can poll this.
        val header = lucia.frames(OpCode.MEDIA_HEADER).firstOrNull { it.messageId == fileId } ?: return null
        val total = ByteBuffer.wrap(header.payloadData, 1, 2).short.toInt()
        // Chunks are keyed by the index in their first two bytes; a repeated index keeps the last
        // copy.
        val chunks = lucia.frames(OpCode.MEDIA_CHUNK).filter { it.messageId == fileId }
            .associateBy { ByteBuffer.wrap(it.payloadData, 0, 2).short.toInt() }
        // Fewer distinct indexes than the header's total means the file is still incomplete.
        if (chunks.size < total) return null
        // Skips the 4-byte index and total, then decrypts each chunk in index order before joining
        // them.
        return (0 until total).map { i -> lucia.crypto.decryptChunk(chunks.getValue(i).payloadData.copyOfRange(4, chunks.getValue(i).payloadData.size), me)!! }
            .reduce(ByteArray::plus)
    }

    private fun longPressThePhoto() {
        // Waits up to 10 s for the photo bubble to be composed before pressing it.
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Foto").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Foto").performTouchInput { longClick() }
    }

    /**
     * Throws if the conversation with Lucía holds no message of this type sent from here.
     */
    private fun mine(type: MessageType) = ble.privateConversations.value[lucia.deviceId].orEmpty().first { it.isFromMe && it.type == type }

    /**
     * A progress receipt: chunks received, then chunks in total, each as a short.
     */
    private fun receipt(frame: BTPacket, received: Int, total: Int) =
        lucia.send(OpCode.MEDIA_PROGRESS, frame.messageId, me, ByteBuffer.allocate(4).putShort(received.toShort()).putShort(total.toShort()).array())

    @Test
    fun aPhotoFromTheGalleryReachesThePeerChunkByChunkAndTurnsDelivered() {
        val uri = Uri.parse("content://media/external/images/media/3")
        // The gallery pick resolves to this URI, whose stream yields the photo bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() }
        compose.onNodeWithContentDescription("Adjuntar").performClick()
        compose.onNodeWithText("Imagen").performClick()
        // Answers the picker the app launched with the chosen URI, as if the user had picked it.
        scenario.onActivity { val shadow = shadowOf(it); shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        waitFor { ble.privateConversations.value[lucia.deviceId].orEmpty().any { it.type == MessageType.IMAGE } }
        val sent = mine(MessageType.IMAGE)
        waitFor(10_000) { receivedFile(sent.packetId) != null }
        // The bytes Lucía reassembles must equal what the app stored for the message.
        assertArrayEquals(sent.mediaData, receivedFile(sent.packetId))
        val header = lucia.frames(OpCode.MEDIA_HEADER).single()
        val total = ByteBuffer.wrap(header.payloadData, 1, 2).short.toInt()
        // Reporting every chunk received is what turns the message delivered and shows ✓✓.
        receipt(header, total, total)
        waitFor { mine(MessageType.IMAGE).status == DeliveryStatus.DELIVERED }
        compose.waitForText("✓✓")
    }

    @Test
    fun aPhotoWithChunksOutOfOrderAndAGapIsRepairedByNack() {
        val chunks = chunksOf(photo)
        val gap = 2
        sendHeader(900, MessageType.IMAGE, photo, chunks.size)
        // Sends the chunks from last to first and leaves out index 2, so the app sees both
        // disorder and a hole.
        chunks.keys.reversed().filter { it != gap }.forEach { lucia.send(OpCode.MEDIA_CHUNK, 900, me, chunks.getValue(it), senderName = "") }
        waitFor { lucia.frames(OpCode.MEDIA_NACK).any { it.messageId == 900 } }
        val nack = lucia.frames(OpCode.MEDIA_NACK).first().payloadData
        // Byte 2 of the NACK counts the missing chunks, here one, and the next two bytes name it.
        assertEquals(1, nack[2].toInt())
        assertEquals(gap, ByteBuffer.wrap(nack, 3, 2).short.toInt())
        lucia.send(OpCode.MEDIA_CHUNK, 900, me, chunks.getValue(gap), senderName = "")
        // Complete means no progress is left and the stored bytes equal the photo.
        waitFor { ble.privateConversations.value[lucia.deviceId].orEmpty().any { it.packetId == 900 && it.transferProgress == null && it.mediaData?.contentEquals(photo) == true } }
        // The app then reports all chunks received back to Lucía.
        waitFor { lucia.frames(OpCode.MEDIA_PROGRESS).any { ByteBuffer.wrap(it.payloadData).short.toInt() == chunks.size } }
        // "Reparar" on a file that is complete says so.
        longPressThePhoto()
        compose.onNodeWithText("Reparar").performClick()
        compose.waitForText("Ya está completo")
    }

    @Test
    fun aVoiceNoteGoesOutAndOneComingInPlays() {
        // Every media source plays as a 1500 ms clip that prepares at once (delay 0).
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1500, 0) }
        val note = byteArrayOf(0xFF.toByte(), 0xF1.toByte()) + ByteArray(400) { (it * 7).toByte() }
        val mic = compose.onNodeWithContentDescription("Mantén pulsado para grabar")
        mic.performTouchInput { down(center) }
        // The press must have started recording before the note is placed in the cache file.
        waitFor { AudioManager.getInstance(app).isRecording.value }
        // What the recorder wrote while the button was held.
        File(app.cacheDir, "ptt_temp.aac").writeBytes(note)
        // Half a second of holding, more than the quarter-second floor that the last test checks.
        Thread.sleep(500)
        mic.performTouchInput { up() }
        waitFor { ble.privateConversations.value[lucia.deviceId].orEmpty().any { it.type == MessageType.VOICE } }
        waitFor(10_000) { receivedFile(mine(MessageType.VOICE).packetId) != null }
        assertArrayEquals(note, receivedFile(mine(MessageType.VOICE).packetId))

        val chunks = chunksOf(note)
        sendHeader(901, MessageType.VOICE, note, chunks.size)
        chunks.forEach { (_, c) -> lucia.send(OpCode.MEDIA_CHUNK, 901, me, c, senderName = "") }
        // Autoplay is on: the note that came in plays. Its play control stops it and plays it again.
        waitFor { AudioManager.getInstance(app).currentPlayingId.value == "${lucia.deviceId}_901" }
        compose.onNodeWithContentDescription("Pausar").performClick()
        // Pausing clears the playing id.
        waitFor { AudioManager.getInstance(app).currentPlayingId.value == null }
        // After the pause both notes show a play control; index 1 is the second in the list.
        compose.onAllNodesWithContentDescription("Reproducir")[1].performClick()
        waitFor { AudioManager.getInstance(app).currentPlayingId.value == "${lucia.deviceId}_901" }
    }

    @Test
    fun savingAPhotoTellsItsSenderAndTheSendersAlertShows() {
        val chunks = chunksOf(photo)
        sendHeader(902, MessageType.IMAGE, photo, chunks.size)
        chunks.forEach { (_, c) -> lucia.send(OpCode.MEDIA_CHUNK, 902, me, c, senderName = "") }
        // The phone's gallery: the first picture saved to it lands here.
        val gallery = java.io.ByteArrayOutputStream()
        scenario.onActivity { shadowOf(it.contentResolver).registerOutputStream(Uri.parse("content://media/external/images/media/1"), gallery) }
        longPressThePhoto()
        compose.onNodeWithText("Guardar foto").performClick()
        waitFor { lucia.frames(OpCode.PHOTO_SAVED_ALERT).isNotEmpty() }
        // The saved bytes are the photo exactly as received.
        assertArrayEquals(photo, gallery.toByteArray())
        // Then the reverse: Lucía tells this device she saved one of its photos.
        lucia.send(OpCode.PHOTO_SAVED_ALERT, 0, me, ByteArray(0))
        compose.waitForText("💾 Lucía guardó tu foto")
    }

    @Test
    fun aVoiceNoteUnderAQuarterSecondSendsNothing() {
        val peer = ble.discoveredPeers.value.first { it.deviceId == lucia.deviceId }
        // Calls the recording callback directly with 300 bytes and 0.2 seconds, under the floor,
        // skipping the UI.
        VoiceRecordingFinished(ble, peer)(ByteArray(300), 0.2)
        lucia.sync(ble)
        // Nothing is stored in the conversation and no header goes out.
        assertTrue(ble.privateConversations.value[lucia.deviceId].isNullOrEmpty())
        assertTrue(lucia.frames(OpCode.MEDIA_HEADER).isEmpty())
    }
}

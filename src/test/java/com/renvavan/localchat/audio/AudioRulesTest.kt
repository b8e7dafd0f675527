/*
 * Robolectric tests of the audio rules that need no screen. They cover the incoming voice queue's
 * order and de-duplication, how recordings are told apart by their first bytes, the voice-quality
 * fallback, and how the sound-effects manager respects the ringer mode.
 */
package com.renvavan.localchat.audio

import android.content.Context
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {

    @Test
    fun incomingQueueIsFifoKeepsOneEntryPerIdAndSkipsThePlayingNote() {
        val queue = IncomingVoiceQueue()
        queue.offer("a", byteArrayOf(1), null)
        queue.offer("b", byteArrayOf(2), null)
        // A repeated id replaces the earlier data but keeps the earlier place in the queue.
        queue.offer("a", byteArrayOf(1, 1), null)
        // The third argument names the note playing now, so "c" is dropped instead of queued.
        queue.offer("c", byteArrayOf(3), "c")
        val first = queue.next()!!
        assertEquals("a", first.id)
        assertArrayEquals(byteArrayOf(1, 1), first.data)
        assertEquals("b", queue.next()!!.id)
        assertNull(queue.next())
    }

    @Test
    fun snifferTellsAdtsMp4AndWavApartAndOnlyAdtsPlaysPartially() {
        // Four bytes starting with the ADTS sync FF F1.
        val adts = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x80.toByte())
        // A box size and then "ftyp" at offset 4, the MP4 layout.
        val mp4 = byteArrayOf(0, 0, 0, 0x20) + "ftypisom".toByteArray()
        val wav = "RIFF".toByteArray() + ByteArray(4) + "WAVE".toByteArray()
        // Only ADTS can be played before the whole file has arrived.
        assertEquals(listOf("aac", "m4a", "wav"), listOf(adts, mp4, wav).map(AudioFormatSniffer::extensionFor))
        assertEquals(listOf(true, false, false), listOf(adts, mp4, wav).map(AudioFormatSniffer::admitePorPartes))
        // Empty, truncated or unrecognised input falls back to m4a and to no partial playback.
        for (short in listOf(ByteArray(0), byteArrayOf(0xFF.toByte()), "RIFF".toByteArray())) {
            assertEquals("m4a", AudioFormatSniffer.extensionFor(short))
            assertFalse(AudioFormatSniffer.admitePorPartes(short))
        }
    }

    @Test
    fun voiceQualityFallsBackToClear() {
        assertEquals(VoiceTransferQuality.CLEAR, VoiceTransferQuality.fromId(null))
        assertEquals(VoiceTransferQuality.HIGH, VoiceTransferQuality.fromId(VoiceTransferQuality.HIGH.id))
    }

    @Test
    fun effectsWritePcmToAudioTrackAndSilentModeNeedsSoundInSilent() {
        val app = RuntimeEnvironment.getApplication()
        // The singleton outlives each test's Application, so it is rebuilt on this one.
        SoundEffectsManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val ringer = app.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        val writes = LinkedBlockingQueue<Int>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> writes.add(data.size) }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val sonidos = SoundEffectsManager.getInstance(app)
            sonidos.playPTTStart()
            // If nothing is written within 5 s, poll returns null and the !! fails the test.
            assertTrue(writes.poll(5, TimeUnit.SECONDS)!! > 0)

            // In silent mode, without sound_in_silent, the PTT end sound must be skipped.
            ringer.ringerMode = android.media.AudioManager.RINGER_MODE_SILENT
            sonidos.playPTTEnd()
            // commit writes synchronously, so the setting is in place before the nudge.
            app.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE).edit().putBoolean("sound_in_silent", true).commit()
            sonidos.playNudge()
            // One worker plays effects in order: a single write means the first one was skipped.
            assertNotNull(writes.poll(5, TimeUnit.SECONDS))
            // No second write arrives within 500 ms.
            assertNull(writes.poll(500, TimeUnit.MILLISECONDS))
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
            // The ringer mode is restored even on failure, so later tests are not silenced.
            ringer.ringerMode = android.media.AudioManager.RINGER_MODE_NORMAL
        }
    }
}

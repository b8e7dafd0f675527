/*
 * Runs push-to-talk voice between direct neighbours. startTransmitting opens the microphone and a
 * TX thread that reads 320-sample frames, encodes each with UltraSpeechCodec and passes it to the
 * sender BLEManager registered; the frames are bracketed by sendLiveVoiceStart and
 * sendLiveVoiceEnd. Incoming start, chunk and end events are serialized on one RX executor. It
 * drops late frames by sequence number, plays PCM through a single streaming AudioTrack, and ends
 * reception after 1.5 s without frames. StateFlows expose the transmitting and receiving state,
 * the speaker name and a 0..1 peak level.
 */
package com.renvavan.localchat.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import com.renvavan.localchat.bluetooth.BLEManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 📻 LiveWalkieManager
 * Walkie-talkie en directo: mientras se mantiene el botón PTT graba el micro (8 kHz mono PCM16),
 * codifica cada trama con UltraSpeechCodec y la manda a los vecinos directos; al recibir,
 * decodifica y reproduce en orden. Publica el estado que pinta LiveWalkieOverlay.
 */
class LiveWalkieManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "LiveWalkie"
        private const val RATE = 8000
        // 40 ms: 320 muestras dan 124 B de trama, dentro del tope de 182 B de BLEManager.
        private const val FRAME_SAMPLES = 320
        /**
         * Reception counts as over when no start or chunk has arrived for this long. armSilence
         * pushes the deadline on every one.
         */
        private const val SILENCE_MS = 1_500L

        @Volatile
        private var instance: LiveWalkieManager? = null

        fun getInstance(context: Context): LiveWalkieManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton never holds an Activity.
                instance ?: LiveWalkieManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val _isTransmitting = MutableStateFlow(false)
    val isTransmitting: StateFlow<Boolean> = _isTransmitting.asStateFlow()
    private val _isReceiving = MutableStateFlow(false)
    val isReceiving: StateFlow<Boolean> = _isReceiving.asStateFlow()
    private val _activeSpeakerName = MutableStateFlow("")
    val activeSpeakerName: StateFlow<String> = _activeSpeakerName.asStateFlow()
    private val _liveAudioLevel = MutableStateFlow(0f)
    val liveAudioLevel: StateFlow<Float> = _liveAudioLevel.asStateFlow()

    @Volatile private var chunkSender: ((Int, ByteArray) -> Unit)? = null
    @Volatile private var txThread: Thread? = null

    // Receive side: all its state is touched only on this thread.
    private val rx = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "Walkie RX").apply { isDaemon = true } }
    /**
     * Created lazily by play and reused for every talker. endReceiving stops it but keeps it for
     * the next one.
     */
    private var track: AudioTrack? = null
    private var lastSeq = -1
    private var silence: ScheduledFuture<*>? = null

    /** Where each encoded frame goes (BLEManager hands in its LiveVoiceChunkSender). */
    fun setChunkSender(sender: (Int, ByteArray) -> Unit) {
        chunkSender = sender
    }

    // =====================
    // 🎙️ TRANSMISIÓN
    // =====================

    @SuppressLint("MissingPermission")
    fun startTransmitting() {
        // One microphone: a voice note being recorded keeps it, and so does a transmission still closing.
        if (_isTransmitting.value || txThread?.isAlive == true || AudioManager.getInstance(context).isRecording.value) return
        // The record buffer holds at least four frames: 320 samples × 2 bytes × 4 = 2560 bytes, or
        // the platform minimum if that is larger.
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, FRAME_SAMPLES * 2 * 4))
        } catch (e: Exception) {
            Log.e(TAG, "Sin micrófono para el walkie: ${e.message}")
            return
        }
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return
        }
        val ble = BLEManager.getInstance(context)
        // Set before the thread starts, so the loop condition already holds and a second call
        // returns at the guard above.
        _isTransmitting.value = true
        ble.sendLiveVoiceStart()
        txThread = Thread({
            try {
                recorder.startRecording()
                val frame = ShortArray(FRAME_SAMPLES)
                var seq = 0
                while (_isTransmitting.value) {
                    val n = recorder.read(frame, 0, frame.size)
                    // A negative count is an AudioRecord error code and ends the transmission;
                    // zero just reads again.
                    if (n < 0) break
                    if (n == 0) continue
                    val samples = frame.copyOf(n)
                    chunkSender?.invoke(seq, UltraSpeechCodec.encode(samples, seq))
                    // The sequence wraps after 65535 back to 0, matching the 16-bit comparison in
                    // onRemoteChunk.
                    seq = (seq + 1) and 0xFFFF
                    _liveAudioLevel.value = peak(samples)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error al transmitir: ${e.message}")
            } finally {
                runCatching { recorder.stop() }
                recorder.release()
                _isTransmitting.value = false
                _liveAudioLevel.value = 0f
                ble.sendLiveVoiceEnd()
            }
        }, "Walkie TX").also { it.start() }
    }

    /** Release or cancel alike: what was said has already gone out. */
    fun stopTransmitting() {
        // Only clears the flag. The TX thread notices at its next read, about one 40 ms frame
        // later, and does the cleanup itself.
        _isTransmitting.value = false
    }

    // =====================
    // 🔊 RECEPCIÓN
    // =====================

    fun onRemoteStart(name: String) = rx.execute {
        _activeSpeakerName.value = name
        lastSeq = -1
        _isReceiving.value = true
        armSilence()
    }

    fun onRemoteChunk(payload: ByteArray) = rx.execute {
        if (payload.size < 2) return@execute
        val seq = ((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)
        // A seq that is not ahead of the last played one (16 bits, wrapping) came late: dropped.
        if (lastSeq >= 0 && ((seq - lastSeq) and 0xFFFF) !in 1 until 0x8000) return@execute
        val pcm = UltraSpeechCodec.decode(payload)
        if (pcm.isEmpty()) return@execute
        // lastSeq moves only after a frame decodes, so an undecodable frame cannot push later
        // frames out of the window.
        lastSeq = seq
        _isReceiving.value = true
        if (!_isTransmitting.value) _liveAudioLevel.value = peak(pcm)
        try {
            play(pcm)
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo reproducir la voz en directo: ${e.message}")
        }
        armSilence()
    }

    fun onRemoteEnd() = rx.execute { endReceiving() }

    private fun armSilence() {
        // cancel(false) never interrupts. Every handler runs on this one thread, so an older timer
        // cannot be mid-run here.
        silence?.cancel(false)
        silence = rx.schedule(::endReceiving, SILENCE_MS, TimeUnit.MILLISECONDS)
    }

    private fun endReceiving() {
        silence?.cancel(false)
        lastSeq = -1
        _isReceiving.value = false
        if (!_isTransmitting.value) _liveAudioLevel.value = 0f
        // In stream mode stop() still plays what was written.
        track?.let { runCatching { it.stop() } }
    }

    private fun play(pcm: ShortArray) {
        // The buffer is at least RATE bytes, which is half a second at 8 kHz 16-bit mono (16000
        // bytes per second).
        val t = track ?: AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(maxOf(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE))
            .build()
            .also { track = it }
        // After endReceiving's stop the track is no longer playing, so the next talker's first
        // frame starts it again.
        if (t.playState != AudioTrack.PLAYSTATE_PLAYING) t.play()
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            .apply { asShortBuffer().put(pcm) }.array()
        // In stream mode this write blocks until the data fits, which paces the RX thread to real
        // time.
        t.write(bytes, 0, bytes.size)
    }

    /**
     * Example: a frame peaking at −16384 gives 16384 / 32767 ≈ 0.5. A −32768 sample would exceed 1
     * and is capped.
     */
    private fun peak(samples: ShortArray): Float = (samples.maxOf { abs(it.toInt()) } / 32767f).coerceAtMost(1f)
}

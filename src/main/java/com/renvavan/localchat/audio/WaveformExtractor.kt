/*
 * Turns a voice note into a fixed number of waveform bars in 0..1 and caches them by message id.
 * load returns a cached array of the right length. Otherwise, on Dispatchers.IO, it writes the
 * bytes to a temporary file, decodes them with MediaExtractor and MediaCodec into one peak per 128
 * samples, and bucket reduces those peaks to the bar count and normalizes them. fromAudioData asks
 * for 28 bars and yields null on failure; extract falls back to flat bars.
 */
package com.renvavan.localchat.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.File
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Forma de onda (barras 0..1) de una nota de voz, guardada en memoria por id de mensaje.
 */
object WaveformExtractor {
    private val cache = ConcurrentHashMap<String, FloatArray>()

    fun cached(id: String): FloatArray? = cache[id]

    /** Null si el audio no se pudo decodificar: la burbuja conserva su marcador. */
    suspend fun fromAudioData(context: Context, id: String, bytes: ByteArray): FloatArray? =
        load(context.cacheDir, id, bytes, 28)

    /** Como fromAudioData, pero un fallo da barras planas. */
    suspend fun extract(cacheDir: File, id: String, bytes: ByteArray, bars: Int): FloatArray =
        load(cacheDir, id, bytes, bars) ?: FloatArray(bars) { 0.18f }

    private suspend fun load(cacheDir: File, id: String, bytes: ByteArray, bars: Int): FloatArray? =
        cache[id]?.takeIf { it.size == bars } ?: withContext(Dispatchers.IO) {
            // Any decoder exception, including the 20 s timeout check, becomes null here.
            runCatching { decodePeaks(cacheDir, bytes) }.getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { bucket(it, bars) }
                ?.also { cache[id] = it }
        }

    /** Pico de cada tramo, normalizado al tramo más fuerte. */
    internal fun bucket(samples: FloatArray, bars: Int): FloatArray {
        // Example: 1000 peaks into 28 bars give bar 0 the samples 0..34 and bar 1 the samples
        // 35..70. With 10 peaks and 28 bars, bars 0 to 2 all show sample 0.
        val peaks = FloatArray(bars) { i ->
            // With fewer samples than bars a sample is shared by neighbouring bars.
            val from = i * samples.size / bars
            val to = maxOf((i + 1) * samples.size / bars, from + 1)
            (from until minOf(to, samples.size)).maxOfOrNull { abs(samples[it]) } ?: 0f
        }
        // max throws on an empty array, so bars must be at least one.
        val loudest = peaks.max()
        return if (loudest > 0f) FloatArray(bars) { peaks[it] / loudest } else peaks
    }

    // Same MediaExtractor + MediaCodec loop as VoicePlaybackNormalizer; keeps only the peak of
    // every 128 samples so a long note does not hold its whole PCM.
    private fun decodePeaks(cacheDir: File, bytes: ByteArray): FloatArray? {
        val temp = File.createTempFile("wave_", ".${AudioFormatSniffer.extensionFor(bytes)}", cacheDir)
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            temp.writeBytes(bytes)
            extractor.setDataSource(temp.path)
            // The first track whose MIME type starts with audio/ is decoded; a file without one
            // gives null.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            val peaks = ArrayList<Float>()
            var peak = 0f
            var count = 0
            var floats = false
            val info = MediaCodec.BufferInfo()
            val startedAt = SystemClock.elapsedRealtime()
            var inputComplete = false
            var outputComplete = false
            while (!outputComplete) {
                // Bounds the loop to 20 s. check throws IllegalStateException, finally frees the
                // codec, and load turns the failure into null.
                check(SystemClock.elapsedRealtime() - startedAt < 20_000)
                if (!inputComplete) {
                    // Waits up to 10 ms (10 000 µs) for an input slot. A negative slot means none
                    // was free yet, so the loop drains output and comes back.
                    val slot = codec.dequeueInputBuffer(10_000)
                    if (slot >= 0) {
                        val read = extractor.readSampleData(codec.getInputBuffer(slot)!!, 0)
                        if (read < 0) {
                            // An empty buffer flagged END_OF_STREAM tells the codec that no more
                            // input comes. The loop keeps draining output until the flag comes
                            // back on an output buffer.
                            codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputComplete = true
                        } else {
                            codec.queueInputBuffer(slot, 0, read, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val slot = codec.dequeueOutputBuffer(info, 10_000)
                if (slot == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val out = codec.outputFormat
                    floats = out.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        out.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                } else if (slot >= 0) {
                    codec.getOutputBuffer(slot)?.let { buffer ->
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        buffer.order(ByteOrder.LITTLE_ENDIAN)
                        while (buffer.remaining() >= if (floats) 4 else 2) {
                            // 16-bit samples are scaled by 1/32768, so −32768 maps to −1.0 and
                            // both encodings share one scale.
                            val sample = if (floats) buffer.getFloat() else buffer.getShort() / 32768f
                            peak = maxOf(peak, abs(sample))
                            // Every 128 samples the running peak is stored and reset. A 10 s note
                            // at 16 kHz keeps 1250 values instead of 160 000 samples.
                            if (++count == 128) {
                                peaks += peak
                                peak = 0f
                                count = 0
                            }
                        }
                    }
                    codec.releaseOutputBuffer(slot, false)
                    outputComplete = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                }
            }
            if (count > 0) peaks += peak
            return peaks.toFloatArray()
        } finally {
            codec?.runCatching { stop() }
            codec?.runCatching { release() }
            extractor.release()
            temp.delete()
        }
    }
}

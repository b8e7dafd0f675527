/*
 * Decodes the first audio track of a file to PCM, measures its RMS and peak, and writes a louder
 * 16-bit WAV copy when VoicePlaybackDSP returns a gain above 1.001. MediaExtractor feeds a
 * MediaCodec decoder whose output collects in memory, and one gain is then applied to the whole
 * file. The input file is returned as is when it has no audio track, decodes to no samples, or
 * needs no boost.
 */
package com.renvavan.localchat.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.sqrt

object VoicePlaybackNormalizer {
    /**
     * check throws IllegalStateException on cancellation, after 20 seconds of decoding, past
     * 32,000,000 PCM bytes, on an unsupported encoding or on a non-finite sample. The finally
     * block releases the codec and the extractor in every case.
     */
    @Throws(IOException::class)
    fun normalize(input: File, boostDb: Float, cancelled: () -> Boolean): File {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(input.path)
            val encodedTracks = (0 until extractor.trackCount).filter { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            val trackIndex = encodedTracks.firstOrNull() ?: return input
            extractor.selectTrack(trackIndex)
            val inputFormat = extractor.getTrackFormat(trackIndex)
            var sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // These track values are provisional; INFO_OUTPUT_FORMAT_CHANGED below replaces them
            // with what the decoder actually emits.
            codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(inputFormat, null, null, 0)
            codec.start()

            val pcmBytes = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            val startedAt = SystemClock.elapsedRealtime()
            var inputComplete = false
            var outputComplete = false
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            while (!outputComplete) {
                check(!cancelled() && SystemClock.elapsedRealtime() - startedAt < 20_000)
                if (!inputComplete) {
                    // Feeding and draining alternate in one loop with 10 ms waits, so output is
                    // drained even while no input slot is free.
                    val slot = codec.dequeueInputBuffer(10_000)
                    if (slot >= 0) {
                        val buffer = codec.getInputBuffer(slot)!!
                        val bytes = extractor.readSampleData(buffer, 0)
                        if (bytes < 0) {
                            // An empty buffer flagged END_OF_STREAM ends the input, but the loop
                            // keeps running until that flag comes back on an output buffer.
                            codec.queueInputBuffer(slot, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputComplete = true
                        } else {
                            codec.queueInputBuffer(slot, 0, bytes, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                when (val slot = codec.dequeueOutputBuffer(info, 10_000)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val format = codec.outputFormat
                        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        pcmEncoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                    }
                    else -> if (slot >= 0) {
                        val buffer = codec.getOutputBuffer(slot)
                        if (buffer != null && info.size > 0) {
                            check(pcmBytes.size() + info.size <= 32_000_000)
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            // Copies only the valid range from offset to offset+size before the
                            // buffer is handed back.
                            pcmBytes.write(ByteArray(info.size).also(buffer::get))
                        }
                        codec.releaseOutputBuffer(slot, false)
                        outputComplete = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    }
                }
            }

            check(pcmEncoding == AudioFormat.ENCODING_PCM_16BIT || pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT)
            val pcm = ByteBuffer.wrap(pcmBytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            // Samples from all channels stay interleaved. 16-bit values are scaled by 1/32768 into
            // -1..1, and float PCM is used as is.
            val samples = FloatArray(pcm.remaining() / if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2) {
                if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) pcm.getFloat() else pcm.short.toFloat() / 32768f
            }
            if (samples.isEmpty()) return input
            var peak = 0f
            var squareSum = 0.0
            for (sample in samples) {
                check(sample.isFinite())
                peak = maxOf(peak, abs(sample))
                squareSum += sample.toDouble() * sample.toDouble()
            }
            val gain = VoicePlaybackDSP.gain(sqrt(squareSum / samples.size).toFloat(), peak, boostDb)
            // Gains up to 1.001 return the input without writing a file.
            if (gain <= 1.001f) return input
            check(!cancelled())
            // Standard 44-byte PCM WAV header with format 1 and 16 bits per sample. For example,
            // 48000 Hz stereo gives a byte rate of 192000 and a block align of 4, and the RIFF
            // size is 36 plus the data length.
            val data = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(channelCount.toShort()).putInt(sampleRate)
                .putInt(sampleRate * channelCount * 2).putShort((channelCount * 2).toShort())
                .putShort(16).put("data".toByteArray()).putInt(samples.size * 2)
            // amplify keeps magnitudes at or below 0.95, so scaling by 32767 stays within Short
            // range.
            samples.forEach { data.putShort((VoicePlaybackDSP.amplify(it, gain) * Short.MAX_VALUE).toInt().toShort()) }
            val output = File(input.parentFile, "${input.nameWithoutExtension}_normalized.wav")
            output.writeBytes(data.array())
            return output
        } finally {
            // runCatching lets release and extractor.release still run if stop throws.
            codec?.runCatching { stop() }
            codec?.runCatching { release() }
            extractor.release()
        }
    }
}

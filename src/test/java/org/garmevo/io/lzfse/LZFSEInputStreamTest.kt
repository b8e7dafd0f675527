/*
 * Decodes LZFSE fixture files with LZFSEInputStream and compares the output against the matching
 * .bin originals. Both are read from a shared directory given relative to the working directory.
 * Corrupt variants must make reading throw.
 */
package org.garmevo.io.lzfse

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.fail
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.File

class LZFSEInputStreamTest {
    private val dir = File("../shared/lzfse")

    /**
     * use closes the stream after readBytes has read it to the end.
     */
    private fun inflate(data: ByteArray): ByteArray =
        LZFSEInputStream(ByteArrayInputStream(data)).use { it.readBytes() }

    @Test
    fun decodesRawLzvnAndLzfseBlocks() {
        for (name in listOf("voice-frame", "text-20k", "random-600")) {
            val expected = File(dir, "$name.bin").readBytes()
            assertArrayEquals(name, expected, inflate(File(dir, "$name.lzfse").readBytes()))
        }
    }

    @Test
    fun refusesCorruptStreams() {
        val voice = File(dir, "voice-frame.lzfse").readBytes()
        val text = File(dir, "text-20k.lzfse").readBytes()
        val corrupt = listOf(
            voice.copyOf(voice.size - 4), // no "bvx$"
            voice.copyOf().also { it[3] = 'q'.code.toByte() }, // unknown magic
            voice.copyOf().also { it[12] = 0x7F }, // undefined LZVN opcode
            text.copyOf().also { for (i in 3000 ..< 3010) it[i] = 0x55 }, // damaged LZFSE payload
        )
        for ((i, data) in corrupt.withIndex()) {
            try {
                inflate(data)
                // fail throws AssertionError, an Error rather than an Exception. The catch below
                // therefore does not swallow it, and an accepted stream still fails the test.
                fail("stream $i was accepted")
            } catch (_: Exception) {
            }
        }
    }
}

/*
 * Holds the window that matches copy from. Every literal and every matched byte is written into a
 * ring, and a match reads d bytes behind the write position.
 */
package org.garmevo.io.lzfse

/**
 * Keeps the last size output bytes (size a power of two) so matches can copy from d bytes back.
 */
internal class MatchBuffer(size: Int) {
    private val ring = ByteArray(size)
    private var pos: Int = 0
    // Bytes held so far, at most size; a match may not reach further back.
    private var held: Int = 0

    fun write(b: Byte) {
        ring[pos] = b
        pos = (pos + 1) and (ring.size - 1)
        if (held < ring.size) held++
    }

    fun write(b: ByteArray, off: Int, len: Int) {
        for (i in off ..< off + len) {
            write(b[i])
        }
    }

    fun match(d: Int): Byte {
        if (d <= 0 || d > held) {
            throw LZFSEException("Match distance $d out of range")
        }
        // Masking wraps negative indexes: size 8, pos 2 and d 3 give (2 - 3) and 7 = slot 7.
        return ring[(pos - d) and (ring.size - 1)].also { write(it) }
    }

    // Byte by byte, so a distance shorter than len repeats the last d bytes.
    fun match(d: Int, b: ByteArray, off: Int, len: Int) {
        for (i in off ..< off + len) {
            b[i] = match(d)
        }
    }
}

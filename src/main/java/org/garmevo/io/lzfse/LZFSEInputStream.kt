/*
 * Turns an LZFSE byte stream into plain bytes on demand. Each read asks the current block decoder
 * for output. When that block is spent, the stream parses the next block header from the channel
 * and builds a new decoder. All decoders share one MatchBuffer, so back-references can cross block
 * boundaries. All header reads go through fill, which reuses a single ByteBuffer.
 */
package org.garmevo.io.lzfse

import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.ReadableByteChannel

private const val MAGIC_EOS = 0x24787662 // "bvx$"
private const val MAGIC_RAW = 0x2D787662 // "bvx-"
private const val MAGIC_V1 = 0x31787662 // "bvx1"
private const val MAGIC_V2 = 0x32787662 // "bvx2"
private const val MAGIC_LZVN = 0x6E787662 // "bvxn"

/**
 * Decodes an LZFSE stream: blocks opened by a "bvx" magic, up to the end-of-stream block. A bad
 * magic throws LZFSEException, an end before "bvx$" EOFException.
 */
class LZFSEInputStream(private val ch: ReadableByteChannel) : InputStream() {
    constructor(input: InputStream) : this(Channels.newChannel(input))

    // One window for the whole stream: matches may reach into earlier blocks.
    private val mb = MatchBuffer(1 shl 18)
    private var bb: ByteBuffer = BufferUtil.withCapacity(32)
    private var block: BlockDecoder? = null
    private var ended = false

    override fun read(): Int {
        while (true) {
            // A block that returns -1 is dropped and the loop moves on. Null from nextBlock means
            // the end-of-stream block was seen, so every later read also returns -1.
            val bd = block ?: nextBlock() ?: return -1
            val c = bd.read()
            if (c >= 0) return c
            block = null
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
        // A zero-length read returns 0 at once, even at end of stream, without touching the
        // channel.
        if (len == 0) return 0
        while (true) {
            val bd = block ?: nextBlock() ?: return -1
            val n = bd.read(b, off, len)
            // A block that yields 0 or -1 is treated as exhausted, so 0 is returned only for len
            // == 0.
            if (n > 0) return n
            block = null
        }
    }

    override fun close() = ch.close()

    /**
     * Reads n bytes from the channel after atPosition bytes kept for the header's own offsets;
     * the result runs from 0 to atPosition + n and is only good until the next fill.
     */
    private fun fill(n: Int, atPosition: Int = 0): ByteBuffer {
        bb = ch.readFully(bb.withCapacity(n, atPosition))
        (bb as Buffer).flip()
        return bb
    }

    private fun nextBlock(): BlockDecoder? {
        if (ended) return null
        val magic = fill(4).getInt(0)
        block = when (magic) {
            MAGIC_EOS -> {
                ended = true
                null
            }

            // The inner fill reads the 4-byte length. The outer fill then reuses the same buffer
            // for that many stored bytes, which the decoder keeps until it is drained.
            MAGIC_RAW -> RawBlockDecoder(mb, fill(fill(4).getInt(0)))

            MAGIC_LZVN -> {
                val nRawBytes = fill(8).getInt(0)
                // bb.getInt(4) is evaluated as an argument before fill runs, so the payload size
                // is taken from the 8-byte header before the buffer is overwritten.
                LZVNBlockDecoder(mb, nRawBytes, fill(bb.getInt(4)))
            }

            MAGIC_V1 -> LZFSEBlockDecoder.v1(mb, ::fill)

            MAGIC_V2 -> LZFSEBlockDecoder.v2(mb, ::fill)

            else -> throw LZFSEException("Bad block magic 0x%08x".format(magic))
        }
        return block
    }
}

/**
 * Stored bytes, handed out as they are.
 */
private class RawBlockDecoder(
    private val mb: MatchBuffer,
    private val data: ByteBuffer,
) : BlockDecoder {
    override fun read(): Int {
        if (!data.hasRemaining()) return -1
        return data.get().also { mb.write(it) }.toUByteInt()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // With nothing left, n is 0, and the stream takes that as the end of this block.
        val n: Int = Math.min(len, data.remaining())
        data.get(b, off, n)
        mb.write(b, off, n)
        return n
    }
}

/*
 * Defines the read contract for block decoders, the IOException subtype for malformed data, and a
 * byte-to-unsigned helper.
 */
package org.garmevo.io.lzfse

import java.io.IOException

/**
 * Serves one block's decoded bytes: -1 from read() or 0 from read(b, off, len) when the block is
 * spent.
 */
internal interface BlockDecoder {
    fun read(): Int

    fun read(b: ByteArray, off: Int, len: Int): Int
}

class LZFSEException(message: String) : IOException(message)

/**
 * Masks to 0..255, so byte -1 gives 255.
 */
internal fun Byte.toUByteInt(): Int = toInt() and 0xFF

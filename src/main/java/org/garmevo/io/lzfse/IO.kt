/*
 * readFully fills the buffer or throws EOFException. withCapacity reuses the buffer when it is
 * large enough, or else allocates a new little-endian one; either way the result has position
 * atPosition and exactly capacity bytes remaining.
 */
package org.garmevo.io.lzfse

import java.io.EOFException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.ReadableByteChannel

fun ReadableByteChannel.readFully(bb: ByteBuffer): ByteBuffer {
    while (bb.hasRemaining()) {
        if (read(bb) == -1) {
            throw EOFException()
        }
    }
    return bb
}

fun ByteBuffer.withCapacity(capacity: Int, atPosition: Int = 0): ByteBuffer {
    return if (this.capacity() >= capacity + atPosition) {
        (this as Buffer).limit(capacity + atPosition) as ByteBuffer
    } else {
        BufferUtil.withCapacity(capacity + atPosition)
    }.apply { (this as Buffer).position(atPosition) }
}

/*
 * Allocates heap byte buffers in little-endian order.
 */
package org.garmevo.io.lzfse

import java.nio.ByteBuffer
import java.nio.ByteOrder

object BufferUtil {
    fun withCapacity(capacity: Int): ByteBuffer = ByteBuffer.allocate(capacity)
        .order(ByteOrder.LITTLE_ENDIAN)
}

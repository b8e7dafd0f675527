/*
 * Tests how IncomingMediaBuffer accepts chunks of a four-chunk transfer and when it reports itself
 * complete.
 */
package com.renvavan.localchat.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IncomingMediaBufferTest {
    private val buf = IncomingMediaBuffer(1, MessageType.IMAGE, 4, 2L, 3L, "", 0L, 0.0)

    /**
     * Sends chunk i with a one-byte body v, so contiguousData shows exactly which copy was kept.
     */
    private fun add(i: Int, v: Int = i) = buf.acceptChunk(i, byteArrayOf(-1), byteArrayOf(v.toByte()))

    @Test
    fun firstValidCopyOfEachChunkWinsAndDataStopsAtAGap() {
        assertTrue(add(0))
        assertTrue(add(3))
        assertTrue(add(1))
        // A second copy of chunk 1 is refused; 1, not 9, stays in the data.
        assertFalse(add(1, 9))
        assertFalse(add(4))
        // A missing body is refused and does not fill the gap at 2.
        assertFalse(buf.acceptChunk(2, byteArrayOf(-1), null))
        assertEquals(3, buf.maxChunkReceived)
        // Chunk 3 is held, but the data stops before the missing chunk 2.
        assertArrayEquals(byteArrayOf(0, 1), buf.contiguousData())
        assertFalse(buf.reclamarCierre())

        assertTrue(add(2))
        assertArrayEquals(byteArrayOf(0, 1, 2, 3), buf.contiguousData())
        // The close is claimed only once, and only when no gaps remain.
        assertTrue(buf.reclamarCierre())
        assertFalse(buf.reclamarCierre())
    }
}

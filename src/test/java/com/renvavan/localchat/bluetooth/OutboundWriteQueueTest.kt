/*
 * Exercises OutboundWriteQueue, which holds byte frames per link name and hands them out one at a
 * time by priority, then by arrival. Each frame is filled with its tag byte, so drain reads back
 * the order by calling next until it returns null. The queue also counts pending bytes per link,
 * and once a link passes CAP_BYTES it drops frames from that link's lowest-priority end.
 */
package com.renvavan.localchat.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OutboundWriteQueueTest {
    private val q = OutboundWriteQueue()

    private fun frame(tag: Int, size: Int = 1) = ByteArray(size) { tag.toByte() }

    private fun drain(link: String) = generateSequence { q.next(link)?.get(0)?.toInt() }.toList()

    @Test
    fun framesLeaveByPriorityThenArrivalPerLink() {
        q.enqueue(frame(1), "A", OutboundWritePriority.LOW)
        q.enqueue(frame(2), "A", OutboundWritePriority.fragment(10))
        q.enqueue(frame(3), "A", OutboundWritePriority.MESSAGE)
        q.enqueue(frame(4), "A", OutboundWritePriority.fragment(2))
        q.enqueue(frame(5), "A", OutboundWritePriority.CONTROL)
        q.enqueue(frame(6), "A", OutboundWritePriority.MESSAGE)
        q.enqueue(frame(9), "B", OutboundWritePriority.LOW)

        // peek leaves the frame in place, so all six are still pending.
        assertEquals(5, q.peek("A")!![0].toInt())
        assertEquals(6, q.pendingCount("A"))
        // Control comes first, then messages in arrival order, then fragment(2) before
        // fragment(10), then LOW. A lower fragment number therefore ranks higher.
        assertEquals(listOf(5, 3, 6, 4, 2, 1), drain("A"))
        assertTrue(q.isEmpty("A"))
        // A drained link drops out of activeLinks, and only B still holds a frame.
        assertEquals(listOf("B"), q.activeLinks)

        // After the consumed prefix is compacted, inserts still land in order.
        repeat(50) { q.enqueue(frame(it), "B", OutboundWritePriority.MESSAGE) }
        repeat(40) { q.next("B") }
        q.enqueue(frame(100), "B", OutboundWritePriority.CONTROL)
        // The ten messages left after 40 reads follow the new control frame, and B's earlier LOW
        // frame 9 still comes last.
        assertEquals(listOf(100) + (40 until 50) + 9, drain("B"))
        assertEquals(0, q.pendingBytes("B"))
    }

    @Test
    fun overflowDropsFromTheTailOfThatLinkOnly() {
        val cap = OutboundWriteQueue.CAP_BYTES
        // enqueue returns the number of bytes dropped. Two halves fill the cap exactly, so nothing
        // goes.
        assertEquals(0, q.enqueue(frame(1, cap / 2), "A", OutboundWritePriority.MESSAGE))
        assertEquals(0, q.enqueue(frame(2, cap / 2), "A", OutboundWritePriority.LOW))
        q.enqueue(frame(7, 10), "B", OutboundWritePriority.LOW)
        // The control frame pushes the link over the cap: the lowest-priority frame goes.
        assertEquals(cap / 2, q.enqueue(frame(3, 10), "A", OutboundWritePriority.CONTROL))
        // Only A lost a frame, and B's 10 bytes are untouched.
        assertEquals(cap / 2 + 10, q.pendingBytes("A"))
        assertEquals(listOf(3, 1), drain("A"))

        // A single frame over the cap is dropped at once and leaves no link behind.
        assertEquals(cap + 1, q.enqueue(frame(4, cap + 1), "C", OutboundWritePriority.CONTROL))
        assertEquals(listOf("B"), q.activeLinks)

        // The 1 covers B, the only other link still holding a frame.
        assertEquals(1, q.discardLinksNotIn(setOf("A")))
        assertNull(q.next("B"))
    }
}

/*
 * Tests the pure checks that guard media transfers: how many ids fit a repair request, which
 * outgoing frames belong to a cancelled transfer, the bounds on chunks and receipts, and how often
 * progress is reported.
 */
package com.renvavan.localchat.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaTransferValidationTest {

    @Test
    fun repairBatchFitsTheFrameAndIsCapped() {
        // Large frames are capped at 120 ids, a 21-byte frame fits one id, and 20 bytes or fewer
        // fit none.
        assertEquals(120, MediaTransferValidation.repairBatchLimit(259))
        assertEquals(120, MediaTransferValidation.repairBatchLimit(1000))
        assertEquals(1, MediaTransferValidation.repairBatchLimit(21))
        assertEquals(0, MediaTransferValidation.repairBatchLimit(20))
        assertEquals(0, MediaTransferValidation.repairBatchLimit(0))
    }

    @Test
    fun cancelledFrameIsOurOwnMediaToARecipient() {
        // A frame with message id 258 from device 7 to device 5.
        fun frame(op: OpCode = OpCode.MEDIA_CHUNK, sender: Long = 7L, recipient: Long = 5L) =
            BTPacket(op, 258, 0L, sender, recipient, "", byteArrayOf(1)).encode()
        val ids = setOf(258)
        // The local id is 7, and 258 is among the cancelled ids.
        assertTrue(MediaTransferValidation.isCancelledFrame(frame(), 7L, ids))
        assertTrue(MediaTransferValidation.isCancelledFrame(frame(OpCode.MEDIA_HEADER), 7L, ids))
        // A frame is not counted as cancelled when its id is not cancelled, when it is not a media
        // op code, when another device sent it, when it is a broadcast, or when it is cut short of
        // a header.
        assertFalse(MediaTransferValidation.isCancelledFrame(frame(), 7L, setOf(2)))
        assertFalse(MediaTransferValidation.isCancelledFrame(frame(OpCode.PUBLIC_TEXT), 7L, ids))
        assertFalse(MediaTransferValidation.isCancelledFrame(frame(sender = 8L), 7L, ids))
        assertFalse(MediaTransferValidation.isCancelledFrame(frame(recipient = 0L), 7L, ids))
        assertFalse(MediaTransferValidation.isCancelledFrame(frame().copyOf(15), 7L, ids))
    }

    @Test
    fun chunksAndReceiptsMustFitTheTransfer() {
        // The index must lie in [0, total) and the data must be present and non-empty.
        assertTrue(MediaTransferValidation.validChunk(3, 4, byteArrayOf(1)))
        assertFalse(MediaTransferValidation.validChunk(4, 4, byteArrayOf(1)))
        assertFalse(MediaTransferValidation.validChunk(-1, 4, byteArrayOf(1)))
        assertFalse(MediaTransferValidation.validChunk(0, 4, ByteArray(0)))
        assertFalse(MediaTransferValidation.validChunk(0, 4, null))

        // (4,4,4) passes. A first value above the second, a third different from the second, or
        // all zeros is refused.
        assertTrue(MediaTransferValidation.validReceipt(4, 4, 4))
        assertFalse(MediaTransferValidation.validReceipt(5, 4, 4))
        assertFalse(MediaTransferValidation.validReceipt(1, 4, 5))
        assertFalse(MediaTransferValidation.validReceipt(0, 0, 0))
    }

    @Test
    fun progressIsReportedAtFirstLastAndEvery200ms() {
        // The first and the last chunk are always reported. In between, a report needs at least
        // 200 ms since the last one: 199 ms is refused, 200 ms passes.
        assertTrue(MediaTransferValidation.shouldReport(1, 10, 1_050L, 1_000L))
        assertTrue(MediaTransferValidation.shouldReport(10, 10, 1_050L, 1_000L))
        assertFalse(MediaTransferValidation.shouldReport(5, 10, 1_199L, 1_000L))
        assertTrue(MediaTransferValidation.shouldReport(5, 10, 1_200L, 1_000L))
    }
}

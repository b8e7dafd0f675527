/*
 * Tests how a sent media ChatMessage moves its delivery status and progress, first from the
 * recipient's receipts and then from local sending progress.
 */
package com.renvavan.localchat.bluetooth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class MediaTransferStateTest {
    /**
     * An outgoing image half sent locally, addressed to device 5 unless a recipient is given.
     */
    private fun sent(recipient: Long = 5L) = ChatMessage(
        senderId = 1L, recipientId = recipient, senderName = "", isFromMe = true,
        type = MessageType.IMAGE, transferProgress = 0.5f,
    )

    @Test
    fun receiptsOnlyMoveForwardAndDeliverAtOne() {
        val half = sent().withMediaReceipt(0.6f)
        assertEquals(0.6f, half.recipientProgress)
        assertEquals(DeliveryStatus.SENT, half.status)
        // A lower receipt never lowers the progress already reported.
        assertEquals(0.6f, half.withMediaReceipt(0.4f).recipientProgress)
        // NaN and values above 1 return the same instance unchanged.
        assertSame(half, half.withMediaReceipt(Float.NaN))
        assertSame(half, half.withMediaReceipt(1.1f))
        assertTrue(half.isMediaTransferPending())
        // For a direct message, the recipient's progress is what gets shown.
        assertEquals(0.6f, half.visibleMediaProgress)

        // A receipt of 1 marks the message delivered, clears the local progress and ignores any
        // later receipts.
        val done = half.withMediaReceipt(1f)
        assertEquals(DeliveryStatus.DELIVERED, done.status)
        assertNull(done.transferProgress)
        assertSame(done, done.withMediaReceipt(0.2f))
        assertFalse(done.isMediaTransferPending())
        assertNull(done.visibleMediaProgress)
    }

    @Test
    fun localProgressDeliversOnlyBroadcasts() {
        // Recipient 0 is a broadcast, so finishing locally counts as delivered.
        assertEquals(DeliveryStatus.DELIVERED, sent(0L).withLocalMediaProgress(1f, finished = true).status)
        val direct = sent().copy(status = DeliveryStatus.PENDING).withLocalMediaProgress(2f, finished = true)
        // A direct message only reaches SENT when done, and its progress is clamped from 2 to 1.
        assertEquals(DeliveryStatus.SENT, direct.status)
        assertEquals(1f, direct.transferProgress)
        // An unfinished, lower report keeps the 0.5 already shown.
        assertEquals(0.5f, sent().withLocalMediaProgress(0.2f, finished = false).transferProgress)
        assertSame(direct, direct.withLocalMediaProgress(Float.NaN, finished = false))

        // A broadcast or incoming message shows its own transfer progress.
        val broadcast = sent(0L)
        assertEquals(0.5f, broadcast.visibleMediaProgress)
        assertTrue(broadcast.isMediaTransferPending())
        assertFalse(broadcast.copy(transferProgress = null).isMediaTransferPending())
    }
}

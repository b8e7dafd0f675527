/*
 * Stateless checks for media transfers: sizing a repair batch, spotting outgoing media frames for
 * cancelled transfers, and validating chunks, progress-report timing and receipts.
 */
package com.renvavan.localchat.bluetooth

object MediaTransferValidation {

    fun repairBatchLimit(usableFrameBytes: Int): Int =
        ((usableFrameBytes - 19) / 2).coerceIn(0, 120)

    fun isCancelledFrame(
        data: ByteArray,
        localId: Long,
        cancelledIds: Set<Int>
    ): Boolean = data.size >= 16 &&
        data[0] in listOf(OpCode.MEDIA_HEADER.value, OpCode.MEDIA_CHUNK.value) && ((data[1].toInt() and 0xFF) shl 8 or (data[2].toInt() and 0xFF)) in cancelledIds &&
        BTPacket.decode(data)?.let { it.senderId == localId && it.recipientId != 0L } == true

    fun validChunk(index: Int, total: Int, plain: ByteArray?): Boolean =
        index in 0 until total && plain?.isNotEmpty() == true

    fun shouldReport(
        received: Int,
        total: Int,
        now: Long,
        lastReport: Long
    ): Boolean = received == total || received == 1 ||
        now - lastReport >= 200L

    fun validReceipt(received: Int, total: Int, expectedTotal: Int): Boolean =
        total > 0 && total == expectedTotal && received in 0..total
}

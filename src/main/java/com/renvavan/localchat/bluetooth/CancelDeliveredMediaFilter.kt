/*
 * Predicate that is true only when a queued transfer's fileId and recipientId both match the given
 * pair.
 */
package com.renvavan.localchat.bluetooth

internal class CancelDeliveredMediaFilter(
    private val fileId: Int,
    private val recipientId: Long
) : (BLEManager.QueuedMediaTransfer) -> Boolean {
    override fun invoke(it: BLEManager.QueuedMediaTransfer): Boolean =
        it.fileId == fileId && it.recipientId == recipientId
}

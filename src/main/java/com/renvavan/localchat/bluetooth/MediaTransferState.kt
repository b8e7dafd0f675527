/*
 * Derives and updates media transfer state on ChatMessage. For an outgoing message with a
 * recipient, progress comes from the recipient's receipts until it is delivered or failed;
 * otherwise it comes from local transferProgress. Both update functions return copies, only raise
 * progress, and leave delivered messages unchanged.
 */
package com.renvavan.localchat.bluetooth

import kotlin.ranges.coerceIn

val ChatMessage.visibleMediaProgress: Float?
    get() = if (isFromMe && recipientId != 0L) {
        if (status != DeliveryStatus.DELIVERED && status != DeliveryStatus.FAILED) {
            recipientProgress?.coerceIn(0f, 1f)
        } else {
            null
        }
    } else {
        transferProgress
    }

fun ChatMessage.isMediaTransferPending(): Boolean = if (isFromMe && recipientId != 0L) {
    status != DeliveryStatus.DELIVERED && status != DeliveryStatus.FAILED
} else {
    (transferProgress ?: 1f) < 1f
}

fun ChatMessage.withMediaReceipt(progress: Float): ChatMessage {
    if (!progress.isFinite() || progress !in 0f..1f || status == DeliveryStatus.DELIVERED) return this
    // Late receipts never lower progress: a stored 0.6 and a receipt of 0.4 keep 0.6.
    val safeProgress = maxOf(recipientProgress ?: 0f, progress)
    return copy(
        status = if (safeProgress >= 1f) DeliveryStatus.DELIVERED else DeliveryStatus.SENT,
        transferProgress = if (safeProgress >= 1f) null else transferProgress,
        recipientProgress = safeProgress
    )
}

fun ChatMessage.withLocalMediaProgress(progress: Float, finished: Boolean): ChatMessage {
    if (status == DeliveryStatus.DELIVERED || !progress.isFinite()) return this
    val safeProgress = maxOf(transferProgress ?: 0f, progress.coerceIn(0f, 1f))
    return copy(
        status = if (finished) {
            // With no recipient (recipientId 0), local completion alone counts as delivered.
            if (recipientId == 0L) DeliveryStatus.DELIVERED else DeliveryStatus.SENT
        } else {
            status
        },
        transferProgress = safeProgress
    )
}

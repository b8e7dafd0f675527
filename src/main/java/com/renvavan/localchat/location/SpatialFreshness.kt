/*
 * Judges a receive timestamp fresh if it is at most 30 seconds old; zero or negative timestamps
 * never count.
 */
package com.renvavan.localchat.location

object SpatialFreshness {
    const val MAX_AGE_MS = 30_000L

    fun isRecent(
        receivedAtMs: Long,
        sampledNowMs: Long,
    ): Boolean {
        if (receivedAtMs <= 0L) return false
        return (sampledNowMs - receivedAtMs).coerceAtLeast(0L) <= MAX_AGE_MS
    }
}

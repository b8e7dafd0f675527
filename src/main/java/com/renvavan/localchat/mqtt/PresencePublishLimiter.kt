package com.renvavan.localchat.mqtt

/**
 * Limits presence publishes to one per sender every 2.5 s and forgets senders silent for over 60
 * s.
 */
class PresencePublishLimiter {
    private val lastSent = mutableMapOf<Long, Long>()

    @Synchronized
    fun allow(senderId: Long, now: Long): Boolean {
        lastSent.entries.removeAll { now - it.value > 60_000L }
        val previous = lastSent[senderId]
        if (previous != null && now - previous < 2_500L) return false
        lastSent[senderId] = now
        return true
    }
}

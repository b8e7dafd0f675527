/*
 * Decides peer presence: a peer that has not ended counts as online if heard directly within 4.5
 * seconds or seen remotely within 60 seconds.
 */
package com.renvavan.localchat.bluetooth

object PeerPresencePolicy {
    private const val RECEIVE_FRESHNESS_MILLIS = 4_500L
    private const val REMOTE_FRESHNESS_MILLIS = 60_000L

    /**
     * A null remoteSeen leaves only the direct window, so a lastSeen 5,000 ms old with no
     * remoteSeen gives false.
     */
    fun isOnline(
        now: Long,
        lastSeen: Long,
        remoteSeen: Long?,
        ended: Boolean,
    ): Boolean =
        !ended &&
            (
                now - lastSeen <= RECEIVE_FRESHNESS_MILLIS ||
                    remoteSeen?.let { now - it <= REMOTE_FRESHNESS_MILLIS } == true
            )
}

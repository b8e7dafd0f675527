/*
 * Pins the online windows: a local sighting counts for 4,500 ms and a remote one for 60,000 ms,
 * both inclusive, and ended overrides either.
 */
package com.renvavan.localchat.bluetooth

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PeerPresencePolicyTest {

    @Test
    fun freshLocalOrRemoteSightingKeepsAPeerOnlineUntilItEnds() {
        val now = 100_000L
        assertTrue(PeerPresencePolicy.isOnline(now, now - 4_500L, null, ended = false))
        assertFalse(PeerPresencePolicy.isOnline(now, now - 4_501L, null, ended = false))
        // A local time of 0 is long stale, so only the remote sighting keeps the peer online.
        assertTrue(PeerPresencePolicy.isOnline(now, 0L, now - 60_000L, ended = false))
        assertFalse(PeerPresencePolicy.isOnline(now, 0L, now - 60_001L, ended = false))
        assertFalse(PeerPresencePolicy.isOnline(now, now, now, ended = true))
    }
}

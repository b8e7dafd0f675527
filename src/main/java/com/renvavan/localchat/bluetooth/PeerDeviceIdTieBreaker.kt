/*
 * Comparator applying primary first; only when that returns 0 does it fall back to ascending
 * deviceId.
 */
package com.renvavan.localchat.bluetooth

class PeerDeviceIdTieBreaker(
    private val primary: Comparator<DiscoveredPeer>
) : Comparator<DiscoveredPeer> {
    override fun compare(a: DiscoveredPeer, b: DiscoveredPeer): Int {
        val result = primary.compare(a, b)
        return if (result != 0) result else compareValues(a.deviceId, b.deviceId)
    }
}

/*
 * Compares peers' names, trimmed of surrounding whitespace, with the supplied String comparator.
 */
package com.renvavan.localchat.bluetooth

class PeerNameComparator(
    private val comparator: Comparator<String>
) : Comparator<DiscoveredPeer> {
    override fun compare(a: DiscoveredPeer, b: DiscoveredPeer): Int =
        comparator.compare(a.name.trim(), b.name.trim())
}

/*
 * Maps a peer to its trimmed, lowercased name, so " Node" and "node" match.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

private object NearbyNameKey : (DiscoveredPeer) -> Comparable<*> {
    override fun invoke(peer: DiscoveredPeer): Comparable<*> = peer.name.trim().lowercase()
}

/*
 * Maps a peer to its deviceId, unchanged, as a comparable key.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

private object FriendsDeviceIdKey : (DiscoveredPeer) -> Comparable<*> {
    override fun invoke(peer: DiscoveredPeer): Comparable<*> = peer.deviceId
}

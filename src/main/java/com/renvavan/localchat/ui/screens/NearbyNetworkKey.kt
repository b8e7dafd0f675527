/*
 * Turns a peer into a key string: the nn: prefix, then id and deviceId.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal object NearbyNetworkKey : (DiscoveredPeer) -> String {
    override fun invoke(peer: DiscoveredPeer) = "nn:${peer.id}:${peer.deviceId}"
}

/*
 * Builds a list key from a peer's id and deviceId; for example, id a and deviceId b give "fn:a:b".
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal object FriendNetworkKey : (DiscoveredPeer) -> String {
    /**
     * The "fn:" prefix keeps these keys distinct from the "nn:" and "req:" keys in the same list.
     */
    override fun invoke(peer: DiscoveredPeer) = "fn:${peer.id}:${peer.deviceId}"
}

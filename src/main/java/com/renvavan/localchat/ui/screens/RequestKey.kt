/*
 * Turns a peer into a key made of req: and its deviceId only; id is ignored.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal object RequestKey : (DiscoveredPeer) -> String {
    override fun invoke(peer: DiscoveredPeer) = "req:${peer.deviceId}"
}

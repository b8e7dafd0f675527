/*
 * Maps every peer to null, whatever the peer holds.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

private object NullItemKey : (DiscoveredPeer) -> Any? {
    override fun invoke(peer: DiscoveredPeer): Any? = null
}

package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

private object SearchNameKey : (DiscoveredPeer) -> Comparable<*> {
    /**
     * Trimmed and lowercased, so " Eva" and "EVA" compare equal.
     */
    override fun invoke(it: DiscoveredPeer): Comparable<*> = it.name.trim().lowercase()
}

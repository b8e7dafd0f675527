package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

private object NearbyNameKey : (DiscoveredPeer) -> Comparable<*> {
    /**
     * Trimmed and lowercased, so "Bo " and "bo" compare equal.
     */
    override fun invoke(it: DiscoveredPeer): Comparable<*> = it.name.trim().lowercase()
}

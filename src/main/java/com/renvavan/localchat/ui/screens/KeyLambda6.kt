/*
 * Turns a per-peer key function into a per-index one by reading items[index]; out-of-range indices
 * throw.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class KeyLambda6(
    private val key: (DiscoveredPeer) -> Any,
    private val items: List<DiscoveredPeer>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

/*
 * Key selector returning a peer's name as is, without trimming.
 */
package com.renvavan.localchat.bluetooth

internal object PeerOrderKey : (DiscoveredPeer) -> CharSequence {
    override fun invoke(it: DiscoveredPeer): CharSequence = it.name
}

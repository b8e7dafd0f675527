/*
 * Turns a per-peer content-type function into a per-index one by reading items[index]; an index
 * outside the list throws.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class ContentTypeLambda7(
    private val contentType: (DiscoveredPeer) -> Any?,
    private val items: List<DiscoveredPeer>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

/*
 * Draws the nearby-people section header as a lazy-list item, with the size of nearbyInNetwork
 * shown in the label.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composable

import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.theme.SectionHeader

internal class NearbySectionHeader(
    private val nearbyInNetwork: List<DiscoveredPeer>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        SectionHeader("Personas cercanas (${nearbyInNetwork.size})")
    }
}

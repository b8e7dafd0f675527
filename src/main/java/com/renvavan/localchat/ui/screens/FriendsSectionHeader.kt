/*
 * Draws the friends section header as a lazy-list item, with the size of friendsInNetwork shown in
 * the label.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composable

import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.theme.SectionHeader

internal class FriendsSectionHeader(
    private val friendsInNetwork: List<DiscoveredPeer>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        SectionHeader("Amigos en la red (${friendsInNetwork.size})")
    }
}

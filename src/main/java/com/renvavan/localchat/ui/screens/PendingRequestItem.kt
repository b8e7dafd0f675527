/*
 * Draws one pending friend request as an outlined card inside a lazy list. The class is built once
 * with the whole list and the manager, and its invoke is then called per row with the list scope
 * and that row's index. The peer is looked up by index and handed, with the manager, to
 * NearbyScreenPeerContent, which fills the card.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.theme.IOSDesign

internal class PendingRequestItem(
    private val items: List<DiscoveredPeer>,
    private val bleManager: BLEManager
) {
    /**
     * The orange border at half alpha sets request cards apart from their plain surfaceVariant
     * fill.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, otherwise this lookup throws.
        val peer = items[index]
        // No separator here: 4.dp vertical padding on each card leaves 8.dp between neighbouring
        // cards.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = IOSDesign.screenPadding, vertical = 4.dp),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, Color(0xFFFF9500).copy(alpha = 0.5f))
        ) {
            // Only peer and manager are passed; no fixed-node flag or click callbacks reach this
            // content.
            NearbyScreenPeerContent(
                peer = peer,
                bleManager = bleManager
            )
        }
    }
}

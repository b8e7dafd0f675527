/*
 * Draws one lazy-list row from the peer at a given index. The BLE manager decides, using the
 * hayNodoFijo flag, whether that peer arrives through a fixed node. NearbyPeerRow receives that
 * answer along with the callbacks and time format.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.theme.RowSeparator
import java.text.SimpleDateFormat

private class NearbyPeerItem(
    val items: List<DiscoveredPeer>,
    val bleManager: BLEManager,
    val hayNodoFijo: Boolean,
    val onOpenChat: (DiscoveredPeer) -> Unit,
    val onOpenRadar: (DiscoveredPeer) -> Unit,
    val timeFormat: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if the index is outside items.
        val peer = items[index]
        NearbyPeerRow(
            peer = peer,
            bleManager = bleManager,
            isViaFixedNode = bleManager.llegaPorNodoFijo(peer, hayNodoFijo),
            onOpenChat = onOpenChat,
            onOpenRadar = onOpenRadar,
            timeFormat = timeFormat,
        )
        // Every row, including the last, gets a separator inset by 78 dp.
        RowSeparator(inset = 78.dp)
    }
}

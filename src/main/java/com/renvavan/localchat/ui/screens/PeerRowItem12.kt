/*
 * Draws one peer row of a lazy list for each index it is called with. The peer at that index goes
 * to NearbyPeerRow with the stored manager, callbacks and time format, followed by a RowSeparator.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.theme.RowSeparator

import java.text.SimpleDateFormat

internal class PeerRowItem12(
    private val items: List<DiscoveredPeer>,
    private val bleManager: BLEManager,
    private val hayNodoFijo: Boolean,
    private val onOpenChat: (DiscoveredPeer) -> Unit,
    private val onOpenRadar: (DiscoveredPeer) -> Unit,
    private val timeFormat: SimpleDateFormat
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws before anything is drawn.
        val peer = items[index]
        // isViaFixedNode is worked out for each peer by bleManager, using the same hayNodoFijo
        // flag for every row.
        NearbyPeerRow(
            peer = peer,
            bleManager = bleManager,
            isViaFixedNode = bleManager.llegaPorNodoFijo(peer, hayNodoFijo),
            onOpenChat = onOpenChat,
            onOpenRadar = onOpenRadar,
            timeFormat = timeFormat
        )
        RowSeparator(78.dp)
    }
}

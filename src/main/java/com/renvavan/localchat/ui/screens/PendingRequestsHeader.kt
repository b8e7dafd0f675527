/*
 * Draws the pending-requests header as a lazy-list item, with the size of pendingRequests in its
 * label, in bold 12sp text.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.theme.IOSDesign

internal class PendingRequestsHeader(
    private val pendingRequests: List<DiscoveredPeer>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // The padding is screenPadding alone with 6dp vertical, less inset than the empty-state
        // texts; the color is a fixed literal and not IOSDesign.secondaryLabel(dark), so it stays
        // the same in dark mode.
        Text(
            "SOLICITUDES PENDIENTES (${pendingRequests.size})",
            modifier = Modifier.padding(horizontal = IOSDesign.screenPadding, vertical = 6.dp),
            color = Color(0xFFFF9500),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

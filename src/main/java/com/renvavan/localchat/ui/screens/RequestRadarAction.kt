/*
 * Handles the radar menu item: it closes the menu, sends a radar access request for the whole peer
 * through the manager, then calls onOpenRadar.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class RequestRadarAction(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
    private val onOpenRadar: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
        bleManager.requestRadarAccess(peer)
        onOpenRadar()
    }
}

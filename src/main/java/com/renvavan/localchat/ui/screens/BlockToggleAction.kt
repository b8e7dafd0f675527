/*
 * Handles the block menu item: it closes the menu, then blocks or unblocks the peer by device id
 * through the manager.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class BlockToggleAction(
    private val isBlocked: Boolean,
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
    private val onBack: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
        if (isBlocked) {
            bleManager.unblockPeer(peer.deviceId)
        } else {
            bleManager.blockPeer(peer.deviceId)
            // Only blocking leaves the chat through onBack; unblocking keeps the user on this
            // screen.
            onBack()
        }
    }
}

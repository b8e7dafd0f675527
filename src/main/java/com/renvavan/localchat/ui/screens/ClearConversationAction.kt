/*
 * Handles the clear-conversation menu item by closing the menu and asking the manager to clear the
 * conversation for the peer's device id.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class ClearConversationAction(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
        bleManager.clearConversation(peer.deviceId)
    }
}

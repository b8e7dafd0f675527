/*
 * Handles the remove-friend menu item: it closes the menu, asks the manager to remove the peer by
 * device id, then leaves the chat through onBack.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class RemoveFriendAction(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
    private val onBack: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
        bleManager.removeFriend(peer.deviceId)
        onBack()
    }
}

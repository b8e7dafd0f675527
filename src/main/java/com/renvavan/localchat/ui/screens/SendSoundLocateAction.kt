/*
 * Handles the sound-locate menu item by closing the menu and passing the whole peer, not just its
 * id, to the manager's sendSoundLocate.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class SendSoundLocateAction(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
        bleManager.sendSoundLocate(peer)
    }
}

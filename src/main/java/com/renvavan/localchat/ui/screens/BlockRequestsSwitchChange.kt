/*
 * Toggle handler that writes the new flag into shared Compose state, then forwards the same value
 * to the BLE manager.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

import com.renvavan.localchat.bluetooth.BLEManager

class BlockRequestsSwitchChange(
    private val bleManager: BLEManager,
    private val blockRequests: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(enabled: Boolean) {
        // The switch reads this state, so it redraws with the new value.
        blockRequests.value = enabled
        bleManager.setBlockAllChatRequests(enabled)
    }
}

/*
 * Toggle handler that stores the new value in shared Compose state, so the switch redraws, then
 * passes it to the BLE contacts-only setting.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

import com.renvavan.localchat.bluetooth.BLEManager

class OnlyContactsSwitchChange(
    private val bleManager: BLEManager,
    private val onlyContacts: MutableState<Boolean>
) : ((Boolean) -> Unit) {
    override fun invoke(enabled: Boolean) {
        onlyContacts.value = enabled
        bleManager.setOnlyContactsMode(enabled)
    }
}

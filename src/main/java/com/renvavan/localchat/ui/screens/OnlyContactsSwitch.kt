/*
 * Renders a switch showing the shared onlyContacts state; each toggle goes through
 * OnlyContactsSwitchChange, which updates that state and BLEManager.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.theme.IOSSwitch

@Composable
internal fun OnlyContactsSwitch(onlyContacts: MutableState<Boolean>, bleManager: BLEManager) {
    IOSSwitch(onlyContacts.value, OnlyContactsSwitchChange(bleManager, onlyContacts))
}

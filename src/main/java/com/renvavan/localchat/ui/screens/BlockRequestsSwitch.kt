/*
 * Renders a switch that reads the shared blockRequests state; each toggle goes through
 * BlockRequestsSwitchChange, which updates that state and BLEManager.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.theme.IOSSwitch

@Composable
internal fun BlockRequestsSwitch(blockRequests: MutableState<Boolean>, bleManager: BLEManager) {
    IOSSwitch(blockRequests.value, BlockRequestsSwitchChange(bleManager, blockRequests))
}

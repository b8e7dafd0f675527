/*
 * Draws an IOSSwitch for infinite retry and routes each toggle through
 * InfiniteRetryChangeListener, which updates this state and forwards the value to the BLEManager.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.theme.IOSSwitch

internal class InfiniteRetrySwitchContent(
    private val infiniteRetryState: MutableState<Boolean>,
    private val bleManager: BLEManager,
) {

    @Composable
    operator fun invoke() {
        // The switch shows the state's current value and recomposes when the listener changes it.
        IOSSwitch(
            infiniteRetryState.value,
            InfiniteRetryChangeListener(bleManager, infiniteRetryState),
        )
    }
}

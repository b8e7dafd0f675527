/*
 * Handles toggles of the infinite-retry switch: records the value in Compose state, then passes it
 * to the BLEManager.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager

internal class InfiniteRetryChangeListener(
    private val bleManager: BLEManager,
    private val infiniteRetryState: MutableState<Boolean>,
) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        infiniteRetryState.value = enabled
        // Runs after the UI state is set, so the switch shows the new value immediately.
        bleManager.setInfiniteRetry(enabled)
    }
}

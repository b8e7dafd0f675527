/*
 * Draws an IOSSwitch for the read_aloud setting and sends each toggle to ReadAloudChangeListener,
 * which updates this state and the stored preference.
 */
package com.renvavan.localchat.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvavan.localchat.ui.theme.IOSSwitch

internal class ReadAloudSwitchContent(
    private val readAloudState: MutableState<Boolean>,
    private val prefs: SharedPreferences,
) {

    @Composable
    operator fun invoke() {
        // Reading the value here keeps the switch in step with the state.
        IOSSwitch(
            readAloudState.value,
            ReadAloudChangeListener(prefs, readAloudState),
        )
    }
}

/*
 * Handles toggles of the read_aloud setting: updates the shared Compose state first, then saves
 * the value to preferences.
 */
package com.renvavan.localchat.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ReadAloudChangeListener(
    private val prefs: SharedPreferences,
    private val readAloudState: MutableState<Boolean>,
) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        readAloudState.value = enabled
        // apply() saves in the background, not blocking the UI thread.
        prefs.edit().putBoolean("read_aloud", enabled).apply()
    }
}

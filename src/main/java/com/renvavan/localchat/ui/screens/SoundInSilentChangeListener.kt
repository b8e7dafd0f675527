/*
 * Handles toggles of the sound_in_silent setting: updates the shared Compose state first, then
 * saves the value to preferences.
 */
package com.renvavan.localchat.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class SoundInSilentChangeListener(
    private val prefs: SharedPreferences,
    private val soundInSilentState: MutableState<Boolean>,
) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        soundInSilentState.value = enabled
        // apply() saves in the background, not blocking the UI thread.
        prefs.edit().putBoolean("sound_in_silent", enabled).apply()
    }
}

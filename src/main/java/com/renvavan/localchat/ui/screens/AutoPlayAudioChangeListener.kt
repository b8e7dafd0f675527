/*
 * Handles toggles of the autoplay_audio setting: updates the shared Compose state first, then
 * saves the value to preferences.
 */
package com.renvavan.localchat.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class AutoPlayAudioChangeListener(
    private val prefs: SharedPreferences,
    private val autoPlayAudioState: MutableState<Boolean>,
) :
    Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        autoPlayAudioState.value = enabled
        // apply() writes in the background without blocking the UI thread.
        prefs.edit().putBoolean("autoplay_audio", enabled).apply()
    }
}

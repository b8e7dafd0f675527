/*
 * Click action that sets the sound picker's visibility state to true; nothing here resets it.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowSoundPickerAction(private val showSoundPickerState: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showSoundPickerState.value = true
    }
}

/*
 * Click action that sets the quality picker's visibility state to true; nothing here resets it.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowQualityPickerAction(private val showQualityPickerState: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showQualityPickerState.value = true
    }
}

/*
 * Click action that sets the theme picker's visibility state to true; nothing here resets it.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowThemePickerAction(private val showThemePickerState: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showThemePickerState.value = true
    }
}

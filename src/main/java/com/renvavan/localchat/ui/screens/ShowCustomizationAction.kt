/*
 * Closes the menu and raises the customization flag, clearing showMenu before setting
 * showCustomization to true.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowCustomizationAction(
    private val showMenu: MutableState<Boolean>,
    private val showCustomization: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
        showCustomization.value = true
    }
}

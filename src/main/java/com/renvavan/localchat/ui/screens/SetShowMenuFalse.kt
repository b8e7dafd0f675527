/*
 * Reusable no-argument callback that closes the menu by setting showMenu to false.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class SetShowMenuFalse(
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = false
    }
}

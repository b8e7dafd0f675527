/*
 * Reusable no-argument callback that opens the menu by setting showMenu to true.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class SetShowMenuTrue(
    private val showMenu: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        showMenu.value = true
    }
}

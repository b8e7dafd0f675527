/*
 * Tap handler that clears input focus and hides the software keyboard, skipping the hide when no
 * keyboard controller was given.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class ClearFocusAction(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?
) : Function1<Offset, Unit> {
    /**
     * The offset goes unused, so a tap at any position has the same effect.
     */
    override fun invoke(offset: Offset) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}

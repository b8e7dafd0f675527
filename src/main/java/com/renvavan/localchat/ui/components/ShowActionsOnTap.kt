/*
 * Pointer callback that sets the shared actions flag to true, ignoring the tap offset it receives.
 */
package com.renvavan.localchat.ui.components

internal class ShowActionsOnTap(
    private val showActions: androidx.compose.runtime.MutableState<Boolean>,
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(it: androidx.compose.ui.geometry.Offset) {
        showActions.value = true
    }
}

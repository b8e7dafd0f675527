/*
 * Shows the block menu label in red, switching to the unblock wording once the peer is blocked.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun BlockLabel(isBlocked: Boolean) {
    Text(
        text = if (isBlocked) "Desbloquear usuario" else "Bloquear usuario",
        color = Color(0xFFFF3B30)
    )
}

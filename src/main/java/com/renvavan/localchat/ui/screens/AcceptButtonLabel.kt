/*
 * Holds a bold 12 sp "Aceptar" text as a single object property, so every caller shares the same
 * content lambda.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object AcceptButtonLabel {

    /**
     * This needs a RowScope receiver, so it can only be passed to a Row-scoped content slot.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text("Aceptar", fontSize = 12.sp, fontWeight = FontWeight.Companion.Bold)
    }
}

/*
 * Supplies a bold text label as reusable row-scoped button content.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Bold weight sets it apart from the plain map button labels.
 */
internal val CancelTextContent: @Composable RowScope.() -> Unit = {
    Text("Cancelar", fontWeight = FontWeight.Bold)
}

package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Typed as RowScope content so each label fits a Material3 Button content slot.
 */
internal val ActionTextContent: @Composable RowScope.() -> Unit = {
    Text("Centrar")
}

internal val SettingsTextContent: @Composable RowScope.() -> Unit = {
    Text("Ajustes de red")
}

internal val NorthTextContent: @Composable RowScope.() -> Unit = {
    Text("Norte")
}

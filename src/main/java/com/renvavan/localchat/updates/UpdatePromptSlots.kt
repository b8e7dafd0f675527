package com.renvavan.localchat.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each composable lambda is built once when this object loads and shared by every use instead of
 * being recreated per call.
 */
object UpdatePromptSlots {
    // Label of the download button.
    internal val downloadApkLabel: @Composable RowScope.() -> Unit = { Text("Descargar APK") }

    // Label of the postpone button.
    internal val laterLabel: @Composable RowScope.() -> Unit = { Text("Más tarde") }

    // Icon shown with the update prompt.
    internal val updateIcon: @Composable () -> Unit = { Icon(Icons.Default.SystemUpdate, contentDescription = null) }
}

/*
 * Holds the label, icon and badge count for one tab.
 */
package com.renvavan.localchat.ui.theme

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The badge count defaults to zero when not given.
 */
data class GlassTabItem(
    val label: String,
    val icon: ImageVector,
    val badge: Int = 0
)

/*
 * Supplies the 18dp navigation-arrow icon that friend cards use as content for their radar button.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Held in an object val so all friend cards share one lambda. The tint is fixed and overrides the
 * inherited content colour.
 */
object FriendRadarIcon {

    /**
     * Same 18dp size as the chat icon so the two match. Accessibility services announce this icon
     * as "Radar".
     */
    val content: @Composable () -> Unit = {
        Icon(
            modifier = Modifier.Companion.size(18.dp),
            imageVector = Icons.Default.Navigation,
            contentDescription = "Radar",
            tint = Color(4281648985L)
        )
    }
}

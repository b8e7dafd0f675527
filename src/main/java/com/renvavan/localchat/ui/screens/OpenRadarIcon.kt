/*
 * Draws the my-location icon for the "Abrir radar" action with a fixed packed tint, the same value
 * FriendChatIcon uses.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal object OpenRadarIcon {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // Skipping leaves the icon from the previous composition in place. Icon and tint are
        // constants, so the result looks the same as a redraw.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The tint shares its ARGB value with the "Abrir radar" label, so icon and text match.
            // A null content description marks it decorative.
            androidx.compose.material3
                .Icon(
                    Icons.Default.MyLocation,
                    null,
                    tint = Color(4278221567L)
                )
        }
    }
}

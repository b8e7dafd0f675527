/*
 * Draws the palette icon for the per-chat theme and sound option, decorative and always light
 * grey.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal object CustomizationIcon {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // && checks the flags before it asks composer.skipping. When both hold, the earlier icon
        // stays in place.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The fixed light grey tint ignores the theme, so the palette icon looks the same in
            // every scheme. A null description keeps it decorative.
            androidx.compose.material3
                .Icon(
                    Icons.Default.Palette,
                    null,
                    tint = Color.LightGray
                )
        }
    }
}

/*
 * Renders the vibration icon for the sound-locate action as a composable object whose invoke takes
 * the composer and changed mask directly, skipping its body when nothing changed.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer

internal object SoundLocateIcon {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // Any other mask, or a composer that is not skipping, redraws the icon with the current
        // theme colour.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The theme's primary colour tints this icon, unlike the fixed-colour icons beside it,
            // so it follows scheme changes. A null description keeps it decorative.
            androidx.compose.material3
                .Icon(
                    Icons.Default.Vibration,
                    null,
                    tint = MaterialTheme.colorScheme.primary
                )
        }
    }
}

/*
 * Draws the vertical-dots MoreVert icon as an object called with a Composer and change flags.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer

internal object OptionsMenuIcon {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // On a skip the previous icon stays. Otherwise the icon is emitted with the onSurface
        // value read at that moment.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The tint follows the theme's onSurface colour, so the options icon changes with the
            // scheme. Screen readers announce "Opciones".
            androidx.compose.material3
                .Icon(
                    Icons.Default.MoreVert,
                    "Opciones",
                    tint = MaterialTheme.colorScheme.onSurface
                )
        }
    }
}

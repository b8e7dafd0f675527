/*
 * Draws the auto-mirrored back arrow, announced as "Atrás", as an object called with a Composer
 * and change flags.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer

internal object BackArrowIcon {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // Skips drawing again only when the masked change flags equal 2 and the composer allows
        // skipping. Otherwise the back icon is emitted.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // onSurface is read on each composition, so an enclosing MaterialTheme override
            // recolours the arrow. The auto-mirrored vector flips in right-to-left layouts.
            androidx.compose.material3
                .Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    "Atrás",
                    tint = MaterialTheme.colorScheme.onSurface
                )
        }
    }
}

/*
 * Draws the location pin icon with the default tint, so it takes the inherited content colour.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.runtime.Composer

internal object LocationIcon {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // This check alone decides between skipping and drawing; the object has no other state.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // A null description leaves the location icon decorative for accessibility.
            androidx.compose.material3
                .Icon(Icons.Default.LocationOn, null)
        }
    }
}

/*
 * Renders the per-chat theme and sound label, "Tema y sonido de este chat", in the theme's
 * onSurface colour.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer

internal object CustomizationLabel {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // On a skip, skipToGroupEnd leaves the label from the last composition in place.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The colour is read from MaterialTheme during composition, so this label matches
            // whichever theme encloses it.
            androidx.compose.material3
                .Text("Tema y sonido de este chat", color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/*
 * Renders the "Vaciar conversación" label in the theme's onSurface colour, using the same skip
 * check as the icon objects.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composer

internal object ClearConversationLabel {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // skipToGroupEnd keeps the text already composed instead of emitting it again.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The onSurface colour comes from MaterialTheme on each composition, so the label
            // tracks the active colour scheme.
            androidx.compose.material3
                .Text("Vaciar conversación", color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

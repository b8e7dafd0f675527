/*
 * Draws the "Eliminar de amigos" label in a fixed colour; its invoke takes the composer and
 * changed mask directly and re-emits the Text only when needed.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal object RemoveFriendLabel {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // When the changed mask reports nothing new and the composer allows skipping, the whole
        // group is skipped.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // This is a fixed ARGB colour, not taken from the theme, so the label keeps it in
            // every scheme.
            Text("Eliminar de amigos", color = Color(4294939904L))
        }
    }
}

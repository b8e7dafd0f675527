/*
 * Shows the "Hacer sonar su móvil" label in a fixed colour, using the same skip check on the
 * changed mask as the other screen objects.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal object SoundLocateLabel {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The Long passed to Color is a packed ARGB value, fixed whatever the active theme.
            androidx.compose.material3.Text("Hacer sonar su móvil", color = Color(4281648985L))
        }
    }
}

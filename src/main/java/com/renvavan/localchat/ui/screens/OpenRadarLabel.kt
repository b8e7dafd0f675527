/*
 * Renders the "Abrir radar" text in a fixed packed colour rather than a themed one.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal object OpenRadarLabel {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // Text and colour are constants, so a skipped pass shows exactly what a redraw would.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Same packed colour as the icon in OpenRadarIcon. Change both together to keep them
            // matching.
            androidx.compose.material3.Text("Abrir radar", color = Color(4278221567L))
        }
    }
}

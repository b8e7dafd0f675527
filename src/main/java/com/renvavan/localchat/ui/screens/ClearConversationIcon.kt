/*
 * Draws the sweep-delete icon for the clear-conversation option in fixed light grey, with no
 * accessibility description.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.Color

internal object ClearConversationIcon {
    @androidx.compose.runtime.Composable
    operator fun invoke(composer: Composer, changed: Int) {
        // When the flags match and the composer can skip, skipToGroupEnd reuses the previous
        // output. Otherwise the icon is emitted again.
        if ((changed and 11) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // Light grey is hard-coded rather than themed, matching the palette icon. A null
            // description means screen readers skip it.
            androidx.compose.material3
                .Icon(
                    Icons.Default.DeleteSweep,
                    null,
                    tint = Color.LightGray
                )
        }
    }
}

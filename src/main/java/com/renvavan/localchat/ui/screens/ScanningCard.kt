/*
 * Supplies a lazy-list item lambda that wraps the scanning message in a full-width, rounded
 * Surface with a fixed fill, so a list can place the card directly as an item.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The lambda is a val built once with the object and reused by every list item that shows it.
 */
object ScanningCard {

    /**
     * Card for the scanning message, built like NoFriendsYetCard with full width, 12dp corners and
     * the same fill, but wrapping ScanningMessage. Keep the two consistent when restyling.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.Companion.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(4280032286L),
            content = ScanningMessage.content
        )
    }
}

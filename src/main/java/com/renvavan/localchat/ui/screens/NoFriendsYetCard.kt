/*
 * Wraps the empty-friends message in a full-width rounded card, typed as lazy-list item content.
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
 * Kept in an object val, so every use shares one lambda instance. The fill value is fixed rather
 * than themed and adds no padding of its own.
 */
object NoFriendsYetCard {

    /**
     * Full-width card with 12dp corners wrapping NoFriendsYetMessage. It uses the same fill as
     * ScanningCard, so change both together to keep the cards matching.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.Companion.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color(4280032286L),
            content = NoFriendsYetMessage.content
        )
    }
}

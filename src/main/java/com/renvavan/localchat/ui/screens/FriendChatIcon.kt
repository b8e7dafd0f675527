/*
 * Supplies the 18dp chat icon used as IconButton content, with its own fixed tint and a spoken
 * description.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The lambda lives in an object val, so every caller shares one instance. Its tint uses the same
 * packed value as OpenRadarIcon.
 */
object FriendChatIcon {

    /**
     * Chat icon. Unlike the add icon it has a description, so screen readers announce it. The tint
     * overrides the inherited content color.
     */
    val content: @Composable () -> Unit = {
        Icon(
            modifier = Modifier.Companion.size(18.dp),
            imageVector = Icons.AutoMirrored.Filled.Chat,
            contentDescription = "Chat",
            tint = Color(4278221567L)
        )
    }
}

/*
 * Supplies the pending friend requests header as a single lazy-list item lambda, held once in an
 * object and passed as item content.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holding the lambda in an object gives every list that adds this header the same instance,
 * instead of a new one per composition.
 */
object PendingFriendRequestsTitle {

    /**
     * Section header item for a lazy list. It has start, top and bottom padding but no end inset.
     * The Color argument is a packed ARGB Long, so alpha is part of the literal.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            modifier = Modifier.Companion.padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
            text = "SOLICITUDES DE AMISTAD PENDIENTES",
            color = Color(4294939904L),
            fontSize = 12.sp,
            fontWeight = FontWeight.Companion.Bold
        )
    }
}

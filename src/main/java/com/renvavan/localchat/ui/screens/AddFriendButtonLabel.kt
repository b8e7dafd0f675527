/*
 * Provides button content as a RowScope lambda: a 13 dp person-add icon, a 4 dp gap and a bold 12
 * sp "Añadir" label, laid out left to right by the enclosing Row.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The lambda is held once in an object and shared by all callers. Like AcceptButtonLabel, its
 * RowScope receiver means it only fits Row-scoped slots.
 */
object AddFriendButtonLabel {

    /**
     * Row content for an add action. The icon has a null description, so accessibility services
     * announce only the "Añadir" label. The 4dp spacer separates the icon from the label.
     */
    val content: @Composable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.Companion.size(13.dp),
            imageVector = Icons.Default.PersonAdd,
            contentDescription = null
        )
        Spacer(Modifier.Companion.width(4.dp))
        Text("Añadir", fontSize = 12.sp, fontWeight = FontWeight.Companion.Bold)
    }
}

/*
 * Draws the header of a location entry inside an existing Row: a small white navigation icon, a
 * fixed gap, then the bold title.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LocationTitleRow(private val locationTitle: String) {
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            Icons.Default.Navigation,
            null,
            Modifier.size(13.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            locationTitle,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

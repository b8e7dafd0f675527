/*
 * Renders the small bold label on a location card. It shows the formatted distance when one is
 * known and a fixed prompt otherwise, coloured by whether the target is aligned.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.bluetooth.BLEManager

private class LocationDistanceLabel(
    private val distanceMeters: Float?,
    private val bleManager: BLEManager?,
    private val isAligned: Boolean,
) {
    @Composable
    operator fun invoke() {
        // With a distance but no BLEManager, orEmpty yields an empty label rather than the prompt.
        val text =
            if (distanceMeters != null) bleManager?.formattedDistance(distanceMeters).orEmpty()
            else "Toca para abrir radar"
        Text(
            text = text,
            color = if (isAligned) Color(0xFF34C759) else Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
        )
    }
}

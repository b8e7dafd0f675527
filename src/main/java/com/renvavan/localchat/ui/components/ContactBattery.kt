/*
 * Draws a contact's battery level as a tinted icon plus a percentage label, or nothing when the
 * level is outside 0..100. One color from the theme tints both icon and text, and the row is
 * exposed to accessibility as a single spoken description.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.BatteryStd
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Indicador de batería del contacto. Solo se pinta si el nivel es conocido
 * (>= 0 y < 101); fuera de ese rango no se muestra nada.
 */
@Composable
fun ContactBattery(level: Int, charging: Boolean) {
    // Negative or above-100 values mean the level is unknown, so nothing is emitted; 0 and 100 are
    // still drawn.
    if (level < 0 || level >= 101) return
    // Batería baja sin cargar: color de error.
    val color = if (level <= 20 && !charging) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        modifier = Modifier.clearAndSetSemantics {
            // This replaces the children's semantics, so screen readers hear only this sentence,
            // e.g. level 15 while charging reads "Batería del contacto: 15 por ciento, cargando".
            contentDescription = "Batería del contacto: " + level + " por ciento" + (if (charging) ", cargando" else "")
        },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = when {
                // Charging is checked before level, so 10% while charging shows the charging icon
                // in the normal color, not the alert icon.
                charging -> Icons.Default.BatteryChargingFull
                level <= 20 -> Icons.Default.BatteryAlert
                // Levels 21..89 get the standard icon and 90..100 the full one.
                level < 90 -> Icons.Default.BatteryStd
                else -> Icons.Default.BatteryFull
            },
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = color
        )
        Text(
            text = "$level%",
            color = color,
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}

/*
 * Keeps the radar screen's icon slots as composable lambda values in one object, ready to pass
 * wherever a slot parameter expects content. The back, help and settings icons read the theme's
 * onSurface color at composition time, so they follow the active color scheme; only the battery
 * icon keeps the default tint.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.BatteryFull
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Holds the radar screen's icon slots as stateless lambdas in an object, so each is created once
 * and shared by every caller.
 */
object PeerRadarIcons {
    /**
     * The Spanish content description is what accessibility services read aloud; this slot takes
     * no receiver, unlike the help and settings slots.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Atrás",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    /**
     * Null content description marks the battery icon as decorative, so accessibility services
     * skip it.
     */
    internal val batteryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.BatteryFull,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver lets these lambdas fill row-scoped slots such as an action area.
     */
    internal val helpIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Help,
            contentDescription = "Ayuda",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }

    internal val locationSettingsIcon: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = "Ajustes",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

/*
 * Asks the BLE manager to re-request the missing chunks of one media packet and turns each
 * possible outcome into a short Spanish message for the user. A pill-shaped notice with a refresh
 * icon can then show such text, taking its colours from the theme composition locals. Nothing here
 * links the two, so the caller passes the returned string into the composable's text.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme

/**
 * Pide a mano los trozos que le falten a un paquete multimedia.
 *
 * Devuelve el mensaje que se le enseña al usuario según el resultado de la petición.
 */
fun pedirLoQueFalta(
    bleManager: BLEManager,
    packetId: Int,
    fromSenderId: Long,
    nombreEmisor: String? = null
): String {
    // The when has no else branch, so adding a new outcome type to MediaRepairOutcome stops this
    // compiling until it gets its own message.
    return when (val outcome = bleManager.requestMissingChunksManually(packetId, fromSenderId)) {
        is BLEManager.MediaRepairOutcome.Requested -> "Pedidos ${outcome.chunks} de ${outcome.total} trozos que faltaban"
        BLEManager.MediaRepairOutcome.AskedForHeader -> {
            // With no sender name this gives "Pedido de nuevo"; with one it appends "a" and the
            // name.
            nombreEmisor?.let { "Pedido de nuevo a $it" } ?: "Pedido de nuevo"
        }
        BLEManager.MediaRepairOutcome.AlreadyComplete -> "Ya está completo"
        is BLEManager.MediaRepairOutcome.TooSoon -> "Ya se ha pedido, espera ${outcome.seconds} s"
    }
}

/**
 * Aviso breve con un icono de refresco y un texto, para cuando se lanza el reintento manual.
 */
@Composable
fun RepairToast(
    texto: String,
    modifier: Modifier = Modifier
) {
    // Both locals are read during composition, so a theme or dark-mode change recomposes the
    // notice.
    val isDark = LocalIsDarkTheme.current
    val theme = LocalMilitaryTheme.current

    // RoundedCornerShape(50) means 50 percent of the size, so both ends are fully round.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = theme.cardBackgroundColor(isDark),
        shadowElevation = 8.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The null content description leaves screen readers to announce only the text.
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = theme.accentColor
            )
            Text(
                text = texto,
                color = if (isDark) Color.White else Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

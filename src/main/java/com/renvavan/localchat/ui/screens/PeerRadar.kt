/*
 * Shows a full-screen radar that guides the user toward another peer. It uses that peer's shared
 * live position when it is recent and falls back to a Bluetooth distance estimate otherwise. The
 * peer passed in only seeds the screen: every recomposition looks it up again by deviceId in
 * BLEManager's discovered list to get the latest position, battery and signal data. A one-second
 * ticker drives the freshness check, and the own location and heading feed the same
 * relativeAngleTo and isFacing helpers as the location radar. The header also opens the system
 * location settings and a help dialog, and the bottom button asks BLEManager to make the peer's
 * phone sound.
 */
package com.renvavan.localchat.ui.screens

import android.content.Intent
import android.location.Location
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.location.SpatialFreshness
import com.renvavan.localchat.ui.components.ContactBattery
import com.renvavan.localchat.ui.components.TacticalRadarDial
import kotlinx.coroutines.delay
import java.util.Locale

// ==================== PEER RADAR (pantalla completa) ====================
@Composable
fun PeerRadarScreen(peer: DiscoveredPeer, bleManager: BLEManager, onClose: () -> Unit) {
    val context = LocalContext.current
    val peers by bleManager.discoveredPeers.collectAsState()
    // The live copy carries the latest position, battery and RSSI; the passed peer is the fallback.
    val live = peers.firstOrNull { it.deviceId == peer.deviceId } ?: peer
    val heading by bleManager.userHeadingFlow.collectAsState()
    val myLocation by bleManager.lastKnownLocationFlow.collectAsState()
    val hasCompass by bleManager.compassManager.hasHardwareCompassFlow.collectAsState()
    var showHelp by remember { mutableStateOf(false) }

    // Ticks once a second so a position that stops arriving turns stale on screen.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // LaunchedEffect(Unit) starts once each time the screen enters composition. The loop stops
    // when the screen leaves, because delay is cancelled along with it.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }

    // Copying into local vals lets the null checks below narrow these values, which checks on the
    // peer's properties might not do.
    val lat = live.liveLatitude; val lon = live.liveLongitude; val me = myLocation
    // fresh implies that lat and lon are non-null, so the lines below can use them directly. A
    // position turns stale once isRecent fails against the ticking now, even if nothing else
    // changes.
    val fresh = lat != null && lon != null && SpatialFreshness.isRecent(live.liveLocationReceivedAt, now)
    // Distance and bearing need both positions; otherwise the Bluetooth estimate is shown.
    val distance = if (fresh && me != null) FloatArray(1).also { Location.distanceBetween(me.latitude, me.longitude, lat, lon, it) }[0] else null
    // Unlike in the location radar, these are not remembered; they are recomputed on every
    // recomposition, including each one-second tick.
    val bearing = if (fresh && me != null) bleManager.calculateBearing(me.latitude, me.longitude, lat, lon) else null
    // With no bearing the angle is 0. aligned and showNeedle both check bearing, so that 0 is
    // never taken as facing the target.
    val relativeAngle = bearing?.let { relativeAngleTo(it, heading) } ?: 0f
    val aligned = bearing != null && isFacing(relativeAngle)
    val green = Color(0xFF34C759)

    // The singleton icons tint with onSurface, so the dark screen provides a light one.
    MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(onSurface = Color.White)) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0B0F12)).statusBarsPadding().navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = PeerRadarIcons.backIcon)
            Column(Modifier.weight(1f)) {
                Text(live.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // When fresh, the accuracy is appended if known, so 12.7 gives "Posición en vivo ·
                // ±12 m". Otherwise isLiveRadarActive separates waiting for a first position from
                // the inactive case.
                Text(
                    if (fresh) "Posición en vivo" + (live.liveAccuracy?.let { " · ±${it.toInt()} m" } ?: "")
                    else if (live.isLiveRadarActive) "Esperando su posición…" else "Sin posición en vivo",
                    color = if (fresh) green else Color.White.copy(alpha = 0.6f), fontSize = 13.sp
                )
            }
            // The help button only sets showHelp. The dialog is drawn after the themed Column,
            // outside the white onSurface override.
            TextButton(onClick = { showHelp = true }, content = PeerRadarIcons.helpIcon)
            // Location is off or denied more often than not when no own position arrives.
            TextButton(
                onClick = { context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) },
                content = PeerRadarIcons.locationSettingsIcon
            )
        }
        Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // The dial receives finger-rotation deltas only when there is no hardware compass.
            // Passing null turns manual rotation off.
            TacticalRadarDial(
                modifier = Modifier.size(300.dp),
                relativeAngle = relativeAngle,
                isAligned = aligned,
                showNeedle = bearing != null,
                onManualRotationDelta = if (!hasCompass) bleManager.compassManager::adjustManualHeadingDelta else null
            )
            Spacer(Modifier.height(28.dp))
            // estimatedDistance is -1 when there is no RSSI reading.
            val estimate = live.estimatedDistance
            // The fallback order is GPS distance first, then the Bluetooth estimate prefixed with
            // ≈, then "--". The estimate uses the device locale, so 3.26 shows as "≈ 3,3 m" where
            // a decimal comma is used.
            Text(
                distance?.let { bleManager.formattedDistance(it) }
                    ?: if (estimate >= 0) "≈ " + "%.1f m".format(Locale.getDefault(), estimate) else "--",
                color = if (aligned) green else Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold
            )
            Text(
                when {
                    // This branch comes first, so whenever a Bluetooth estimate stands in for the
                    // distance the caption names it, even when the peer's position is fresh but
                    // the own fix is missing.
                    distance == null && estimate >= 0 -> "Estimación por Bluetooth"
                    // This is reached only when there is no estimate or when a GPS distance
                    // exists. Without a bearing here, fresh means the own fix is what is missing.
                    bearing == null -> if (fresh) "Esperando tu ubicación GPS…" else "Sin datos de distancia"
                    aligned -> "¡Enfrente!"
                    // Same left/right wording as the location radar. toInt drops the fraction, so
                    // 7.9 reads as 7°.
                    relativeAngle < 0 -> "Gira ${Math.abs(relativeAngle).toInt()}° a la izquierda"
                    else -> "Gira ${relativeAngle.toInt()}° a la derecha"
                },
                color = if (aligned) green else Color.White.copy(alpha = 0.72f), fontSize = 16.sp
            )
            Spacer(Modifier.height(12.dp))
            // The label and the battery indicator share one centred row. isCharging is used only
            // when a level exists.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Batería", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
                Spacer(Modifier.width(6.dp))
                // Unknown level: the plain icon and a dash stand in for ContactBattery.
                live.batteryLevel?.let { ContactBattery(it, live.isCharging) }
                    ?: Row(verticalAlignment = Alignment.CenterVertically) { PeerRadarIcons.batteryIcon(); Text(" --", color = Color.White.copy(alpha = 0.6f)) }
            }
            // Same hint as the location radar, tied to the same hasCompass flag as the dial's
            // rotation callback.
            if (!hasCompass) {
                Spacer(Modifier.height(12.dp))
                Text("Sin brújula: gira el dial con el dedo hasta que la N apunte al norte.", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
        // The button sits outside the weighted column, so it stays pinned at the bottom. Each tap
        // calls sendSoundLocate with the peer passed to the screen.
        Button(
            onClick = { bleManager.sendSoundLocate(peer) },
            modifier = Modifier.fillMaxWidth().padding(16.dp).height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = green)
        ) {
            Icon(Icons.Default.Vibration, null, tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text("Hacer sonar su móvil", color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }
    }

    // The dialog is composed outside the MaterialTheme override, so it uses the surrounding theme.
    // Both dismissing and confirming clear showHelp.
    if (showHelp) {
        AlertDialog(
            onDismissRequest = { showHelp = false },
            confirmButton = { TextButton(onClick = { showHelp = false }) { Text("Entendido") } },
            title = { Text("Radar de proximidad") },
            text = {
                Text(
                    "La aguja apunta hacia la posición en vivo de ${live.name} cuando comparte su ubicación. " +
                        "Si no hay posición reciente, la distancia es una estimación por la señal Bluetooth. " +
                        "\"Hacer sonar su móvil\" emite un sonido en su teléfono para encontrarlo."
                )
            }
        )
    }
}

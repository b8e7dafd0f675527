/*
 * Turns the own GPS fix, the compass heading and a fixed target coordinate into a full-screen dial
 * that points at the target. Three BLEManager flows feed it: the heading, the last known location
 * and whether a hardware compass exists, and each new value recomposes the screen. Distance and
 * bearing are recomputed only when the location or the target changes, while the relative angle
 * follows every heading change. relativeAngleTo and isFacing are shared with the peer radar, so
 * both screens fold angles and judge alignment the same way.
 */
package com.renvavan.localchat.ui.screens

import android.location.Location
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.components.TacticalRadarDial
import java.util.Locale

/**
 * Angle from the current heading to a bearing, folded into [-180, 180]: negative is to the left.
 * Same folding as the location bubble.
 */
internal fun relativeAngleTo(bearing: Double, heading: Float): Float {
    // The subtraction runs in Double, because the Float heading is widened, and the result is
    // narrowed only afterwards.
    var angle = (bearing - heading).toFloat()
    // Bearing 10 with heading 350 gives -340, and adding 360 gives 20, so the user turns 20
    // degrees right.
    while (angle < -180f) angle += 360f
    // Bearing 350 with heading 10 gives 340, and subtracting 360 gives -20, a left turn. Exactly
    // 180 or -180 is left as it is.
    while (angle > 180f) angle -= 360f
    return angle
}

/** Within 15 degrees either side counts as facing the target. */
internal fun isFacing(relativeAngle: Float): Boolean = Math.abs(relativeAngle) <= 15f

// ==================== LOCATION RADAR (pantalla completa) ====================
@Composable
fun LocationRadarScreen(targetLat: Double, targetLon: Double, targetName: String, bleManager: BLEManager, onClose: () -> Unit) {
    // collectAsState subscribes while the screen is composed, so each heading update recomposes
    // and recomputes relativeAngle.
    val heading by bleManager.userHeadingFlow.collectAsState()
    val myLocation by bleManager.lastKnownLocationFlow.collectAsState()
    // hasCompass decides both whether the dial accepts finger rotation and whether the hint text
    // at the bottom appears.
    val hasCompass by bleManager.compassManager.hasHardwareCompassFlow.collectAsState()

    // Distance in metres and bearing from the own position; both stay null until a GPS fix exists.
    val distance = remember(myLocation, targetLat, targetLon) {
        // distanceBetween writes the result into slot 0 of the one-element array, which is then
        // read back.
        myLocation?.let { me -> FloatArray(1).also { Location.distanceBetween(me.latitude, me.longitude, targetLat, targetLon, it) }[0] }
    }
    val bearing = remember(myLocation, targetLat, targetLon) {
        // relativeAngleTo folds by 360, so calculateBearing and the heading must both be in
        // degrees.
        myLocation?.let { bleManager.calculateBearing(it.latitude, it.longitude, targetLat, targetLon) }
    }
    // Without a bearing the angle falls back to 0, which would otherwise read as facing the
    // target. That is why aligned and showNeedle also check bearing.
    val relativeAngle = bearing?.let { relativeAngleTo(it, heading) } ?: 0f
    val aligned = bearing != null && isFacing(relativeAngle)
    // Same value as OnlineGreen. It colours the distance and caption once the user is aligned.
    val green = Color(0xFF34C759)

    // The status and navigation bar paddings keep the header and the bottom hint clear of the
    // system bars on the dark background.
    Column(
        Modifier.fillMaxSize().background(Color(0xFF0B0F12)).statusBarsPadding().navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Cerrar", tint = Color.White) }
            Text(targetName, Modifier.weight(1f), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // weight(1f) gives the dial column all the height left over after the header row.
        Column(Modifier.weight(1f).fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            // Without a hardware compass the user turns the dial by hand to match the real north.
            TacticalRadarDial(
                modifier = Modifier.size(300.dp),
                relativeAngle = relativeAngle,
                isAligned = aligned,
                showNeedle = bearing != null,
                onManualRotationDelta = if (!hasCompass) bleManager.compassManager::adjustManualHeadingDelta else null
            )
            Spacer(Modifier.height(28.dp))
            // "--" stands for no GPS fix yet. The number turns green once the user faces the
            // target.
            Text(distance?.let { bleManager.formattedDistance(it) } ?: "--", color = if (aligned) green else Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold)
            Text(
                when {
                    // Branch order matters: the missing-fix case comes first because relativeAngle
                    // is then a meaningless 0.
                    bearing == null -> "Esperando tu ubicación GPS…"
                    aligned -> "¡Enfrente!"
                    // A negative angle means a left turn. abs and toInt drop the sign and the
                    // fraction, so -42.8 reads "Gira 42° a la izquierda".
                    relativeAngle < 0 -> "Gira ${Math.abs(relativeAngle).toInt()}° a la izquierda"
                    else -> "Gira ${relativeAngle.toInt()}° a la derecha"
                },
                color = if (aligned) green else Color.White.copy(alpha = 0.72f), fontSize = 16.sp, fontWeight = if (aligned) FontWeight.Bold else FontWeight.Normal
            )
            Spacer(Modifier.height(8.dp))
            // Locale.US forces a decimal point whatever the device language; 40.416775 prints as
            // 40.4168.
            Text("%.4f, %.4f".format(Locale.US, targetLat, targetLon), color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            // The hint appears together with the finger-rotation callback, because both depend on
            // the same hasCompass value.
            if (!hasCompass) {
                Spacer(Modifier.height(16.dp))
                Text("Sin brújula: gira el dial con el dedo hasta que la N apunte al norte.", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

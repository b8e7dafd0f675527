/*
 * Recording indicator pill made of a blinking red dot, an elapsed-time label and a row of level
 * bars. An infinite transition drives the dot's alpha. The caller passes duration and levels on
 * each recomposition, and the overlay keeps no state of its own beyond that animation. The number
 * of bars therefore always equals levels.size.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Píldora que se muestra mientras se graba: punto rojo latiendo, tiempo "m:ss" y barras de nivel.
 * duration va en segundos; levels son los niveles recientes del micro, de 0 a 1.
 */
@Composable
fun RecordingOverlay(duration: Double, levels: List<Float>, modifier: Modifier = Modifier) {
    val pulse = rememberInfiniteTransition(label = "RecPulse")
    // Alpha runs from 1 to 0.25 over 600 ms and then reverses, so a full blink takes 1.2 s.
    val dotAlpha by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "RecDot"
    )
    // Fractions are truncated and negative durations become 0, so 75.9 s shows as 1:15.
    val seconds = duration.toInt().coerceAtLeast(0)

    // RoundedCornerShape(50) is a 50 percent corner radius, which gives the pill fully rounded
    // ends.
    Surface(modifier = modifier, shape = RoundedCornerShape(50), color = Color(0xFF1C1C1E).copy(alpha = 0.92f), shadowElevation = 8.dp) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).alpha(dotAlpha).clip(CircleShape).background(Color(0xFFFF3B30)))
            Spacer(Modifier.width(8.dp))
            // Seconds are zero-padded to two digits but minutes are not, so 605 s reads 10:05.
            Text(
                "%d:%02d".format(Locale.getDefault(), seconds / 60, seconds % 60),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.width(12.dp))
            // One bar per level, 4 to 24 dp tall.
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each level is clamped to 0..1 before use. Height is 4 + 20×level dp and alpha is
                // 0.5 + 0.5×level, so 0.5 gives a 14 dp bar at 0.75 alpha. Out-of-range values
                // such as 1.4 draw like 1.
                levels.forEach { level ->
                    Box(
                        Modifier.width(3.dp).height((4 + 20 * level.coerceIn(0f, 1f)).dp)
                            .clip(RoundedCornerShape(1.dp)).background(Color(0xFFFF3B30).copy(alpha = 0.5f + 0.5f * level.coerceIn(0f, 1f)))
                    )
                }
            }
        }
    }
}

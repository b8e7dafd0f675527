/*
 * Shows live push-to-talk state at the top of the screen, read from four state flows of
 * LiveWalkieManager: one banner while this device transmits and another while someone else is
 * heard. Both banners share one pulsing scale animation and the private WalkieBanner layout. That
 * layout draws a pill with leading and trailing slots, two lines of text and a five-bar level
 * meter. Transmitting wins: the receive banner is hidden whenever both flags are true.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.audio.LiveWalkieManager
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme

@Composable
fun LiveWalkieOverlay(walkie: LiveWalkieManager) {
    // Each flow emission recomposes the overlay, and the shared level value drives the meter of
    // whichever banner is showing.
    val isTransmitting by walkie.isTransmitting.collectAsState()
    val isReceiving by walkie.isReceiving.collectAsState()
    val activeName by walkie.activeSpeakerName.collectAsState()
    val level by walkie.liveAudioLevel.collectAsState()
    val theme = LocalMilitaryTheme.current

    // Scale swings from 0.85 to 1.30 over 550 ms and back (Reverse), a full 1100 ms cycle, and
    // keeps running while the overlay is composed even when neither banner is visible.
    val pulse by rememberInfiniteTransition(label = "walkie-pulse")
        .animateFloat(
            initialValue = 0.85f,
            targetValue = 1.30f,
            animationSpec = infiniteRepeatable(
                animation = tween(550),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "pulse",
        )

    // Both banners are children of one top-centred Box, so they occupy the same spot instead of
    // stacking, and one banner's exit animation can briefly overlap the other's enter animation.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // 1. Yo estoy hablando — pill roja
        AnimatedVisibility(
            visible = isTransmitting,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
        ) {
            // The leading red dot uses the full 0.85–1.30 pulse range, and both slide offsets of
            // -it move the banner by its own height above the top edge.
            WalkieBanner(
                borderColor = Color(0xFFFF3B30),
                barColor = Color(0xFF34C759),
                title = "TRANSMITIENDO EN VIVO",
                titleColor = Color.White,
                subtitle = "Hablando por Walkie-Talkie...",
                subtitleColor = Color.White.copy(alpha = 0.85f),
                level = level,
                leading = {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .scale(pulse)
                            .clip(CircleShape)
                            .background(Color(0xFFFF3B30)),
                    )
                },
                trailing = {
                    Icon(Icons.Default.Mic, null, tint = Color.White, modifier = Modifier.size(16.dp))
                },
            )
        }

        // 2. Recibo de otro — solo si NO yo
        AnimatedVisibility(
            visible = isReceiving && !isTransmitting,
            enter = slideInVertically(initialOffsetY = { -it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { -it }) + fadeOut(),
        ) {
            // A blank speaker name falls back to "Contacto". The level floor of 0.35 keeps the
            // meter partly lit during silence: at level 0 bars 0 and 1 fill (thresholds 0 and 0.2)
            // but bar 2 (0.4) does not. Clamping the pulse to 0.9–1.2 holds the icons still at
            // those bounds for part of each cycle.
            WalkieBanner(
                borderColor = theme.accentColor,
                barColor = theme.accentColor,
                title = "RADIO EN VIVO",
                titleColor = theme.accentColor,
                subtitle = "${activeName.ifBlank { "Contacto" }} hablando...",
                subtitleColor = Color.White,
                level = maxOf(0.35f, level),
                leading = {
                    Icon(
                        Icons.AutoMirrored.Filled.VolumeUp,
                        null,
                        tint = theme.accentColor,
                        modifier = Modifier
                            .size(18.dp)
                            .scale(pulse.coerceIn(0.9f, 1.2f)),
                    )
                },
                trailing = {
                    Icon(
                        Icons.AutoMirrored.Filled.VolumeUp,
                        null,
                        tint = theme.accentColor.copy(alpha = 0.7f),
                        modifier = Modifier
                            .size(16.dp)
                            .scale(pulse.coerceIn(0.9f, 1.2f)),
                    )
                },
            )
        }
    }
}

/**
 * Stateless pill layout: callers supply every colour, both texts, the meter level and the two slot
 * composables, which are drawn first and last in the row.
 */
@Composable
private fun WalkieBanner(
    borderColor: Color,
    leading: @Composable () -> Unit,
    title: String,
    titleColor: Color,
    subtitle: String,
    subtitleColor: Color,
    barColor: Color,
    level: Float,
    trailing: @Composable () -> Unit,
) {
    // RoundedCornerShape(50) is a percentage, so the ends are fully rounded into a pill over a
    // nearly opaque black fill.
    Surface(
        modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(50),
        color = Color.Black.copy(alpha = 0.92f),
        border = BorderStroke(1.5.dp, borderColor),
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading()

            // weight(1f) gives the text column all width left over after the slots and meter,
            // which keeps the meter and trailing icon pinned to the right edge.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    title,
                    color = titleColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace,
                )
                // Limiting the subtitle to one line keeps the banner height fixed when a speaker
                // name is long.
                Text(
                    subtitle,
                    color = subtitleColor,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }

            // VU bars (5)
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Bar i is lit when i/5 ≤ level, so the thresholds are 0, 0.2, 0.4, 0.6 and 0.8.
                // Level 0.5 lights bars 0–2, any level of 0 or more lights bar 0, and a negative
                // level lights none. Heights grow 6, 9, 12, 15 and 18 dp, and bottom alignment
                // makes the bars rise from a common baseline.
                repeat(5) { i ->
                    val filled = (i / 5f) <= level
                    Box(
                        modifier = Modifier
                            .width(3.dp)
                            .height((i * 3 + 6).dp)
                            .clip(RoundedCornerShape(1.dp))
                            .background(
                                if (filled) barColor
                                else Color.White.copy(alpha = 0.3f),
                            ),
                    )
                }
            }

            trailing()
        }
    }
}

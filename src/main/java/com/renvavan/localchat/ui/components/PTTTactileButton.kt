/*
 * Push-to-talk button that turns one press-and-hold gesture into a start callback, followed on
 * release by either an end or a cancel callback depending on how far the finger has slid upward. A
 * pointer-input loop owns the gesture and writes shared Compose state (pressing, canceling, drag
 * total). A launched effect watches the pressing flag to count elapsed time. Rendering reads all
 * of that state to pick the background colour, icon, label and pulse. Each transition plays a
 * sound through the sound-effects manager before invoking its callback.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.audio.SoundEffectsManager
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun PTTTactileButton(
    modifier: Modifier = Modifier,
    title: String = "MANTÉN PULSADO PARA TRANSMITIR",
    accentColor: Color = Color(0xFF007AFF),
    onRecordStart: () -> Unit,
    onRecordEnd: () -> Unit,
    onRecordCancel: () -> Unit
) {
    val context = LocalContext.current
    // Remembered without keys, so the manager is looked up once and kept for as long as this
    // composable stays in composition.
    val soundEffects = remember { SoundEffectsManager.getInstance(context) }
    // The gesture loop outlives recompositions, so it calls the latest callbacks through these.
    val currentOnRecordStart by rememberUpdatedState(onRecordStart)
    val currentOnRecordEnd by rememberUpdatedState(onRecordEnd)
    val currentOnRecordCancel by rememberUpdatedState(onRecordCancel)

    var isPressing by remember { mutableStateOf(false) }
    var isCanceling by remember { mutableStateOf(false) }
    // Elapsed seconds, advanced in tenths by the timer effect; only the whole-second part reaches
    // the label.
    var recordDuration by remember { mutableStateOf(0.0) }
    // Running sum of vertical movement in pixels since touch-down; Compose y grows downward, so
    // sliding up makes it negative.
    var accumulatedDragY by remember { mutableStateOf(0f) }

    // Pulso
    val infiniteTransition = rememberInfiniteTransition(label = "PTTPulse")
    // The pulse runs continuously between 1.0 and 1.05, taking 600 ms each way, but the box
    // applies it only while pressing.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(600, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "Scale"
    )

    val bgColor by animateColorAsState(
        targetValue = when {
            // Canceling is checked first, so a press that has slid into the cancel zone shows red
            // rather than the accent colour.
            isCanceling -> Color(0xFFFF3B30) // Red
            isPressing  -> accentColor.copy(alpha = 0.9f)
            else        -> Color(0xFF2C2C2E)
        },
        label = "BgColor"
    )

    // Timer mientras presiona
    LaunchedEffect(isPressing) {
        // The effect restarts on every change of isPressing; a key change cancels the running
        // loop, and the while check also stops it after release.
        if (isPressing) {
            // Resetting at the start of each press makes the label begin at 0:00 even though the
            // previous total is left in place after release.
            recordDuration = 0.0
            while (isPressing) {
                delay(100)
                // Each tick adds a tenth of a second, so 25 ticks give 2.5, which the label shows
                // as 0:02.
                recordDuration += 0.1
            }
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .scale(if (isPressing) scale else 1f)
            .clip(RoundedCornerShape(14.dp))
            .background(bgColor)
            .border(
                width = 1.5.dp,
                color = if (isPressing) Color.White.copy(alpha = 0.6f) else Color.DarkGray,
                shape = RoundedCornerShape(14.dp)
            )
            .pointerInput(Unit) {
                // The block runs again after each gesture finishes, so presses are handled one at
                // a time and never overlap.
                awaitEachGesture {
                    // Esperar a que se presione
                    awaitFirstDown().also { it.consume() }

                    isPressing = true
                    isCanceling = false
                    // Clearing the sum keeps a previous gesture's offset from putting a fresh
                    // press straight into cancel mode.
                    accumulatedDragY = 0f
                    soundEffects.playPTTStart()
                    currentOnRecordStart()

                    // Rastrear movimiento
                    do {
                        val event = awaitPointerEvent()
                        // An event with no changes ends tracking and is handled like a release.
                        val change = event.changes.firstOrNull() ?: break
                        if (change.pressed) {
                            // Movement is summed from per-event deltas rather than measured
                            // against the down position.
                            accumulatedDragY += change.position.y - change.previousPosition.y
                            // The two thresholds give hysteresis: cancel turns on beyond -60 and
                            // off only at -30 or above; for example, -70 cancels, -40 stays
                            // canceling and -20 clears it.
                            if (accumulatedDragY < -60f) isCanceling = true
                            else if (accumulatedDragY >= -30f) isCanceling = false
                            change.consume()
                        } else {
                            // The lift is consumed too, so enclosing gestures do not react to this
                            // release.
                            change.consume()
                            break
                        }
                    } while (true)

                    // Soltó el botón
                    isPressing = false
                    // The outcome depends only on the canceling state at the moment of lift, not
                    // on whether it was ever set during the drag.
                    if (isCanceling) {
                        soundEffects.playPTTCancel()
                        currentOnRecordCancel()
                    } else {
                        soundEffects.playPTTEnd()
                        currentOnRecordEnd()
                    }
                    // Clearing the flag restores the normal icon and colour before the next press.
                    isCanceling = false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Icon(
                imageVector = if (isCanceling) Icons.Default.Delete else Icons.Default.Mic,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isPressing || isCanceling) Color.White else Color.LightGray
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Canceling text takes priority over the timer; minutes come from integer division and
            // seconds from the remainder, so 75.3 s reads 1:15.
            Text(
                text = if (isCanceling) "🗑️ SUELTA PARA CANCELAR"
                       else if (isPressing) "🔴 TRANSMITIENDO %d:%02d".format(Locale.getDefault(), recordDuration.toInt() / 60, recordDuration.toInt() % 60)
                       else title,
                color = if (isPressing || isCanceling) Color.White else Color.LightGray,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

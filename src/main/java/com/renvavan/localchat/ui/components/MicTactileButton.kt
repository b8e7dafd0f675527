/*
 * Hold-to-record microphone button built on Compose pointer input. A press starts recording and
 * plays a start sound, and horizontal movement accumulates in dragX. On release the button sends,
 * or cancels if it was dragged far enough left. Three pieces of state (isPressing, isCanceling,
 * dragX) drive the animated background colour, the 1.25x scale, the leftward offset and the mic or
 * delete icon. A gesture that reaches release calls stop or cancel, never both, and resets the
 * state before the next gesture.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.renvavan.localchat.audio.SoundEffectsManager
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme
import kotlin.math.roundToInt

/**
 * Botón redondo de micrófono: mantener pulsado graba, soltar envía y deslizar a la izquierda
 * antes de soltar cancela. Mismo gesto que PTTTactileButton, en el eje X.
 */
@Composable
fun MicTactileButton(
    modifier: Modifier = Modifier,
    onPressStart: () -> Unit,
    onPressStop: () -> Unit,
    onPressCancel: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so the sound manager is looked up once for this button, not on every
    // recomposition.
    val soundEffects = remember { SoundEffectsManager.getInstance(context) }
    val accent = LocalMilitaryTheme.current.accentColor
    // The gesture loop is started once, so it reads the latest callbacks through these.
    val start by rememberUpdatedState(onPressStart)
    val stop by rememberUpdatedState(onPressStop)
    val cancel by rememberUpdatedState(onPressCancel)

    var isPressing by remember { mutableStateOf(false) }
    var isCanceling by remember { mutableStateOf(false) }
    // Cumulative horizontal movement in pixels since the press; negative means left.
    var dragX by remember { mutableStateOf(0f) }

    val bgColor by animateColorAsState(
        targetValue = when {
            // The cancel colour is checked first because both flags are true while sliding left.
            isCanceling -> Color(0xFF8E8E93)
            isPressing -> Color(0xFFFF3B30)
            else -> accent
        },
        label = "MicBg"
    )

    // The button follows the finger leftwards (never right) so the slide reads as "throw away".
    Box(
        modifier = modifier
            .offset { IntOffset(dragX.coerceAtMost(0f).roundToInt(), 0) }
            .size(44.dp)
            .scale(if (isPressing) 1.25f else 1f)
            .clip(CircleShape)
            .background(bgColor)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // Consuming the down keeps parent gesture handlers from also reacting to this
                    // press.
                    awaitFirstDown().also { it.consume() }
                    isPressing = true
                    isCanceling = false
                    dragX = 0f
                    soundEffects.playPTTStart()
                    start()

                    do {
                        val event = awaitPointerEvent()
                        // An event with no changes ends the loop as if the finger were released.
                        val change = event.changes.firstOrNull() ?: break
                        if (change.pressed) {
                            // Per-event deltas are summed rather than reading an absolute
                            // position: moves of -50 then -40 give -90, which turns cancel on.
                            dragX += change.position.x - change.previousPosition.x
                            // Hysteresis in pixels, negative is leftward: cancel turns on past
                            // 80 px and off again only back within 40 px.
                            if (dragX < -80f) isCanceling = true
                            else if (dragX >= -40f) isCanceling = false
                            change.consume()
                        } else {
                            // Any change that is no longer pressed is the release.
                            change.consume()
                            break
                        }
                    } while (true)

                    isPressing = false
                    // The offset is reset so the button springs back before the result callbacks
                    // run.
                    dragX = 0f
                    // isCanceling keeps its value from the last move, so a finger that slid past
                    // -80 px and came back to -60 px still cancels.
                    if (isCanceling) {
                        soundEffects.playPTTCancel()
                        cancel()
                    } else {
                        soundEffects.playPTTEnd()
                        stop()
                    }
                    // This is cleared only after the branch above has read it, so the icon and
                    // colour return to the mic state.
                    isCanceling = false
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The icon swaps to a delete glyph whenever a release would cancel.
        Icon(
            imageVector = if (isCanceling) Icons.Default.Delete else Icons.Default.Mic,
            contentDescription = "Mantén pulsado para grabar",
            modifier = Modifier.size(22.dp),
            tint = Color.White
        )
    }
}

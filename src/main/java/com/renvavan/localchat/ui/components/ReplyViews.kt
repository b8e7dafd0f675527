/*
 * Draws three reply pieces for a chat screen: a one-line quote bubble, a container whose content
 * can be dragged right to trigger a reply, and a bar above the composer that shows the quoted
 * sender and text with a cancel button. The pieces share no state. Each picks its text and
 * background tones from LocalIsDarkTheme and takes its accent color from the caller. In
 * SwipeToReplyContainer, a single Animatable offset drives both the moving content and the reply
 * icon behind it, so the icon's position, opacity and size follow the finger.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// --- Cita de respuesta ---

@Composable
fun ReplyQuoteView(
    preview: String,
    background: Color,
    modifier: Modifier = Modifier,
    cornerRadius: Int = 18,
) {
    val dark = LocalIsDarkTheme.current
    val shape = RoundedCornerShape(cornerRadius.dp)
    Surface(
        modifier = modifier.widthIn(max = 250.dp),
        shape = shape,
        color = background,
    ) {
        // The Surface caps the bubble at 250dp, and a single line with an ellipsis keeps a long
        // preview from growing the bubble taller.
        Text(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
            text = preview,
            color = (if (dark) Color.White else Color.Black).copy(alpha = 0.6f),
            maxLines = 1,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// --- Swipe a responder ---

@Composable
fun SwipeToReplyContainer(
    accent: Color,
    onReply: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Releasing at or past thresholdPx fires the reply, and maxDragPx caps the visible offset.
    // Because of the damping below, the finger has to travel 56 + (74 − 56) / 0.25 = 128dp before
    // the 74dp cap is reached.
    val thresholdPx = with(density) { 56.dp.toPx() }
    val maxDragPx = with(density) { 74.dp.toPx() }
    // Holds the current horizontal offset in pixels. The icon and the content both read it, and
    // both gesture ends animate it back to 0.
    val drag = remember { androidx.compose.animation.core.Animatable(0f) }
    // Makes the haptic fire only once each time the threshold is crossed. It is cleared when the
    // offset drops back below the threshold or the gesture ends.
    var vibrado by remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current
    // The drag handler outlives recompositions, so it calls the latest onReply through this.
    val currentOnReply by rememberUpdatedState(onReply)
    // Maps the offset to 0..1 for the icon. At 28dp, for example, the fraction is 0.5, giving
    // alpha 0.5 and scale 0.55 + 0.5 × 0.45 = 0.775.
    val fraction = (drag.value / thresholdPx).coerceIn(0f, 1f)

    Box(modifier = Modifier.fillMaxWidth()) {
        Icon(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset {
                    // The icon sits at drag − 36dp but never further left than −26dp, so it stays
                    // parked until the drag passes 10dp. At the 56dp threshold it has reached
                    // 20dp.
                    IntOffset(
                        (drag.value - with(density) { 36.dp.toPx() })
                            .coerceAtLeast(-with(density) { 26.dp.toPx() })
                            .roundToInt(),
                        0,
                    )
                }
                .size(18.dp)
                .alpha(fraction)
                .scale(0.55f + fraction * 0.45f),
            imageVector = Icons.AutoMirrored.Filled.Reply,
            contentDescription = null,
            tint = accent,
        )

        // The gesture block is keyed on Unit, so it is not restarted on recomposition. It reaches
        // changing values through the Animatable, the state flag and currentOnReply.
        Box(
            modifier = Modifier
                .offset { IntOffset(drag.value.roundToInt(), 0) }
                .pointerInput(Unit) {
                    // The finger's own offset: damping applies to it, never to an already damped
                    // offset.
                    var dedo = 0f
                    // A drag starts from the offset currently shown, so grabbing the content
                    // during the snap-back continues from there. Leftward motion is clamped at 0.
                    // Past the threshold, only a quarter of the extra distance moves the content:
                    // a finger at 96dp gives 56 + 40 × 0.25 = 66dp. On release, the reply fires
                    // only if the offset is at or past the threshold. Both release and cancel
                    // reset the flag and spring back over 300ms, but cancel never replies.
                    detectHorizontalDragGestures(
                        onDragStart = { dedo = drag.value },
                        onHorizontalDrag = { _, dragAmount ->
                            val nuevo = (dedo + dragAmount).coerceAtLeast(0f)
                            dedo = nuevo
                            // Pasado el umbral el arrastre avanza con resistencia
                            val amortiguado =
                                if (nuevo > thresholdPx) thresholdPx + (nuevo - thresholdPx) * 0.25f else nuevo
                            scope.launch { drag.snapTo(amortiguado.coerceAtMost(maxDragPx)) }
                            val listo = drag.value >= thresholdPx
                            if (listo && !vibrado) {
                                // The flag is set before the haptic call, so later drag events
                                // past the threshold do not vibrate again.
                                vibrado = true
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            } else if (!listo) {
                                // Re-arms the haptic so that crossing the threshold again within
                                // the same drag vibrates once more.
                                vibrado = false
                            }
                        },
                        onDragEnd = {
                            val disparar = drag.value >= thresholdPx
                            vibrado = false
                            scope.launch { drag.animateTo(0f, animationSpec = tween(300)) }
                            if (disparar) currentOnReply()
                        },
                        onDragCancel = {
                            vibrado = false
                            scope.launch { drag.animateTo(0f, animationSpec = tween(300)) }
                        },
                    )
                },
        ) {
            // The caller's content is drawn inside the offset box, so it is the caller's content
            // that slides.
            content()
        }
    }
}

// --- Barra de respuesta (composer) ---

@Composable
fun ReplyComposerBar(
    senderName: String,
    preview: String,
    accent: Color,
    onCancel: () -> Unit,
) {
    val dark = LocalIsDarkTheme.current
    // In dark theme the bar uses a fixed dark gray instead of white so it stands apart from the
    // background.
    val surface = if (dark) Color(0xFF1C1C1E) else Color.White
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp)
            .padding(bottom = 6.dp),
        shape = RoundedCornerShape(18.dp),
        color = surface,
        shadowElevation = 7.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Reply,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(14.dp),
            )
            // The weight makes the text column fill the leftover width. This keeps the close
            // button pinned at the end and lets both text lines ellipsize instead of pushing the
            // button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = senderName,
                    color = accent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = preview,
                    color = (if (dark) Color.White else Color.Black).copy(alpha = 0.75f),
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A 22dp circle with a faint tint serves as the tap target. Tapping it calls onCancel,
            // and the caller decides what clearing the reply means.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background((if (dark) Color.White else Color.Black).copy(alpha = 0.08f))
                    .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center,
            ) {
                // This is the only icon here with a content description, so screen readers
                // announce the cancel action. The reply icons are marked decorative with null.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Cancelar respuesta",
                    tint = IOSDesign.secondaryLabel(dark),
                    modifier = Modifier.size(11.dp),
                )
            }
        }
    }
}

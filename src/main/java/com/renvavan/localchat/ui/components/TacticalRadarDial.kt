/*
 * Draws a round compass-style radar dial in Compose. It has a fixed plate with grid circles,
 * cardinal lines, ticks and letters, a sweep that rotates without end, and an optional needle
 * turned to relativeAngle. The incoming angle is folded into an unbounded running value, so the
 * spring animation always takes the shorter arc; an infinite transition drives the sweep on its
 * own. When a rotation callback is given, a drag around the centre becomes a signed angle change
 * passed to the caller, and the dial itself does not turn from the drag. Caller content is placed
 * over the canvas, centred.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * relativeAngle is in degrees and goes straight into a canvas rotation, so positive values turn
 * the needle clockwise, and 0 points it straight up. accentColor's default follows isAligned:
 * green when aligned, blue otherwise. needleScale sizes the needle blades and the hub.
 * onManualRotationDelta gets the negated drag change in degrees; when it is null, no gesture
 * detector is attached.
 */
@Composable
fun TacticalRadarDial(
    modifier: Modifier = Modifier,
    relativeAngle: Float,
    isAligned: Boolean,
    accentColor: Color = if (isAligned) Color(0xFF34C759) else Color(0xFF007AFF),
    sweepDurationMs: Int = 2600,
    showNeedle: Boolean = true,
    needleScale: Float = 1f,
    onManualRotationDelta: ((Float) -> Unit)? = null,
    content: (@Composable BoxScope.() -> Unit)? = null
) {
    // Holds an unwrapped angle that may pass beyond ±360. It is seeded once from the first
    // relativeAngle, and after that only the effect below changes it.
    val continuousAngle = remember { mutableFloatStateOf(relativeAngle) }
    
    // Follow the target along the shortest arc so the needle never spins the long way round
    LaunchedEffect(relativeAngle) {
        // Kotlin's % keeps the sign of the dividend, so diff lands in (-360, 360), and each loop
        // below runs at most once to bring it into [-180, 180]. Example: running value 350, new
        // target 10 gives (10 - 350) % 360 = -340, then +360 = 20. The running value becomes 370,
        // which looks the same as 10 on screen but is reached by a 20° turn instead of 340° back.
        var diff = (relativeAngle - continuousAngle.floatValue) % 360f
        while (diff < -180f) diff += 360f
        while (diff > 180f) diff -= 360f
        continuousAngle.floatValue += diff
    }

    // Springs the drawn angle toward the unwrapped value. A damping ratio below 1 lets the needle
    // overshoot slightly before it settles.
    val animatedAngle by animateFloatAsState(
        targetValue = continuousAngle.floatValue,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 200f),
        label = "tacticalNeedleAngle"
    )

    val sweepTransition = rememberInfiniteTransition(label = "tacticalRadarSweep")
    // Runs 0 to 360 linearly once per sweepDurationMs, then restarts at 0. Since 360° and 0° are
    // the same rotation, the jump does not show.
    val sweepAngle by sweepTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = sweepDurationMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "sweepAngle"
    )

    // Last pointer angle from atan2, in degrees within (-180, 180]. It is read and written only by
    // the drag callbacks.
    var lastTouchAngle = remember { mutableFloatStateOf(0f) }

    Box(
        modifier = modifier
            .then(
                if (onManualRotationDelta != null) {
                    Modifier.pointerInput(Unit) {
                        // With y pointing down, atan2(dy, dx) measures 0 at the right and grows
                        // clockwise. onDragStart seeds the angle so the first move is measured
                        // from the touch point. Each move's change is folded into [-180, 180] so
                        // crossing the ±180 seam does not jump: last 170 and current -175 give
                        // -345, then +360 = 15. The negated value is reported, so this clockwise
                        // 15° drag sends -15.
                        detectDragGestures(
                            onDragStart = { offset ->
                                val dx = offset.x - (size.width / 2f)
                                val dy = offset.y - (size.height / 2f)
                                lastTouchAngle.floatValue = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                            },
                            onDrag = { change, _ ->
                                change.consume()
                                val dx = change.position.x - (size.width / 2f)
                                val dy = change.position.y - (size.height / 2f)
                                val currentAngle = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                                
                                var delta = currentAngle - lastTouchAngle.floatValue
                                while (delta < -180f) delta += 360f
                                while (delta > 180f) delta -= 360f
                                
                                lastTouchAngle.floatValue = currentAngle
                                onManualRotationDelta(-delta)
                            }
                        )
                    }
                } else Modifier
            ),
        contentAlignment = Alignment.Center
    ) {
        // The canvas fills the Box, so the dial's size comes entirely from the caller's modifier.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Keeps a 6dp margin inside the shorter side, so the rim stroke and tick caps are not
            // clipped.
            val radiusPx = size.minDimension / 2f - 6.dp.toPx()
            
            // A box too small to draw in gets no drawing at all; caller content is still shown,
            // because it sits outside the Canvas.
            if (radiusPx <= 0f) return@Canvas

            // Draw tactical background plate
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(
                        accentColor.copy(alpha = 0.08f),
                        Color(0xFF080C12).copy(alpha = 0.9f),
                        Color(0xFF040608)
                    ),
                    center = center,
                    radius = radiusPx
                ),
                radius = radiusPx,
                center = center
            )

            // Concentric grid circles
            drawCircle(
                color = accentColor.copy(alpha = 0.12f),
                radius = radiusPx * 0.72f,
                style = Stroke(width = 1.dp.toPx())
            )
            drawCircle(
                color = accentColor.copy(alpha = 0.16f),
                radius = radiusPx * 0.44f,
                style = Stroke(width = 1.dp.toPx())
            )

            // Cardinal lines
            val quarterSpace = radiusPx * 0.17f
            // Each cardinal line runs from 8dp inside the rim to 17% of the radius from the
            // centre, leaving an empty middle for the hub. The other three lines repeat the same
            // colour inline.
            val gridColor = accentColor.copy(alpha = 0.18f)
            // Top
            drawLine(color = gridColor, start = Offset(center.x, center.y - radiusPx + 8.dp.toPx()), end = Offset(center.x, center.y - quarterSpace), strokeWidth = 1.dp.toPx())
            // Bottom
            drawLine(color = accentColor.copy(alpha = 0.18f), start = Offset(center.x, center.y + quarterSpace), end = Offset(center.x, center.y + radiusPx - 8.dp.toPx()), strokeWidth = 1.dp.toPx())
            // Left
            drawLine(color = accentColor.copy(alpha = 0.18f), start = Offset(center.x - radiusPx + 8.dp.toPx(), center.y), end = Offset(center.x - quarterSpace, center.y), strokeWidth = 1.dp.toPx())
            // Right
            drawLine(color = accentColor.copy(alpha = 0.18f), start = Offset(center.x + quarterSpace, center.y), end = Offset(center.x + radiusPx - 8.dp.toPx(), center.y), strokeWidth = 1.dp.toPx())

            // Tick marks (every 30 degrees)
            for (angle in 0 until 360 step 30) {
                // Angles follow the canvas convention: 0 is to the right, and they increase
                // clockwise because y grows downward. So 270 is straight up, and that major tick
                // is drawn red. Twelve ticks are drawn, with majors at 0, 90, 180 and 270.
                val isMajor = (angle % 90 == 0)
                val radAngle = Math.toRadians(angle.toDouble()).toFloat()
                val tickLength = if (isMajor) 8.dp.toPx() else 4.5.dp.toPx()
                val tickWidth = if (isMajor) 1.8.dp.toPx() else 1.dp.toPx()
                val tickColor = if (isMajor) {
                    if (angle == 270) Color(0xFFFF3B30) // Highlight North
                    else accentColor.copy(alpha = 0.75f)
                } else {
                    accentColor.copy(alpha = 0.28f)
                }

                // Ticks start tickLength inside the rim and end on it, so longer major ticks reach
                // further toward the centre.
                val startRadius = radiusPx - tickLength
                // Example: angle 90 gives cos 0 and sin 1, so the tick sits straight below the
                // centre.
                val startX = center.x + startRadius * cos(radAngle)
                val startY = center.y + startRadius * sin(radAngle)
                val endX = center.x + radiusPx * cos(radAngle)
                val endY = center.y + radiusPx * sin(radAngle)

                drawLine(
                    color = tickColor,
                    start = Offset(startX, startY),
                    end = Offset(endX, endY),
                    strokeWidth = tickWidth,
                    cap = StrokeCap.Round
                )
            }

            // Labels for Cardinal Directions
            if (radiusPx >= 85.dp.toPx()) {
                // Letters are drawn only when the radius is at least 85dp, to avoid crowding small
                // dials. The Paint objects are built on every draw pass. They are placed fixed on
                // screen and do not turn with the needle. The top letter's colour follows
                // isAligned (green or red) and ignores accentColor.
                val paintLabel = android.graphics.Paint().apply {
                    color = if (isAligned) Color(0xFF34C759).toArgb() else Color(0xFFFF453A).toArgb()
                    textSize = 11.5.dp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    isAntiAlias = true
                }
                
                val paintSecondary = android.graphics.Paint().apply {
                    color = Color.White.copy(alpha = 0.65f).toArgb()
                    textSize = 10.dp.toPx()
                    textAlign = android.graphics.Paint.Align.CENTER
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                    isAntiAlias = true
                }

                // North (N) text
                drawContext.canvas.nativeCanvas.drawText(
                    "N",
                    center.x,
                    center.y - radiusPx + 22.dp.toPx(),
                    paintLabel
                )
                // South (S)
                drawContext.canvas.nativeCanvas.drawText(
                    "S",
                    center.x,
                    center.y + radiusPx - 13.dp.toPx(),
                    paintSecondary
                )
                // East (E)
                drawContext.canvas.nativeCanvas.drawText(
                    "E",
                    center.x + radiusPx - 16.dp.toPx(),
                    center.y + 3.5.dp.toPx(), // center vertical text baseline
                    paintSecondary
                )
                // West (O)
                drawContext.canvas.nativeCanvas.drawText(
                    "O",
                    center.x - radiusPx + 16.dp.toPx(),
                    center.y + 3.5.dp.toPx(), // center vertical text baseline
                    paintSecondary
                )
            }

            // Draw sweeping scanner line
            drawContext.canvas.save()
            // Rotates everything drawn up to the matching restore about the centre. The beam and
            // tip are laid along +x, and this rotation carries them around clockwise.
            drawContext.transform.rotate(sweepAngle, center)
            
            // The sweep gradient starts at +x and runs clockwise, fading up to its brightest at
            // fraction 1, which is back at +x under the beam. As the rotation moves clockwise, the
            // glow trails behind the beam.
            drawCircle(
                brush = Brush.sweepGradient(
                    0f to Color.Transparent,
                    0.65f to Color.Transparent,
                    0.90f to accentColor.copy(alpha = 0.08f),
                    0.98f to accentColor.copy(alpha = 0.22f),
                    1f to accentColor.copy(alpha = 0.44f),
                    center = center
                ),
                radius = radiusPx - 2.dp.toPx()
            )
            // Scanner trailing beam
            drawLine(
                brush = Brush.horizontalGradient(
                    0f to accentColor.copy(alpha = 0.08f),
                    1f to accentColor.copy(alpha = 0.95f),
                    startX = center.x,
                    endX = center.x + radiusPx
                ),
                start = center,
                end = Offset(center.x + radiusPx, center.y),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
            // Scanner tip dot
            drawCircle(
                color = Color.White.copy(alpha = 0.95f),
                radius = 2.2.dp.toPx(),
                center = Offset(center.x + radiusPx - 2.dp.toPx(), center.y)
            )
            // Pairs with the save above, so the rims and needle drawn next are not turned by the
            // sweep.
            drawContext.canvas.restore()

            // Outer edge ring
            drawCircle(
                color = if (isAligned) Color(0xFF34C759) else accentColor.copy(alpha = 0.5f),
                radius = radiusPx,
                style = Stroke(width = if (isAligned) 2.5.dp.toPx() else 1.5.dp.toPx())
            )
            // Thin inner ring 3.5dp inside the rim, drawn after the sweep so it stays visible over
            // the glow.
            drawCircle(
                color = accentColor.copy(alpha = 0.15f),
                radius = radiusPx - 3.5.dp.toPx(),
                style = Stroke(width = 1.dp.toPx())
            )

            // The needle is drawn after all plate parts, so it sits on top. It is built pointing
            // up (tip at negative y) and then rotated by the animated angle about the centre.
            if (showNeedle) {
                drawContext.canvas.save()
                drawContext.transform.rotate(animatedAngle, center)

                // Directional pointer tactical design (needle shaft)
                val pointerLength = radiusPx * 0.74f * needleScale
                // Every needle size is a share of the radius times needleScale. Example: radius
                // 100 and scale 1 put the tip 74 above the centre and the wings ±25 wide at 13.32
                // above the centre. The tail ends 22 below the centre, and the rear corners sit at
                // ±8, 7.7 below it.
                val tailLength = radiusPx * 0.22f * needleScale
                val shaftWidth = radiusPx * 0.08f * needleScale
                val wingWidth = radiusPx * 0.25f * needleScale

                val tipX = center.x
                val tipY = center.y - pointerLength
                
                val rearLeftX = center.x - shaftWidth
                val rearLeftY = center.y + 0.35f * tailLength
                
                val rearTailX = center.x
                val rearTailY = center.y + tailLength
                
                val rearRightX = center.x + shaftWidth
                val rearRightY = center.y + 0.35f * tailLength

                val leftWingX = center.x - wingWidth
                val leftWingY = center.y - pointerLength * 0.18f

                val rightWingX = center.x + wingWidth
                val rightWingY = center.y - pointerLength * 0.18f

                // Glow outline around the needle when aligned
                if (isAligned) {
                    // The outline traces the needle's six outer corners in order: tip, left wing,
                    // rear left, tail, rear right, right wing. Its stroke glows around the blades
                    // drawn afterwards.
                    val highlightPath = Path().apply {
                        moveTo(tipX, tipY)
                        lineTo(leftWingX, leftWingY)
                        lineTo(rearLeftX, rearLeftY)
                        lineTo(rearTailX, rearTailY)
                        lineTo(rearRightX, rearRightY)
                        lineTo(rightWingX, rightWingY)
                        close()
                    }
                    drawPath(
                        path = highlightPath,
                        color = Color(0xFF34C759).copy(alpha = 0.45f),
                        style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round)
                    )
                }

                // Draw dual tone directional blades (tactical sci-fi pointer)
                // Upper left blade (bright accent)
                val leftPath = Path().apply {
                    // Each upper blade is a four-point shape: tip, wing, rear corner and the
                    // centre. The right blade mirrors this one at lower alpha, so the needle shows
                    // two tones along its midline.
                    moveTo(tipX, tipY)
                    lineTo(leftWingX, leftWingY)
                    lineTo(rearLeftX, rearLeftY)
                    lineTo(center.x, center.y)
                    close()
                }
                drawPath(leftPath, color = accentColor.copy(alpha = 0.95f))

                // Upper right blade (highlighted accent edge)
                val rightPath = Path().apply {
                    moveTo(tipX, tipY)
                    lineTo(rightWingX, rightWingY)
                    lineTo(rearRightX, rearRightY)
                    lineTo(center.x, center.y)
                    close()
                }
                drawPath(rightPath, color = accentColor.copy(alpha = 0.65f))

                // Lower tail blade (shadowed contrast)
                val tailLeftPath = Path().apply {
                    // The tail is split into two triangles that meet at the centre and the tail
                    // point. They are shaded darker than the upper blades, so the front of the
                    // needle is clear.
                    moveTo(center.x, center.y)
                    lineTo(rearLeftX, rearLeftY)
                    lineTo(rearTailX, rearTailY)
                    close()
                }
                drawPath(tailLeftPath, color = accentColor.copy(alpha = 0.4f))

                val tailRightPath = Path().apply {
                    moveTo(center.x, center.y)
                    lineTo(rearRightX, rearRightY)
                    lineTo(rearTailX, rearTailY)
                    close()
                }
                drawPath(tailRightPath, color = accentColor.copy(alpha = 0.3f))

                // Special subtle structural midline laser
                drawLine(
                    color = Color.White.copy(alpha = 0.85f),
                    start = Offset(tipX, tipY),
                    end = Offset(rearTailX, rearTailY),
                    strokeWidth = 1.2.dp.toPx(),
                    cap = StrokeCap.Round
                )

                // Tactical tech hub in the center pivot
                val hubRadius = 11.dp.toPx() * needleScale
                // The hub is stacked in four layers: dark fill, accent outline, inner dot (green
                // when aligned) and a white centre. It is drawn after the blades so it covers
                // where they meet. Its radius scales with needleScale, but the outline width does
                // not.
                drawCircle(
                    color = Color(0xFF14191E),
                    radius = hubRadius,
                    center = center
                )
                drawCircle(
                    color = accentColor,
                    radius = hubRadius,
                    center = center,
                    style = Stroke(width = 1.5.dp.toPx())
                )
                drawCircle(
                    color = if (isAligned) Color(0xFF34C759) else accentColor,
                    radius = hubRadius * 0.55f,
                    center = center
                )
                drawCircle(
                    color = Color.White,
                    radius = hubRadius * 0.22f,
                    center = center
                )

                // Pairs with the needle's save, so nothing drawn later inherits its rotation.
                drawContext.canvas.restore()
            }
        }
        
        // Runs in the Box's scope after the Canvas, so caller content is drawn above the dial and
        // centred by contentAlignment.
        content?.invoke(this)
    }
}

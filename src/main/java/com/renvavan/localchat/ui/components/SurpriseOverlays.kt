/*
 * Shows two full-screen decorative overlays. The duck card fades and scales in, holds, then fades
 * out, with an optional sound. The shooting-star overlay runs a timed shower of nine stars with
 * trails. Each overlay checks the system animator setting when it is composed; when animations are
 * off, the duck skips its scale change and the shower becomes one still star. Each is driven by a
 * single Animatable started once from a LaunchedEffect, hides its whole subtree from
 * accessibility, and uses the shared star-path helper at the end.
 */
package com.renvavan.localchat.ui.components

import android.animation.ValueAnimator
import android.media.MediaPlayer
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.R
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * A "CUACK!" duck with its picture and an optional quack sound.
 */
@Composable
fun DuckSurpriseOverlay(playSound: Boolean) {
    val context = LocalContext.current
    // areAnimatorsEnabled returns false when the system animator duration scale is zero; here that
    // drops only the scale effect, and the fade still runs.
    val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
    val visible = remember { Animatable(0f) }

    // Keyed on playSound, so flipping it releases the old player and creates a new one, which
    // restarts the sound; leaving composition also releases it.
    DisposableEffect(playSound) {
        // Fire-and-forget SFX: MediaPlayer.create may return null (audio is optional).
        val player = if (playSound) {
            // runCatching turns any exception from create or start into null, so a sound failure
            // never breaks the overlay.
            runCatching { MediaPlayer.create(context, R.raw.duck_quack)?.apply { start() } }.getOrNull()
        } else {
            null
        }
        onDispose { player?.release() }
    }

    // Runs once per entry into composition: 100 ms fade in, 900 ms hold, 100 ms fade out, about
    // 1.1 s in all; afterwards the card stays composed at alpha 0.
    LaunchedEffect(Unit) {
        visible.animateTo(1f, animationSpec = tween(100))
        delay(900)
        visible.animateTo(0f, animationSpec = tween(100))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clearAndSetSemantics {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth(0.94f)
                .graphicsLayer {
                    alpha = visible.value
                    // Scale follows the fade: 0.84 at visible 0, 0.92 at 0.5, 1.0 when fully
                    // shown.
                    val scale = if (reducedMotion) 1f else 0.84f + 0.16f * visible.value
                    scaleX = scale
                    scaleY = scale
                },
        ) {
            Text(
                text = "CUACK!",
                style = TextStyle(
                    color = Color.Yellow,
                    fontSize = 46.sp,
                    fontWeight = FontWeight.Black,
                    shadow = Shadow(Color.Black, Offset(0f, 2f), 4f),
                ),
                modifier = Modifier,
            )
            Image(
                painter = painterResource(R.drawable.duck_surprise),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** A meteor shower across the screen. */
@Composable
fun ShootingStarsOverlay() {
    val reducedMotion = !ValueAnimator.areAnimatorsEnabled()
    val clock = remember { Animatable(0f) }

    // One clock covers the whole shower: shooters start every ~90 ms and each
    // takes 1.25 s to fly across, so everything is settled after about 2.3 s.
    LaunchedEffect(Unit) {
        clock.animateTo(2.3f, animationSpec = tween(2300, easing = LinearEasing))
    }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .clearAndSetSemantics {},
    ) {
        // The linear 2300 ms tween to 2.3 makes t read directly as seconds elapsed.
        val t = clock.value
        // Fade in over the first 0.12 s and out over the last 0.2 s.
        val alpha = min(
            (t / 0.12f).coerceIn(0f, 1f),
            ((2.3f - t) / 0.2f).coerceIn(0f, 1f),
        )
        // The clock keeps running, but the single centred star is drawn fully opaque because alpha
        // is not applied to it.
        if (reducedMotion) {
            drawStar(center, 44.dp.toPx(), Color.Yellow)
            return@Canvas
        }

        // Paths start 90 dp left of the screen and end 90 dp past the right edge, so shooters
        // enter and leave off-screen.
        val overscroll = 90.dp.toPx()
        // Converts the flight slope to degrees: each shooter drops 0.4 of the height while
        // crossing the width plus both overscrolls, so the tail can be turned to match.
        val angle = kotlin.math.atan2(
            (size.height * 0.4f).toDouble(),
            (size.width + overscroll * 2).toDouble(),
        ).toFloat() * 180f / kotlin.math.PI.toFloat()

        // Shooter i starts 0.09·i s late; the last one (i = 8) starts at 0.72 s and lands at 1.97
        // s, before the fade-out ends.
        repeat(9) { i ->
            val localT = ((t - 0.09f * i) / 1.25f).coerceIn(0f, 1f)
            // Squaring makes each shooter accelerate: halfway through its time (localT 0.5) it has
            // covered a quarter of the path.
            val progress = localT * localT // ease-in flight
            val start = Offset(
                x = -overscroll + (size.width + overscroll * 2) * progress,
                y = size.height * (0.04f + 0.055f * i + 0.4f * progress),
            )
            // The tail is laid 64 dp behind the head along x and then rotated about the head, so
            // it trails along the path, fading from transparent to white.
            rotate(angle, pivot = start) {
                val end = start - Offset(64.dp.toPx(), 0f)
                drawLine(
                    brush = Brush.linearGradient(
                        colors = listOf(Color.Transparent, Color.Cyan.copy(alpha = alpha), Color.White.copy(alpha = alpha)),
                        start = end,
                        end = start,
                    ),
                    start = end,
                    end = start,
                    strokeWidth = 3.dp.toPx(),
                    cap = StrokeCap.Round,
                )
                // Radii cycle through 9, 11 and 13 dp; even-numbered shooters are yellow, odd ones
                // white.
                drawStar(start, (9 + (i % 3) * 2).dp.toPx(), (if (i % 2 == 0) Color.Yellow else Color.White).copy(alpha = alpha))
            }
        }
    }
}

/**
 * Builds ten vertices 36° apart, alternating the outer radius and 0.43 of it, starting at −90° so
 * the first point is straight up on screen.
 */
private fun DrawScope.drawStar(center: Offset, radius: Float, color: Color) {
    val path = Path()
    val inner = radius * 0.43f
    repeat(10) { i ->
        val angle = (Math.PI * i / 5) - Math.PI / 2
        val r = if (i % 2 == 0) radius else inner
        val point = Offset(
            center.x + cos(angle).toFloat() * r,
            center.y + sin(angle).toFloat() * r,
        )
        if (i == 0) path.moveTo(point.x, point.y) else path.lineTo(point.x, point.y)
    }
    path.close()
    drawPath(path, color)
}

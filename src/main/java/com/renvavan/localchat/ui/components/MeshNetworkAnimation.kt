/*
 * Draws an animated diagram on a Compose Canvas: three phones joined by Bluetooth in a lower band,
 * and a second route through an internet node to a far contact in an upper band that fills with
 * color as mqttEnabled turns on. A frame loop advances a shared time value only while the
 * lifecycle is resumed, system animators are enabled and the canvas has window bounds. The draw
 * pass takes that time modulo fixed cycle lengths to place moving packets and arrival glows.
 * Private helpers draw text labels and packet icons and shape progress with an easing curve.
 */
package com.renvavan.localchat.ui.components

import android.animation.ValueAnimator
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.delay

@Composable
fun MeshNetworkAnimation(mqttEnabled: Boolean) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current lifecycle state so the first composition already knows whether to
    // run frames before any event arrives.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    // When false, packets and glows are skipped and the route color tween gets a zero duration.
    var motion by remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    DisposableEffect(lifecycle) {
        // Every lifecycle event re-reads both the state and the animator setting, so a setting
        // changed while paused is picked up on return.
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            motion = ValueAnimator.areAnimatorsEnabled()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Starts false, so no frames tick until layout reports non-empty bounds.
    var visible by remember { mutableStateOf(false) }
    var time by remember { mutableFloatStateOf(0f) }
    // Keyed on all three flags, the effect restarts when any of them changes; if one is false, the
    // restarted effect returns at once and time stays frozen.
    LaunchedEffect(resumed, motion, visible) {
        if (!resumed || !motion || !visible) return@LaunchedEffect
        // Zero marks the first frame after a restart, which only records its timestamp, so a
        // paused gap is never added to time.
        var last = 0L
        while (true) {
            // Example: timestamps 1_000_000_000 and 1_050_000_000 add 0.05 s, while a 2 s gap
            // between frames adds only 0.1 s.
            withFrameNanos { current ->
                // Advance at most 0.1 s per frame so long pauses don't jump the animation.
                if (last != 0L) time += (current - last).coerceAtMost(100_000_000L) / 1_000_000_000f
                last = current
                // If animators get disabled mid-loop, this changes a key of the effect, which then
                // restarts and stops ticking.
                motion = ValueAnimator.areAnimatorsEnabled()
            }
            // The 33 ms sleep keeps updates near 30 per second.
            delay(33L)
        }
    }

    val target = if (mqttEnabled) 1f else 0f
    // Runs from 0 to 1 over 750 ms, or jumps when motion is off; it scales the route color, the
    // upper band tint, the solid route strokes, internet packets and the far phone glow.
    val activation by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(if (motion) 750 else 0),
        label = "Ruta de internet",
    )
    val dark = LocalIsDarkTheme.current
    Canvas(
        Modifier
            .fillMaxWidth()
            .height(370.dp)
            .onGloballyPositioned { visible = !it.boundsInWindow().isEmpty }
            .semantics {
                // The spoken text changes with mqttEnabled so screen readers hear whether the
                // internet route is on.
                contentDescription = "Tu móvil conecta por Bluetooth con otro móvil y un contacto cercano. Una segunda ruta conecta por internet con un contacto lejano. " +
                    if (mqttEnabled) "Ruta de internet activada." else "Ruta de internet en gris, desactivada."
            },
    ) {
        val w = size.width; val h = size.height
        val ink = Color(if (dark) 0xFF59ADFF else 0xFF1F6EE0)
        val active = Color(if (dark) 0xFF4DD6B5 else 0xFF058C6E)
        val inactive = Color(if (dark) 0xFF777D89 else 0xFFA6ADB8)
        val body = Color(if (dark) 0xFFE6EAF0 else 0xFF29364A)
        val screen = if (dark) Color(0xFF1F2633) else Color.White
        // Nodes sit at fractions of the canvas: the three phones share y = 0.70h, the internet
        // node and far contact share y = 0.23h.
        val you = Offset(w * 0.17f, h * 0.70f)
        val peer = Offset(w * 0.50f, you.y)
        val near = Offset(w * 0.83f, you.y)
        val cloud = Offset(w * 0.27f, h * 0.23f)
        val far = Offset(w * 0.78f, cloud.y)
        // Example: activation 0.5 gives a color halfway between the gray and the green.
        val routeColor = lerp(inactive, active, activation)
        val band = CornerRadius(20.dp.toPx())

        drawRoundRect(inactive.copy(alpha = .06f), Offset(0f, h * .02f), Size(w, h * .39f), band)
        // Same rectangle as the gray band, tinted by activation, so it is invisible when the route
        // is off.
        drawRoundRect(active.copy(alpha = .07f * activation), Offset(0f, h * .02f), Size(w, h * .39f), band)
        drawRoundRect(ink.copy(alpha = .06f), Offset(0f, h * .54f), Size(w, h * .39f), band)
        label("MÁS LEJOS", Offset(16.dp.toPx(), h * .02f + 18.dp.toPx()), inactive, 10f, Paint.Align.LEFT)
        label("A TU ALREDEDOR", Offset(w - 16.dp.toPx(), h * .54f + 18.dp.toPx()), ink, 10f, Paint.Align.RIGHT)

        // Wider than half a phone body (17 dp), so lines and Bluetooth packets stop just short of
        // each phone outline.
        val half = 21.dp.toPx()
        drawLine(ink.copy(alpha=.28f), you + Offset(half, 0f), peer - Offset(half, 0f), 2.dp.toPx(), cap = StrokeCap.Round)
        drawLine(ink.copy(alpha=.28f), peer + Offset(half, 0f), near - Offset(half, 0f), 2.dp.toPx(), cap = StrokeCap.Round)

        // The curve starts above your phone, bends out toward the left edge through c1 and c2, and
        // ends left of the internet node at c3.
        val c0 = you - Offset(0f, 33.dp.toPx())
        val c1 = Offset(you.x, h * .43f)
        val c2 = Offset(8.dp.toPx(), cloud.y)
        val c3 = cloud - Offset(33.dp.toPx(), 0f)
        val curve = Path().apply { moveTo(c0.x, c0.y); cubicTo(c1.x,c1.y,c2.x,c2.y,c3.x,c3.y) }
        val cornerStart = cloud + Offset(33.dp.toPx(), 0f)
        val cornerEnd = far - Offset(22.dp.toPx(), 0f)
        val corner = Path().apply { moveTo(cornerStart.x, cornerStart.y); lineTo(cornerEnd.x, cornerEnd.y) }
        // Each route is drawn twice: a dashed gray stroke always, then a solid stroke whose alpha
        // follows activation so it fades in over the gray.
        listOf(curve, corner).forEach {
            drawPath(it, inactive.copy(alpha=.35f), style=Stroke(1.5.dp.toPx(), cap=StrokeCap.Round, pathEffect=PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 6.dp.toPx()))))
            drawPath(it, active.copy(alpha=.44f * activation), style=Stroke(2.dp.toPx(), cap=StrokeCap.Round))
        }

        // Example: time 7.0 gives ble 1.4 and net 0.2, so a Bluetooth packet is on the first hop
        // and no internet packet shows.
        val ble = time % 5.6f
        val net = time % 6.8f
        if (motion) {
            // Each hop maps its 1.4 s window to 0..1 and eases it; ble 1.2 gives (0.7 / 1.4) =
            // 0.5, which smooth leaves at 0.5.
            if (ble in 0.5f..1.9f) packet(you + Offset(half,0f), peer - Offset(half,0f), smooth((ble-.5f)/1.4f), ink, 1f)
            if (ble in 2.4f..3.8f) packet(peer + Offset(half,0f), near - Offset(half,0f), smooth((ble-2.4f)/1.4f), ink, 1f)
            if (net in .5f..2.7f) {
                // The internet leg lasts 2.2 s from net 0.5; its position comes from the Bézier
                // below, not from a straight line.
                val t = smooth((net-.5f)/2.2f)
                val mt = 1f-t
                // Point on the cubic Bézier curve to the internet node.
                val p = c0*(mt*mt*mt)+c1*(3f*mt*mt*t)+c2*(3f*mt*t*t)+c3*(t*t*t)
                // Passing p as both ends pins the packet at the curve point, while t still drives
                // its fade in and out.
                packet(p,p,t,active,activation)
            }
            // The straight leg to the far contact starts 0.4 s after the curve leg ends.
            if (net in 3.1f..4.8f) { packet(cornerStart,cornerEnd,smooth((net-3.1f)/1.7f),active,activation) }
        }

        // Draws a phone centered on p; glow above zero adds a halo and a check badge whose alpha
        // equals glow.
        fun phone(p: Offset, c: Color, glow: Float) {
            val tl = p - Offset(17.dp.toPx(),30.dp.toPx())
            if (glow > 0) drawRoundRect(c.copy(alpha=.12f*glow), tl-Offset(7.dp.toPx(),7.dp.toPx()), Size(48.dp.toPx(),74.dp.toPx()), CornerRadius(15.dp.toPx()))
            drawRoundRect(screen, tl, Size(34.dp.toPx(),60.dp.toPx()), CornerRadius(8.dp.toPx()))
            drawRoundRect(c, tl, Size(34.dp.toPx(),60.dp.toPx()), CornerRadius(8.dp.toPx()), style=Stroke(1.7.dp.toPx()))
            drawRoundRect(c, p-Offset(6.dp.toPx(),26.dp.toPx()), Size(12.dp.toPx(),3.dp.toPx()), CornerRadius(2.dp.toPx()))
            drawRoundRect(c, p-Offset(8.dp.toPx(),5.dp.toPx()), Size(16.dp.toPx(),12.dp.toPx()), CornerRadius(4.dp.toPx()))
            drawLine(c,p+Offset(-4.dp.toPx(),5.dp.toPx()),p+Offset(-7.dp.toPx(),9.dp.toPx()),2.dp.toPx());drawLine(c.copy(alpha=.35f),p+Offset(-6.dp.toPx(),25.dp.toPx()),p+Offset(6.dp.toPx(),25.dp.toPx()),1.5.dp.toPx())
            if (glow>0) { val badge = p+Offset(16.dp.toPx(),-22.dp.toPx()); drawCircle(c.copy(alpha=glow),8.dp.toPx(),badge); drawLine(Color.White.copy(alpha=glow),badge+Offset(-4.dp.toPx(),0f),badge+Offset(-1.dp.toPx(),3.dp.toPx()),1.5.dp.toPx()); drawLine(Color.White.copy(alpha=glow),badge+Offset(-1.dp.toPx(),3.dp.toPx()),badge+Offset(4.dp.toPx(),-3.dp.toPx()),1.5.dp.toPx()) }
        }
        // Glows start when the matching packet arrives: the peer at ble 1.9 for 0.5 s, the near
        // contact at 3.8 for 1 s, the far contact at net 4.8 for 1.1 s scaled by activation; your
        // phone never glows.
        phone(you, ink, 0f); phone(peer, ink.copy(alpha=.75f), if(motion) arrival(ble,1.9f,.5f) else 0f); phone(near, ink, if(motion) arrival(ble,3.8f,1f) else 0f); phone(far, routeColor, if(motion) arrival(net,4.8f,1.1f)*activation else 0f)

        // Internet node: soft backdrop with a globe outline on top.
        drawOval(routeColor.copy(alpha=.25f), cloud-Offset(27.dp.toPx(),9.dp.toPx()), Size(54.dp.toPx(),27.dp.toPx()))
        drawCircle(routeColor.copy(alpha=.25f), 17.dp.toPx(), cloud-Offset(4.dp.toPx(),7.dp.toPx()))
        drawCircle(routeColor, 10.dp.toPx(), cloud, style=Stroke(1.5.dp.toPx())); drawOval(routeColor, cloud-Offset(5.dp.toPx(),10.dp.toPx()), Size(10.dp.toPx(),20.dp.toPx()), style=Stroke(1.dp.toPx())); drawLine(routeColor, cloud-Offset(10.dp.toPx(),0f), cloud+Offset(10.dp.toPx(),0f), 1.dp.toPx())
        label("Internet", cloud+Offset(0f,41.dp.toPx()), body); label("Contacto lejano", far+Offset(0f,47.dp.toPx()), body); label("Tu móvil", you+Offset(0f,45.dp.toPx()), body); label("Otro móvil", peer+Offset(0f,45.dp.toPx()), body); label("Contacto", near+Offset(0f,45.dp.toPx()), body); label("Bluetooth", Offset(w*.68f,h*.49f), ink)
        // Legend row at 0.98h: a dot for the nearby route and a dot in routeColor for the optional
        // internet route.
        drawCircle(ink,3.dp.toPx(),Offset(w*.17f,h*.98f)); label("Cerca",Offset(w*.17f+8.dp.toPx(),h*.98f),body.copy(alpha=.7f),10f,Paint.Align.LEFT); drawCircle(routeColor,3.dp.toPx(),Offset(w*.50f,h*.98f)); label("Internet opcional",Offset(w*.50f+8.dp.toPx(),h*.98f),body.copy(alpha=.7f),10f,Paint.Align.LEFT)
    }
}

/**
 * Text size is points times density, so it follows screen density rather than font scale; the y
 * shift by -(ascent + descent) / 2 centers the text vertically on p.
 */
private fun DrawScope.label(text: String, p: Offset, color: Color, points: Float = 11f, align: Paint.Align = Paint.Align.CENTER) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color.toArgb(); textSize = points * density; textAlign = align; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    drawContext.canvas.nativeCanvas.drawText(text, p.x, p.y - (paint.ascent()+paint.descent())/2, paint)
}
/**
 * Opacity ramps over the first and last 14% of the trip: t 0.07 gives a = 0.5 times opacity, and t
 * between 0.14 and 0.86 gives full opacity. It returns without drawing at t 0 or 1, or when
 * opacity is 0; otherwise the position is a straight blend from from to to.
 */
private fun DrawScope.packet(from: Offset, to: Offset, t: Float, color: Color, opacity: Float) {
    val a = (minOf(t,1f-t)/.14f).coerceIn(0f,1f)*opacity; if (a<=0f) return; val p = from+(to-from)*t
    drawCircle(color.copy(alpha=.08f*a),13.dp.toPx(),p); drawRoundRect(color.copy(alpha=a),p-Offset(9.dp.toPx(),7.dp.toPx()),Size(18.dp.toPx(),14.dp.toPx()),CornerRadius(5.dp.toPx())); drawCircle(Color.White.copy(alpha=a),2.5.dp.toPx(),p-Offset(0f,2.dp.toPx()),style=Stroke(1.dp.toPx())); drawRoundRect(Color.White.copy(alpha=a),p-Offset(3.dp.toPx(),0f),Size(6.dp.toPx(),4.dp.toPx()),CornerRadius(1.dp.toPx()))
}
// Half-sine pulse while time lies in [start, start + duration].
private fun arrival(time: Float, start: Float, duration: Float) = if (time in start..(start+duration)) sin((time-start)/duration*PI).toFloat() else 0f
/**
 * Smoothstep 3t² − 2t³ has zero slope at both ends, so packets ease in and out; 0.25 maps to
 * 0.15625 and 0.5 stays 0.5.
 */
private fun smooth(t: Float) = t*t*(3f-2f*t)

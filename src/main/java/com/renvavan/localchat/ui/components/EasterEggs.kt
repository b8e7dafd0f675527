/*
 * Decides whether a short text is made only of emoji and draws the full-screen animated effects.
 * EasterEggOverlay reads the active effect and a trigger id from EasterEggManager. It shows the
 * matching overlay, keyed by the trigger id so that a new trigger restarts it, and clears that
 * effect after a fixed delay. Each overlay builds its random particles once in remember, runs an
 * Animatable clock up from zero in a LaunchedEffect, and recomputes every position from that clock
 * on each frame. The nudge effect is drawn separately by shakeOnNudge, which animates toward
 * EasterEggManager.shakeAmount whenever that value rises.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotateRad
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.BreakIterator
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

/** Parte el texto en grafemas (lo que el usuario ve como un solo carácter). */
fun graphemes(text: String): List<String> {
    // Each pair of consecutive boundaries from the character iterator gives one grapheme. For
    // empty text, first() returns 0 and next() returns DONE at once, so the list is empty.
    val iterador = BreakIterator.getCharacterInstance()
    iterador.setText(text)
    val lista = ArrayList<String>()
    var inicio = iterador.first()
    var fin = iterador.next()
    while (fin != BreakIterator.DONE) {
        lista.add(text.substring(inicio, fin))
        inicio = fin
        fin = iterador.next()
    }
    return lista
}

// Símbolo "otro" o dentro de los bloques habituales de emoji y pictogramas.
private fun pareceEmoji(cp: Int): Boolean =
    Character.getType(cp) == Character.OTHER_SYMBOL.toInt() ||
        cp in 0x1F000 until 0x1FB00 ||
        cp in 0x2600 until 0x27C0 ||
        cp in 0x2B00 until 0x2C00

/**
 * Only the first code point decides the kind. A code point at or below 9100 passes only when the
 * grapheme has more than one code point. For example, "©" (169) alone is rejected, but "©"
 * followed by U+FE0F is two code points and is accepted. "❤" (10084) is accepted on its own.
 */
private fun esEmoji(g: String): Boolean {
    if (g.isEmpty()) return false
    val cp = g.codePointAt(0)
    if (!pareceEmoji(cp)) return false
    // Los símbolos bajos solo cuentan como emoji si llevan selector o modificador detrás.
    return cp > 9100 || g.codePointCount(0, g.length) > 1
}

/**
 * Surrounding whitespace is trimmed first, so " 😀 " still counts as one emoji.
 */
fun String.isSingleEmoji(): Boolean {
    val lista = graphemes(trim())
    return lista.size == 1 && esEmoji(lista[0])
}

/**
 * Allows one to three graphemes. A space between emoji is a grapheme of its own and fails esEmoji,
 * so "😀 😀" returns false.
 */
fun String.isOnlyEmojis(): Boolean {
    val lista = graphemes(trim())
    return lista.isNotEmpty() && lista.size <= 3 && lista.all { esEmoji(it) }
}

@Composable
private fun FloatingHeartsOverlay(emoji: String) {
    // The 30 particles live in remember so that they keep their random values across the
    // recompositions caused by every clock frame.
    val particles = remember {
        List(30) {
            HeartParticle(
                Random.nextDouble(0.05, 0.95).toFloat(),
                Random.nextDouble(28.0, 56.0).toFloat(),
                Random.nextDouble(2.0, 3.2).toFloat(),
                Random.nextDouble(0.0, 0.6).toFloat(),
                Random.nextDouble(-30.0, 30.0).toFloat()
            )
        }
    }
    // The clock goes linearly from 0 to 4 over 4000 ms, so its value is the elapsed seconds,
    // compared against each particle's delay and speed.
    val reloj = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        reloj.animateTo(4f, tween(4000, easing = LinearEasing))
    }
    val density = LocalDensity.current
    // BoxWithConstraints gives the available size in pixels, and particle x fractions are scaled
    // by the width.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val alto = constraints.maxHeight.toFloat()
        val ancho = constraints.maxWidth.toFloat()
        val margenAbajo = with(density) { 40.dp.toPx() }
        val margenArriba = with(density) { 60.dp.toPx() }
        particles.forEach { p ->
            val resto = 1f - ((reloj.value - p.delay) / p.speed).coerceIn(0f, 1f)
            // Suavizado de salida: sube rápido y frena al final.
            val progreso = 1f - resto * resto
            // Travel runs from 40dp below the bottom edge to 60dp above the top edge. With delay
            // 0.5, speed 2.5 and clock 1.75: (1.25 / 2.5) = 0.5, so resto is 0.5 and progreso is
            // 0.75. The heart is then three quarters of the way up with alpha 0.25.
            val inicio = alto + margenAbajo
            val y = inicio + (-margenArriba - inicio) * progreso
            // The sideways drift in dp grows with progreso, so each heart starts at its base
            // column and ends shifted by xOffset.
            val x = p.x * ancho + with(density) { p.xOffset.dp.toPx() } * progreso
            Text(
                emoji,
                modifier = Modifier
                    .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                    .alpha(1f - progreso),
                style = TextStyle(fontSize = p.size.sp)
            )
        }
    }
}

@Composable
private fun ConfettiOverlay() {
    // 75 pieces, each taking one of the eight colours at random.
    val pieces = remember {
        val colores = listOf(
            Color(0xFFFF3B30),
            Color(0xFFFF9500),
            Color(0xFFFFCC00),
            Color(0xFF34C759),
            Color(0xFF007AFF),
            Color(0xFFAF52DE),
            Color(0xFFFF2D55),
            Color(0xFF32ADE6)
        )
        List(75) {
            ConfettiPiece(
                Random.nextDouble(0.02, 0.98).toFloat(),
                colores.random(),
                Random.nextDouble(8.0, 18.0).toFloat(),
                Random.nextBoolean(),
                Random.nextDouble(3.2, 4.6).toFloat(),
                Random.nextDouble(0.0, 0.8).toFloat(),
                Random.nextDouble(360.0, 1080.0).toFloat()
            )
        }
    }
    // The clock runs to 5.4 s, which is above any delay plus speed (each below 0.8 + 4.6). Every
    // piece therefore reaches t = 1 and leaves the screen.
    val reloj = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        reloj.animateTo(5.4f, tween(5400, easing = LinearEasing))
    }
    val density = LocalDensity.current
    val margenArriba = with(density) { 180.dp.toPx() }
    val escalonado = with(density) { 200.dp.toPx() }
    Canvas(Modifier.fillMaxSize()) {
        pieces.forEach { p ->
            val t = ((reloj.value - p.delay) / p.speed).coerceIn(0f, 1f)
            // Cada papelillo arranca más arriba cuanto mayor es su retardo.
            val inicio = -margenArriba - p.delay * escalonado
            val y = inicio + (size.height + escalonado - inicio) * t
            val x = p.x * size.width
            // Scales the size in dp by the density factor to get pixels.
            val lado = density.density * p.size
            if (p.isCircle) {
                drawCircle(p.color, radius = lado / 2f, center = Offset(x, y))
            } else {
                // Grados a radianes.
                val angulo = p.rotation * t * 0.017453292f
                // Rotation is about the piece's own centre, so the rectangle spins in place.
                rotateRad(angulo, Offset(x, y)) {
                    dibujarPapelillo(p.color, x, y, lado, lado * 0.5f)
                }
            }
        }
    }
}

/**
 * Draws a rectangle centred on (cx, cy). The caller passes a height of half the width.
 */
private fun DrawScope.dibujarPapelillo(color: Color, cx: Float, cy: Float, w: Float, h: Float) {
    drawRect(color, topLeft = Offset(cx - w / 2f, cy - h / 2f), size = Size(w, h))
}

@Composable
private fun WalkieCallingOverlay() {
    val escala = remember { Animatable(0.8f) }
    val anillo = remember { Animatable(0f) }
    val opacidad = remember { Animatable(1f) }
    // Goes from 0 to 3 over 2100 ms, giving three ring pulses of 700 ms each.
    LaunchedEffect(Unit) {
        anillo.animateTo(3f, tween(2100, easing = LinearEasing))
    }
    // A 350 ms pop-in, a 1050 ms hold and a 350 ms fade out make 1750 ms in total. That ends just
    // before the 1800 ms clear in EasterEggOverlay.
    LaunchedEffect(Unit) {
        escala.animateTo(1f, tween(350))
        delay(1050)
        opacidad.animateTo(0f, tween(350))
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.alpha(opacidad.value),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(contentAlignment = Alignment.Center) {
                // Parte fraccionaria: el anillo se expande y se desvanece en cada vuelta.
                val fase = anillo.value - anillo.value.toInt()
                Box(
                    Modifier
                        .size((70 + 60 * fase).dp)
                        .alpha((1f - fase) * 0.8f)
                        .border(4.dp, Color(0xFF34C759).copy(alpha = 0.4f), CircleShape)
                )
                Box(
                    Modifier
                        .size((80 * escala.value).dp)
                        .background(
                            Brush.linearGradient(listOf(Color(0xFF34C759), Color(0xFF30B0C7))),
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Call,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = Color.White
                    )
                }
            }
            Text(
                "Llamada Walkie-Talkie",
                style = TextStyle(color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            )
        }
    }
}

@Composable
fun EasterEggOverlay() {
    val efecto by EasterEggManager.activeEffect.collectAsState()
    val disparo by EasterEggManager.triggerId.collectAsState()
    // key(disparo) throws away and rebuilds the overlay whenever the trigger id changes.
    // LaunchedEffect(disparo) restarts the clear timer in the same way, so a repeated trigger of
    // the same effect starts over. Each timer passes the effect it was started for to clear.
    when (val e = efecto) {
        is EasterEggType.Duck -> {
            key(disparo) { DuckSurpriseOverlay(e.playSound) }
            LaunchedEffect(disparo) {
                delay(1150)
                EasterEggManager.clear(e)
            }
        }
        EasterEggType.ShootingStars -> {
            key(disparo) { ShootingStarsOverlay() }
            LaunchedEffect(disparo) {
                delay(2300)
                EasterEggManager.clear(e)
            }
        }
        is EasterEggType.Hearts -> {
            key(disparo) { FloatingHeartsOverlay(e.emoji) }
            LaunchedEffect(disparo) {
                delay(4000)
                EasterEggManager.clear(e)
            }
        }
        EasterEggType.Confetti -> {
            key(disparo) { ConfettiOverlay() }
            LaunchedEffect(disparo) {
                // Waits 6000 ms, which leaves 600 ms after the 5.4 s confetti clock has finished.
                delay(6000)
                EasterEggManager.clear(e)
            }
        }
        EasterEggType.WalkieRing -> {
            key(disparo) { WalkieCallingOverlay() }
            LaunchedEffect(disparo) {
                delay(1800)
                EasterEggManager.clear(e)
            }
        }
        // El zarandeo lo aplica shakeOnNudge sobre el contenido.
        EasterEggType.Nudge -> {}
        null -> {}
        else -> {}
    }
}

/**
 * The shake runs only when shakeAmount increases. Starting from the current value means the first
 * composition does not shake.
 */
@Composable
fun Modifier.shakeOnNudge(): Modifier {
    val objetivo by EasterEggManager.shakeAmount.collectAsState()
    val animado = remember { Animatable(EasterEggManager.shakeAmount.value) }
    // If the target rises again mid-shake, the effect restarts and animates on from the current
    // value.
    LaunchedEffect(objetivo) {
        if (objetivo > animado.value) {
            animado.animateTo(objetivo, tween(620))
        }
    }
    // The shake is 11dp at most horizontally. Vertically it is 45% of that, at 1.35 times the
    // frequency.
    val amplitud = with(LocalDensity.current) { 11.dp.toPx() }
    val sacudidas = 4f
    return offset {
        val v = animado.value
        // Across one unit of v, sin(v·π·4) completes two full cycles. A change from 0 to 1 over
        // 620 ms therefore gives two side-to-side swings, and the offset returns to zero once the
        // animation stops.
        val dx = if (animado.isRunning) amplitud * sin(v * PI * sacudidas).toFloat() else 0f
        val dy = if (animado.isRunning) amplitud * 0.45f * cos(v * PI * sacudidas * 1.35).toFloat() else 0f
        IntOffset(dx.roundToInt(), dy.roundToInt())
    }
}

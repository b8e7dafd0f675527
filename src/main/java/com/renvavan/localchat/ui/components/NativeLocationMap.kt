/*
 * Draws a self-contained local map on a Compose Canvas: a flat projection around a view centre,
 * with a metre grid, the own position, the selected point with its title and a north arrow. The
 * view centre is taken from a dragged or recentred value, else the selected point, else the own
 * position; with none of these it shows a message and a wireless-settings button instead. Gestures
 * change three remembered states (centre, metres per pixel, rotation), and drawing and
 * tap-to-coordinates both read them through the paired projection functions. The label lambdas are
 * shared button content.
 */
package com.renvavan.localchat.ui.components

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * Typed as RowScope content so each Button can take it directly through its content parameter.
 */
internal val CenterTextContent: @Composable RowScope.() -> Unit = {
    Text("Centrar")
}

internal val SettingsTextContent: @Composable RowScope.() -> Unit = {
    Text("Ajustes de red")
}

internal val NorthTextContent: @Composable RowScope.() -> Unit = {
    Text("Norte")
}

// Metros por grado de latitud (aproximación local, suficiente para unos pocos kilómetros).
private const val METERS_PER_DEG = 111_320.0

/**
 * Plano dibujado a mano (sin teselas ni librería de mapas): una proyección local centrada en el
 * punto elegido o en la posición propia, con rejilla de 100 m. Arrastrar desplaza, pellizcar
 * amplía y gira; un toque elige el punto.
 */
@Composable
fun NativeLocationMap(
    latitude: Double?,
    longitude: Double?,
    title: String,
    originLat: Double?,
    originLon: Double?,
    modifier: Modifier,
    onSelect: (Double, Double) -> Unit
) {
    // Read during composition because the settings click handler cannot read composition locals.
    val context = LocalContext.current
    // Centro de la vista: el punto elegido o el propio hasta que el arrastre o "Centrar" lo fijan.
    var center by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Map scale: a larger value shows more ground per pixel, so the view is zoomed out; it starts
    // at 1 m per pixel.
    var metersPerPx by remember { mutableFloatStateOf(1f) }
    // Degrees; a positive value turns the map counterclockwise on screen, as toScreen shows.
    var rotation by remember { mutableFloatStateOf(0f) }

    // With no drag, a selected point wins over the own position; a stored centre from dragging or
    // "Centrar" wins over both.
    val viewCenter = center ?: if (latitude != null && longitude != null) latitude to longitude
                       else if (originLat != null && originLon != null) originLat to originLon else null
    // The transform detector outlives recompositions, so it reads the fallback centre through this.
    val fallback by rememberUpdatedState(viewCenter)
    // Returns before any drawing, so viewCenter is non-null in everything below.
    if (viewCenter == null) {
        // Sin GPS ni punto elegido no hay referencia que dibujar.
        Column(modifier.background(Color(0xFF1C1C1E)).padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Sin ubicación todavía. Activa el GPS o la red para situarte.", color = Color.White)
            // The new-task flag is needed because the context here may not be an Activity.
            Button(onClick = { context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }, modifier = Modifier.padding(top = 12.dp), content = SettingsTextContent)
        }
        return
    }
    // Fixed at the view centre, so east-west distances shrink with latitude: at 60° one degree of
    // longitude is about 55,660 m instead of 111,320 m.
    val cosLat = cos(Math.toRadians(viewCenter.first))

    // Pantalla (relativa al centro del lienzo) -> coordenadas, y al revés.
    fun toScreen(lat: Double, lon: Double, mid: Offset): Offset {
        // At the equator with 1 m per pixel, a longitude 0.001° east of the centre lands about 111
        // px east.
        val east = (lon - viewCenter.second) * METERS_PER_DEG * cosLat / metersPerPx
        val north = (lat - viewCenter.first) * METERS_PER_DEG / metersPerPx
        val r = Math.toRadians(rotation.toDouble())
        // Rotates (east, north) by the rotation angle, then subtracts the vertical part because
        // screen y grows downward.
        return Offset(mid.x + (east * cos(r) - north * sin(r)).toFloat(), mid.y - (east * sin(r) + north * cos(r)).toFloat())
    }
    // Exact inverse of toScreen: flips y up, rotates back by the same angle, scales to metres and
    // then to degrees.
    fun toLatLon(p: Offset, mid: Offset): Pair<Double, Double> {
        val x = (p.x - mid.x).toDouble(); val y = (mid.y - p.y).toDouble()
        val r = Math.toRadians(rotation.toDouble())
        val east = (x * cos(r) + y * sin(r)) * metersPerPx
        val north = (-x * sin(r) + y * cos(r)) * metersPerPx
        return (viewCenter.first + north / METERS_PER_DEG) to (viewCenter.second + east / (METERS_PER_DEG * cosLat))
    }

    Box(modifier.background(Color(0xFF1C1C1E))) {
        Canvas(
            Modifier.fillMaxSize()
                .pointerInput(viewCenter) {
                    detectTapGestures { p -> val (lat, lon) = toLatLon(p, Offset(size.width / 2f, size.height / 2f)); onSelect(lat, lon) }
                }
                .pointerInput(Unit) {
                    detectTransformGestures { _, pan, zoom, rot ->
                        metersPerPx = (metersPerPx / zoom).coerceIn(0.05f, 200f)
                        rotation -= rot
                        // Arrastrar mueve el plano bajo el dedo: el centro se desplaza al revés.
                        center = (center ?: fallback)?.let { cur ->
                            val r = Math.toRadians(rotation.toDouble())
                            // The pan is turned into map axes; east is negated so the plan follows
                            // the finger, while north stays positive because screen y already
                            // points down.
                            val east = -(pan.x * cos(r) - pan.y * sin(r)) * metersPerPx
                            val north = (pan.x * sin(r) + pan.y * cos(r)) * metersPerPx
                            (cur.first + north / METERS_PER_DEG) to (cur.second + east / (METERS_PER_DEG * cos(Math.toRadians(cur.first))))
                        }
                    }
                }
        ) {
            // Screen centre, the anchor for the view centre in both drawing and taps.
            val mid = Offset(size.width / 2f, size.height / 2f)
            // Rejilla de 100 m (o 1 km si se aleja mucho) alrededor del centro.
            val step = if (metersPerPx > 10f) 1000.0 else 100.0
            // Metres covered by the canvas width plus height, an overestimate of the visible span:
            // 1080 + 2000 px at 1 m/px gives 3080 m, so 30 lines per side at 100 m.
            val reach = (size.width + size.height) * metersPerPx
            val lines = (reach / step).toInt().coerceAtMost(60)
            // Runs -lines..lines, so 2·lines + 1 lines each way, all ending at the same span so
            // they form a square.
            for (i in -lines..lines) {
                val dLat = i * step / METERS_PER_DEG; val dLon = i * step / (METERS_PER_DEG * cosLat)
                val spanLat = lines * step / METERS_PER_DEG; val spanLon = lines * step / (METERS_PER_DEG * cosLat)
                val grid = Color.White.copy(alpha = 0.08f)
                // Lines of constant latitude, then lines of constant longitude, both projected so
                // they turn with the map.
                drawLine(grid, toScreen(viewCenter.first + dLat, viewCenter.second - spanLon, mid), toScreen(viewCenter.first + dLat, viewCenter.second + spanLon, mid), 1f)
                drawLine(grid, toScreen(viewCenter.first - spanLat, viewCenter.second + dLon, mid), toScreen(viewCenter.first + spanLat, viewCenter.second + dLon, mid), 1f)
            }
            // Each marker is projected only when both of its coordinates exist.
            val origin = if (originLat != null && originLon != null) toScreen(originLat, originLon, mid) else null
            val selected = if (latitude != null && longitude != null) toScreen(latitude, longitude, mid) else null
            // The green link appears only when both the own position and the selected point exist.
            if (origin != null && selected != null) drawLine(Color(0xFF34C759).copy(alpha = 0.6f), origin, selected, 2.dp.toPx())
            // Posición propia: punto azul con aro blanco.
            origin?.let {
                // Drawn halo, white ring, blue dot in that order so each smaller circle sits on
                // top.
                drawCircle(Color(0xFF007AFF).copy(alpha = 0.2f), 16.dp.toPx(), it)
                drawCircle(Color.White, 7.dp.toPx(), it)
                drawCircle(Color(0xFF007AFF), 5.dp.toPx(), it)
            }
            // Punto elegido: marca roja con su nombre.
            selected?.let {
                drawCircle(Color(0xFFFF3B30), 8.dp.toPx(), it)
                drawCircle(Color.White, 8.dp.toPx(), it, style = Stroke(2.dp.toPx()))
                // A platform Paint is used because the text goes straight to the native canvas;
                // centre alignment places the title over the marker's x.
                val paint = android.graphics.Paint().apply {
                    color = Color.White.toArgb(); textSize = 13.dp.toPx(); isAntiAlias = true
                    textAlign = android.graphics.Paint.Align.CENTER; typeface = android.graphics.Typeface.DEFAULT_BOLD
                }
                // The baseline sits 14 dp above the marker centre, clear of its 8 dp radius.
                drawContext.canvas.nativeCanvas.drawText(title, it.x, it.y - 14.dp.toPx(), paint)
            }
            // Flecha del norte arriba a la derecha, girada con el plano.
            val northBase = Offset(size.width - 28.dp.toPx(), 28.dp.toPx())
            val r = Math.toRadians(rotation.toDouble())
            // The tip is 14 dp from the base along the same direction toScreen gives north, so at
            // 0° it points straight up and at 90° to the left.
            drawLine(Color(0xFFFF3B30), northBase, Offset(northBase.x - (14.dp.toPx() * sin(r)).toFloat(), northBase.y - (14.dp.toPx() * cos(r)).toFloat()), 3.dp.toPx())
            drawCircle(Color.White, 3.dp.toPx(), northBase)
        }
        Row(Modifier.align(Alignment.BottomEnd).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Resets only the rotation; scale and centre stay as they are.
            Button(onClick = { rotation = 0f }, content = NorthTextContent)
            // Without an own position the stored centre is cleared, so the view goes back to the
            // selected point.
            Button(onClick = {
                center = if (originLat != null && originLon != null) originLat to originLon
                         else null
            }, content = CenterTextContent)
        }
    }
}

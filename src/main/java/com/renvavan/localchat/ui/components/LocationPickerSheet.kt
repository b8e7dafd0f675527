/*
 * Shows a full-screen dialog where the user picks a coordinate and a label, either by tapping a
 * map or by setting a distance and bearing from a GPS origin. The chosen point, title, mode,
 * distance and bearing live in remembered state. Map taps write latitude and longitude directly.
 * The dial and sliders change bearing or distance and then call updateSelection to recompute the
 * point. Send passes the point and title to onSend and then calls onDismiss.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * A null originLat or originLon disables the offset controls and the "Usar mi ubicación" button,
 * but the map mode stays usable.
 */
@Composable
fun LocationPickerSheet(
    originLat: Double?,
    originLon: Double?,
    onSend: (Double, Double, String) -> Unit,
    onDismiss: () -> Unit
) {
    // These start at the origin and use remember without keys, so a later change to originLat or
    // originLon does not reset an existing selection.
    var latitude by remember { mutableStateOf(originLat) }
    var longitude by remember { mutableStateOf(originLon) }
    var title by remember { mutableStateOf("Punto de encuentro") }
    var spatialMode by remember { mutableStateOf(false) }
    // Distance starts at 50 m and bearing at 0°, which moves due north. Switching to the offset
    // mode does not move the point until a control changes.
    var distanceMeters by remember { mutableFloatStateOf(50f) }
    var bearingDegrees by remember { mutableFloatStateOf(0f) }

    // Destination point at the chosen distance and bearing from the origin (great-circle formula)
    fun updateSelection() {
        // Without an origin the selection is left as it is; the offset controls are not shown in
        // that case anyway.
        if (originLat == null || originLon == null) return
        // Converts metres to an angle in radians using a 6,371 km Earth radius, so 1000 m gives
        // about 0.000157 rad.
        val angularDistance = distanceMeters / 6_371_000.0
        val bearing = Math.toRadians(bearingDegrees.toDouble())
        val lat1 = Math.toRadians(originLat)
        // With lat1 = 0 and bearing 0, this reduces to asin(sin d) = d, so 1000 m north gives
        // about 0.009° of latitude.
        val lat2 = asin(sin(lat1) * cos(angularDistance) + cos(lat1) * sin(angularDistance) * cos(bearing))
        // atan2 yields the longitude change in radians, which is converted to degrees before
        // adding it to the origin longitude in degrees.
        val lon2 = originLon + Math.toDegrees(
            atan2(
                sin(bearing) * sin(angularDistance) * cos(lat1),
                cos(angularDistance) - sin(lat1) * sin(lat2)
            )
        )
        latitude = Math.toDegrees(lat2)
        // Wraps longitude into [-180, 180); for example, 181 gives (721 % 360) - 180 = -179. The
        // +540 keeps the dividend positive so Kotlin's sign-keeping % behaves.
        longitude = (lon2 + 540) % 360 - 180
    }

    // Turning off the platform default width lets the Surface cover the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = onDismiss) { Text("Cancelar") }
                    // The !! assertions depend on this enabled check. onSend runs before
                    // onDismiss, so the caller receives the point before the dialog closes, and a
                    // blank title falls back to the default label.
                    TextButton(
                        enabled = latitude != null && longitude != null,
                        onClick = {
                            onSend(latitude!!, longitude!!, title.ifBlank { "Punto de encuentro" })
                            onDismiss()
                        }
                    ) { Text("Enviar") }
                }
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    label = { Text("Nombre de ubicación personalizada") },
                    singleLine = true
                )
                // The label names the mode the button switches to, not the current one.
                TextButton(onClick = { spatialMode = !spatialMode }) {
                    Text(
                        if (spatialMode) "Ver mapa"
                        else "Elegir en plano sin conexión"
                    )
                }
                if (spatialMode) {
                    // weight(1f) gives this area the height left between the header and the bottom
                    // button.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        if (originLat == null || originLon == null) {
                            Text("Necesitas una ubicación GPS para elegir un desplazamiento.")
                        } else {
                            // Each rotation delta is added to the bearing and wrapped to [0, 360);
                            // for example, 350 + 20 gives 10, and 5 - 10 gives 355 because of the
                            // added 360.
                            TacticalRadarDial(
                                Modifier.size(220.dp),
                                bearingDegrees,
                                false,
                                onManualRotationDelta = { delta ->
                                    bearingDegrees = (bearingDegrees + delta + 360f) % 360f
                                    updateSelection()
                                }
                            )

                            // toInt truncates, so 49.9 m shows as 49.
                            Text("Distancia: ${distanceMeters.toInt()} m · rumbo: ${bearingDegrees.toInt()}°")
                            // Distance ranges from 1 to 1000 m, and every change recomputes the
                            // point from the origin.
                            Slider(
                                value = distanceMeters,
                                onValueChange = {
                                    distanceMeters = it
                                    updateSelection()
                                },
                                valueRange = 1f..1000f
                            )
                            // This slider and the dial write the same bearingDegrees, so moving
                            // one also moves the other.
                            Slider(
                            value = bearingDegrees,
                            onValueChange = {
                                bearingDegrees = it
                                updateSelection()
                            },
                            valueRange = 0f..359f
                            )
                        }
                    }
                } else {
                    Text(
                        text = "Toca el mapa para elegir un punto.",
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                    // Taps replace the point without changing distance or bearing, so the next
                    // offset change discards a tapped point.
                    NativeLocationMap(
                        latitude = latitude,
                        longitude = longitude,
                        title = title,
                        originLat = originLat,
                        originLon = originLon,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        onSelect = { lat, lon ->
                            latitude = lat
                            longitude = lon
                        }
                    )
                }
                // Resets only the point to the origin; distance, bearing and title keep their
                // values.
                TextButton(
                    enabled = originLat != null && originLon != null,
                    onClick = {
                        latitude = originLat
                        longitude = originLon
                    }
                ) { Text("Usar mi ubicación") }
            }
        }
    }
}

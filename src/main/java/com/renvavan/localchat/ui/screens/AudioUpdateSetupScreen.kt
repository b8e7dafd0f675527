/*
 * Shows a one-time dialog where the user picks a voice-note transfer quality and then reads how
 * messages travel over Bluetooth and MQTT, with a switch to turn MQTT on. AudioUpdateSetupDialog
 * runs two steps inside SetupDialog. The first button press writes the chosen quality to
 * SharedPreferences and moves to the explanation step. The second press pushes the MQTT choice
 * into BLEManager, sets the completion flag and calls onSaved. NetworkExplanationContent is shared
 * by that second step and the standalone NetworkExplanationDialog, and all flow state is held in
 * rememberSaveable values so the step and choices survive activity recreation.
 */
package com.renvavan.localchat.ui.screens

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvavan.localchat.audio.VoiceTransferQuality
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.components.MeshNetworkAnimation
import com.renvavan.localchat.ui.theme.IOSSwitch

/**
 * Neither back nor an outside tap closes this dialog. The caller learns it is finished only
 * through onSaved, which runs on the second confirm. The completion flag is already written on the
 * first confirm, so it is stored even if the user never reaches the second step.
 */
@Composable
fun AudioUpdateSetupDialog(
    bleManager: BLEManager,
    onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
    // Starts at CLEAR's id, not at any previously stored quality. It is kept as the id string so
    // rememberSaveable can save it.
    var qualityId by rememberSaveable { mutableStateOf(VoiceTransferQuality.CLEAR.id) }
    // Seeded from BLEManager's current setting. Flipping the switch only changes this local value
    // until the second confirm applies it.
    var mqttEnabled by rememberSaveable { mutableStateOf(bleManager.isMqttServerEnabled()) }
    var showingNetworkExplanation by rememberSaveable { mutableStateOf(false) }

    // The no-op onDismiss plus dismissOnBack = false, and SetupDialog's dismissOnClickOutside =
    // false, leave the button as the only way forward.
    SetupDialog(onDismiss = {}, dismissOnBack = false) {
            // On the explanation step, back returns to the quality step. On the quality step it
            // sets a flag that is already false, so nothing visible happens.
            BackHandler {
                showingNetworkExplanation = false
            }

            if (showingNetworkExplanation) {
                TextButton(
                    onClick = { showingNetworkExplanation = false },
                    content = { Text("Volver") },
                )
                // weight(1f) gives this scrolling area whatever height is left in SetupDialog's
                // Column, which keeps the button below it on screen. It relies on the ColumnScope
                // that SetupDialog passes in.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                ) {
                    // The switch here edits only the local mqttEnabled, which also drives the
                    // animation inside the content.
                    NetworkExplanationContent(
                        mqttEnabled = mqttEnabled,
                        onMqttChanged = {
                            mqttEnabled = it
                        },
                    )
                }
            } else {
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    Icon(Icons.Default.GraphicEq, contentDescription = null, modifier = Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
                    Text("Nueva calidad de sonido", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
                    Text("Elige cómo enviar tus notas de voz. Clara es la opción predeterminada: un equilibrio entre sonido y tamaño.")
                    // fromId turns the saved id back into an entry for display, and the card's
                    // entry is stored back as its id.
                    VoiceQualityChoices(
                        selected = VoiceTransferQuality.fromId(qualityId),
                        onSelect = { qualityId = it.id },
                    )
                    Text(
                        "Solo afecta a los nuevos audios que envíes. Puedes cambiarlo después en Ajustes. " +
                            "Por Bluetooth, una calidad mayor necesita más tiempo de envío.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // One button serves both steps, and its action and label follow
            // showingNetworkExplanation.
            Button(
                onClick = {
                    if (showingNetworkExplanation) {
                        // This is the only place the MQTT choice made in this dialog reaches
                        // BLEManager.
                        bleManager.setMqttServerEnabled(mqttEnabled)
                        prefs.edit()
                            .putBoolean("ble_audio_quality_update_v1_completed", true)
                            .apply()
                        onSaved()
                    } else {
                        // Running the id through fromId and back stores an entry's id, not the raw
                        // remembered string. The same value is then written under both quality
                        // keys.
                        qualityId = VoiceTransferQuality.fromId(qualityId).id
                        prefs.edit()
                            .putString("ble_audio_transfer_quality", qualityId)
                            .putString("localchat_voice_quality", qualityId)
                            .putBoolean("ble_audio_quality_update_v1_completed", true)
                            .apply()
                        // Moving to the second step changes the button label to "Entendido", and
                        // its next press takes the first branch.
                        showingNetworkExplanation = true
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                content = { Text(if (showingNetworkExplanation) "Entendido" else "Guardar y continuar") },
            )
    }
}

@Composable
fun VoiceQualityChoices(
    selected: VoiceTransferQuality,
    onSelect: (VoiceTransferQuality) -> Unit,
) {
    // Stateless list: the caller owns the selection and receives the tapped entry through
    // onSelect.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // One card per enum entry, in declaration order. The highlighted colour, border and radio
        // state all come from the same equality test.
        VoiceTransferQuality.entries.forEach { quality ->
            Surface(
                onClick = { onSelect(quality) },
                shape = RoundedCornerShape(18.dp),
                color = if (selected == quality) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.surfaceVariant,
                border = if (selected == quality) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null,
            ) {
                Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    // A null onClick leaves the radio as an indicator only, so taps are handled by
                    // the surrounding Surface.
                    RadioButton(selected = selected == quality, onClick = null)
                    Spacer(Modifier.width(12.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(quality.title, style = MaterialTheme.typography.titleMedium)
                        // The default badge is tied to CLEAR, the same entry
                        // AudioUpdateSetupDialog starts with.
                        if (quality == VoiceTransferQuality.CLEAR) {
                            Text("PREDETERMINADA", style = MaterialTheme.typography.labelSmall)
                        }
                        Text(quality.detail, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}

/** Standalone dialog showing the network explanation with a close button. */
@Composable
fun NetworkExplanationDialog(
    mqttEnabled: Boolean,
    onMqttChanged: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Unlike the setup flow, back press and the button both call onClose. Outside taps are still
    // ignored by SetupDialog.
    SetupDialog(onDismiss = onClose) {
            // Same weight-plus-scroll layout as the setup flow, so the close button stays visible
            // however long the text is.
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                NetworkExplanationContent(mqttEnabled, onMqttChanged)
            }

            Spacer(Modifier.height(16.dp))
            Button(
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Entendido") },
            )
    }
}

/** Near full-height adaptive dialog shared by the setup flow and the network explanation. */
@Composable
private fun SetupDialog(
    onDismiss: () -> Unit,
    dismissOnBack: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Turning off usePlatformDefaultWidth lets the Surface below pick its own width instead of the
    // platform dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBack,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Order matters. The 12dp padding is the outer margin, width fills up to a 560dp cap, and
        // height takes 94% of what remains. The result is a near full-screen card on phones and a
        // bounded one on tablets.
        Surface(
            modifier = Modifier.padding(12.dp).widthIn(max = 560.dp).fillMaxWidth()
                .fillMaxHeight(0.94f),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.background,
        ) {
            // The caller's content runs in this Column's ColumnScope, which is what lets callers
            // use weight.
            Column(
                modifier = Modifier.padding(24.dp),
                content = content,
            )
        }
    }
}

/**
 * Renders the switch and the animation from mqttEnabled but persists nothing. The caller decides
 * what a change does: a local value in the setup flow, or whatever NetworkExplanationDialog's
 * caller passes.
 */
@Composable
fun NetworkExplanationContent(
    mqttEnabled: Boolean,
    onMqttChanged: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        Text("Cómo funciona LocalChat", style = MaterialTheme.typography.titleMedium)
        Text("Así viaja tu mensaje", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text("Bluetooth conecta a los móviles cercanos. MQTT añade un camino por internet.")

        Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Activar MQTT en este móvil", modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // Reports the new value through onMqttChanged. The switch shows the new
                    // position only once the caller passes the updated mqttEnabled back in.
                    IOSSwitch(checked = mqttEnabled, onCheckedChange = onMqttChanged)
                }
                Text(
                    "Usa Wi-Fi o datos móviles. Bluetooth sigue disponible.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Driven by the same flag as the switch, so toggling redraws the route as soon as
                // the caller updates its state.
                MeshNetworkAnimation(mqttEnabled = mqttEnabled)
                Spacer(Modifier.height(14.dp))
                Text("Activa el interruptor para iluminar la ruta de internet.", style = MaterialTheme.typography.bodySmall)
            }
        }

        Text("Los móviles cercanos pueden pasar el mensaje de uno a otro, sin que tengas que usar internet.")
        Text(
            "MQTT conecta zonas alejadas. Hace falta internet en ambos extremos, en el móvil del contacto o en un equipo que le sirva de puente.",
        )
        Text("Solo el destinatario puede leer el mensaje privado; los equipos intermedios lo transportan cifrado.")
        Text(
            "La animación es un ejemplo. La entrega depende de los enlaces disponibles. " +
                "Un vecino con MQTT también puede hacer de puente aunque tú lo tengas desactivado.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * A Compose settings panel that lets the user set the playback voice gain on the shared
 * AudioManager and record a short test note with a press-and-hold mic button, which then appears
 * as a playable voice bubble. Gain and gain availability are read from AudioManager state flows. A
 * take goes through startRecording and then either stopRecording, whose callback is posted to the
 * main looper, or cancelRecording. Local state tracks whether this panel started the current
 * recording, whether a take is being processed, the last preview message and an error text. On
 * dispose, the panel cancels a recording it started and stops playback of its own preview.
 */
package com.renvavan.localchat.ui.components

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.renvavan.localchat.audio.AudioManager
import com.renvavan.localchat.bluetooth.ChatMessage
import com.renvavan.localchat.bluetooth.MessageType
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun VoicePreviewSettings(audio: AudioManager) {
    val context = LocalContext.current
    val gainDb by audio.voiceGainDb.collectAsState()
    val gainAvailable by audio.gainAvailable.collectAsState()
    val preview = remember { mutableStateOf<ChatMessage?>(null) }
    val processing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Set only when startRecording really left the recorder running. Stop, cancel and dispose act
    // only when it is set, so they never touch a recording this panel did not start.
    val didRequestStart = remember { mutableStateOf(false) }
    // Routes the stopRecording callback onto the main looper before that callback writes Compose
    // state.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Cleared on dispose so late recording callbacks no longer touch state.
    val active = remember { AtomicBoolean(true) }

    // A granted result does not start recording. It only sets a hint asking the user to press and
    // hold again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        error.value = if (granted) "Mantén pulsado el micrófono para grabar." else "Activa el permiso de micrófono para probar tu voz."
    }

    DisposableEffect(Unit) {
        onDispose {
            active.set(false)
            if (didRequestStart.value) {
                audio.cancelRecording()
            }
            // Playback stops only when the player's current id equals the preview's id, so other
            // playback keeps going.
            if (audio.currentPlayingId.value == preview.value?.id) {
                audio.stopPlayback()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Amplificación de voz · +${gainDb.toInt()} dB",
            style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
        )
        Text(
            text = "Cambia cómo escuchas las notas antiguas y futuras al volver a reproducirlas. No modifica los audios que envías.",
        )
        // A range of 0 to 18 dB with 17 steps gives 19 positions, one per whole decibel, so the
        // title's toInt() shows the exact value.
        Slider(
            value = gainDb,
            onValueChange = { audio.setVoiceGainDb(it) },
            valueRange = 0f..18f,
            steps = 17,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            androidx.compose.material3.Text(
                text = "Prueba con tu voz",
                modifier = Modifier.weight(1f),
            )
            MicTactileButton(
                onPressStart = {
                    if (processing.value || audio.isRecording.value) {
                        // Presses are ignored while an earlier take is still being processed or a
                        // recording is already running.
                        return@MicTactileButton
                    }
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        error.value = null
                        audio.startRecording()
                        // Reads isRecording back instead of assuming success. If the start failed,
                        // the flag stays false and the later stop or cancel does nothing.
                        didRequestStart.value = audio.isRecording.value
                    } else {
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
                onPressStop = {
                    if (!didRequestStart.value) {
                        return@MicTactileButton
                    }
                    didRequestStart.value = false
                    processing.value = true
                    audio.stopRecording { bytes, duration ->
                        mainHandler.post {
                            // The panel may be disposed before the take is processed. In that case
                            // the result is dropped instead of writing to state that is gone.
                            if (!active.get()) {
                                return@post
                            }
                            processing.value = false
                            if (bytes != null) {
                                // The new preview replaces any earlier one. Its zero timestamp and
                                // ids mean it is used only for local playback in the bubble.
                                preview.value = ChatMessage(
                                    timestamp = 0L,
                                    senderId = 0L,
                                    recipientId = 0L,
                                    senderName = "Tu prueba",
                                    isFromMe = true,
                                    type = MessageType.VOICE,
                                    mediaData = bytes,
                                    voiceDuration = duration,
                                )
                            } else {
                                // A null byte array means the stop produced no usable audio, so
                                // the old preview stays and only the error shows.
                                error.value = "No se pudo grabar. Vuelve a intentarlo."
                            }
                        }
                    }
                },
                onPressCancel = {
                    if (!didRequestStart.value) {
                        // Cancel takes no callback, so processing is never set here and the
                        // current preview is left as it was.
                        return@MicTactileButton
                    }
                    didRequestStart.value = false
                    audio.cancelRecording()
                },
            )
        }
        Text(
            text = "Mantén pulsado y suelta para escuchar. Desliza a la izquierda para cancelar.",
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
        )
        error.value?.let {
            androidx.compose.material3.Text(text = it)
        }
        // This notice depends only on AudioManager's gain flag, not on whether a preview exists.
        if (!gainAvailable) {
            androidx.compose.material3.Text(text = "Esta nota se reproduce sin amplificar porque no se pudo procesar.")
        }
        val message = preview.value
        if (message != null) {
            // The formatter is remembered so it is not rebuilt on every recomposition while a
            // preview is shown.
            val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
            MediaMessageBubble(
                msg = message,
                timeFormat = timeFormat,
            )
        }
    }
}

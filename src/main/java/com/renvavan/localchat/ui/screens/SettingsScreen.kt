/*
 * Builds the settings screen as a scrolling column of grouped sections. Each setting takes its
 * starting value from the shared preferences file, the BLE manager, its MQTT bridge or the sound
 * and audio singletons, and each change is written back to the place it came from. Boolean flags
 * in remembered state decide which modal sheet is open, and a sheet closes when its flag is
 * cleared. A recording overlay floats over the column while the audio manager reports a recording.
 * PickerSheet gives the common dialog frame that all five picker sheets share.
 */
package com.renvavan.localchat.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renvavan.localchat.audio.AudioManager
import com.renvavan.localchat.audio.SoundEffectsManager
import com.renvavan.localchat.audio.SoundProfile
import com.renvavan.localchat.audio.SpeechManager
import com.renvavan.localchat.audio.VoiceTransferQuality
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.media.ImageTransferQuality
import com.renvavan.localchat.mqtt.ServerlessMqttBridge
import com.renvavan.localchat.ui.components.RecordingOverlay
import com.renvavan.localchat.ui.components.VoicePreviewSettings
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.IOSSwitch
import com.renvavan.localchat.ui.theme.InsetRow
import com.renvavan.localchat.ui.theme.InsetSection
import com.renvavan.localchat.ui.theme.IOSPrimaryButton
import com.renvavan.localchat.ui.theme.LargeTitle
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme
import com.renvavan.localchat.ui.theme.MilitaryTheme
import com.renvavan.localchat.ui.theme.RowSeparator
import com.renvavan.localchat.ui.theme.SheetContainer
import com.renvavan.localchat.ui.theme.ThemeManager
import com.renvavan.localchat.updates.AppUpdateSettings

/**
 * The default themeManager is resolved from the composition's context, so callers may leave it
 * out. bottomInset only adds to the last spacer, so the final content can scroll clear of whatever
 * covers the bottom edge.
 */
@Composable
fun SettingsScreen(
    bleManager: BLEManager,
    themeManager: ThemeManager = ThemeManager.getInstance(LocalContext.current),
    bottomInset: Dp = 0.dp
) {
    val ctx = LocalContext.current
    // Both singletons and the preferences handle sit inside remember, so they are fetched once per
    // composition instead of on every recomposition.
    val soundManager = remember { SoundEffectsManager.getInstance(ctx) }
    val prefs = remember { ctx.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE) }
    val theme = LocalMilitaryTheme.current
    val dark = LocalIsDarkTheme.current

    // ── state ──
    var selectedProfile by remember { mutableStateOf(soundManager.getCurrentProfile()) }
    var showThemePicker by remember { mutableStateOf(false) }
    var showSoundPicker by remember { mutableStateOf(false) }
    var showVoiceQuality by remember { mutableStateOf(false) }
    var voiceQuality by remember {
        // When no voice quality has been stored, null is passed and VoiceTransferQuality.fromId
        // chooses the value. image_quality below is read the same way.
        mutableStateOf(VoiceTransferQuality.fromId(prefs.getString("localchat_voice_quality", null)))
    }
    var showQualityPicker by remember { mutableStateOf(false) }
    var showGuide by remember { mutableStateOf(false) }
    // The fallbacks used when nothing is stored yet are: sound in silent mode off, auto-play on,
    // read aloud off.
    var soundInSilent by remember { mutableStateOf(prefs.getBoolean("sound_in_silent", false)) }
    var autoPlayAudio by remember { mutableStateOf(prefs.getBoolean("autoplay_audio", true)) }
    var readAloud by remember { mutableStateOf(prefs.getBoolean("read_aloud", false)) }
    // The retry flag is kept by the BLE manager, not in the preferences file, so reading and
    // writing both go through bleManager.
    var infiniteRetry by remember { mutableStateOf(bleManager.getInfiniteRetry()) }
    var imageQuality by remember {
        mutableStateOf(ImageTransferQuality.fromId(prefs.getString("image_quality", null)))
    }
    // This is a snapshot of the blocked ids taken as a list. It only changes when a peer is
    // unblocked from this screen, and that handler rebuilds it.
    var blockedList by remember { mutableStateOf(bleManager.blockedPeerIds.toList()) }
    // MQTT opt-in switch plus the live status of the bridge.
    var mqttServerEnabled by remember { mutableStateOf(bleManager.isMqttServerEnabled()) }
    // The bridge status is collected as Compose state, so every status change recomposes the MQTT
    // row's subtitle and icon tint.
    val mqttStatus by bleManager.mqttBridge.status.collectAsState()
    var showMqttKey by remember { mutableStateOf(false) }
    // The key counts as the user's own only if it differs from the bridge's default key. The save
    // handler in the key sheet sets this flag again.
    var mqttKeyOwn by remember { mutableStateOf(bleManager.mqttBridge.getSecretKey() != ServerlessMqttBridge.DEFAULT_SECRET_KEY) }

    // Recording state drives the live overlay shown over this screen.
    val audioManager = remember { AudioManager.getInstance(ctx) }
    // These three flows feed the recording overlay. Collecting them here makes the overlay appear
    // and update while the screen is open.
    val isRecording by audioManager.isRecording.collectAsState()
    val recordingDuration by audioManager.recordingDuration.collectAsState()
    val liveAudioLevels by audioManager.liveAudioLevels.collectAsState()

    // The outer Box lets the overlay be aligned at the top centre, over the scrolling column
    // rather than inside it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier
                .fillMaxSize()
                .background(IOSDesign.groupedBackground(theme, dark))
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            LargeTitle(title = "Ajustes", subtitle = "LocalChat, a tu manera")
            Spacer(Modifier.height(6.dp))

            // ── AUDIO (first) ──
            InsetSection(header = "Audio") {
                InsetRow(
                    title = "Calidad de sonido",
                    iconVector = Icons.Default.GraphicEq,
                    value = voiceQuality.title,
                    showChevron = true,
                    onClick = { showVoiceQuality = true },
                )
                RowSeparator()
                // Listen-before-send preview.
                VoicePreviewSettings(audio = audioManager)
            }

            Spacer(Modifier.height(22.dp))
            // ── Tema visual ──
            InsetSection(header = "Tema visual") {
                InsetRow(
                    title = "Tema",
                    iconVector = Icons.Default.Palette,
                    iconTint = theme.accentColor,
                    value = themeManager.currentTheme.shortName,
                    showChevron = true,
                    onClick = { showThemePicker = true },
                )
            }

            Spacer(Modifier.height(22.dp))
            // ── Sonido ──
            InsetSection(header = "Tonos y walkie-talkie") {
                InsetRow(
                    title = "Tono de transmisión",
                    iconVector = Icons.Default.GraphicEq,
                    iconTint = Color(0xFFFF9500),
                    value = selectedProfile.shortName,
                    showChevron = true,
                    onClick = { showSoundPicker = true },
                )
                // An inset of 57.dp starts the separator past the row's icon. The plain
                // RowSeparator() calls use the separator's own default inset.
                RowSeparator(inset = 57.dp)
                InsetRow(
                    title = "Sonar siempre en silencio",
                    iconVector = Icons.Default.VolumeUp,
                    iconTint = Color(0xFF8E8E93),
                    trailing = {
                        IOSSwitch(soundInSilent, {
                            // The switch updates local state so it redraws, and it also writes the
                            // preference with apply(), which saves in the background. The other
                            // preference switches below follow the same pattern.
                            soundInSilent = it
                            prefs.edit().putBoolean("sound_in_silent", it).apply()
                        })
                    },
                )
            }

            Spacer(Modifier.height(22.dp))
            // ── Multimedia y lectura ──
            InsetSection(header = "Multimedia y lectura") {
                InsetRow(
                    title = "Calidad de imágenes",
                    iconVector = Icons.Default.Image,
                    iconTint = Color(0xFF34C759),
                    value = imageQuality.shortName,
                    showChevron = true,
                    onClick = { showQualityPicker = true },
                )
                RowSeparator(inset = 57.dp)
                InsetRow(
                    title = "Auto-reproducir notas de voz",
                    iconVector = Icons.Default.PlayCircle,
                    iconTint = Color(0xFF5856D6),
                    trailing = {
                        IOSSwitch(autoPlayAudio, {
                            autoPlayAudio = it
                            prefs.edit().putBoolean("autoplay_audio", it).apply()
                        })
                    },
                )
                RowSeparator(inset = 57.dp)
                InsetRow(
                    title = "Leer mensajes en voz alta",
                    subtitle = "Usa el lector de voz del sistema al llegar un mensaje.",
                    iconVector = Icons.Default.RecordVoiceOver,
                    iconTint = Color(0xFFAF52DE),
                    trailing = {
                        IOSSwitch(readAloud, {
                            readAloud = it
                            prefs.edit().putBoolean("read_aloud", it).apply()
                            // The engine loads now, so that it is ready for the first message.
                            if (it) SpeechManager.getInstance(ctx)
                        })
                    },
                )
            }

            Spacer(Modifier.height(22.dp))
            // ── Red mesh ──
            InsetSection(
                header = "Red malla (mesh)",
                footer = "Si el destinatario está fuera de rango, el mensaje se guarda y se entrega solo cuando volváis a cruzaros."
            ) {
                InsetRow(
                    title = "Reintentos automáticos",
                    iconVector = Icons.Default.Autorenew,
                    iconTint = Color(0xFF007AFF),
                    trailing = {
                        IOSSwitch(infiniteRetry, { infiniteRetry = it; bleManager.setInfiniteRetry(it) })
                    },
                )
            }

            Spacer(Modifier.height(22.dp))
            // ── MQTT ──
            run {
                // Both values are declared without a value and assigned in each branch. The
                // compiler accepts this only because the when covers all four status types.
                val statusText: String
                val statusColor: Color
                when (val s = mqttStatus) {
                    is ServerlessMqttBridge.BridgeStatus.Connected -> {
                        statusText = "Conectado (${s.broker})"; statusColor = OnlineGreen
                    }
                    is ServerlessMqttBridge.BridgeStatus.Connecting -> {
                        statusText = "Conectando (${s.broker})..."; statusColor = Color(0xFFFF9500)
                    }
                    is ServerlessMqttBridge.BridgeStatus.Retrying -> {
                        // While retrying, the text names the next broker to be tried, not the
                        // current one.
                        statusText = "Reintentando en ${s.nextBroker}..."; statusColor = Color(0xFFFF9500)
                    }
                    is ServerlessMqttBridge.BridgeStatus.Disconnected -> {
                        statusText = "Desactivado"; statusColor = Color(0xFF8E8E93)
                    }
                }
                InsetSection(header = "Servidor MQTT", footer = "Permite enviar y recibir mensajes por internet cuando no hay cobertura Bluetooth directa.") {
                    // Opt-in toggle; while enabled the subtitle shows the bridge status.
                    InsetRow(
                        title = "Servidor MQTT",
                        subtitle = if (mqttServerEnabled) statusText else "Desactivado",
                        iconVector = Icons.Default.CloudSync,
                        iconTint = if (mqttServerEnabled) statusColor else Color(0xFF8E8E93),
                        trailing = {
                            IOSSwitch(mqttServerEnabled) {
                                // Local state and the BLE manager change together, so the switch
                                // and the real setting stay in step. The guide dialog's callback
                                // does the same thing.
                                mqttServerEnabled = it
                                bleManager.setMqttServerEnabled(it)
                            }
                        }
                    )

                    RowSeparator()
                    // The key gives the channel and the cipher: only phones that share it read
                    // each other's frames.
                    InsetRow(
                        title = "Clave de la comunidad",
                        subtitle = if (mqttKeyOwn) "Propia" else "La de la app, común a todos",
                        iconVector = Icons.Default.Key,
                        showChevron = true,
                        onClick = { showMqttKey = true }
                    )
                    // The same guide dialog opens from this row and from the help section further
                    // down. Both rows set the single showGuide flag.
                    RowSeparator()
                    InsetRow(
                        title = "Cómo funciona LocalChat",
                        iconVector = Icons.Default.HelpOutline,
                        showChevron = true,
                        onClick = { showGuide = true }
                    )
                }
            }

            // ── blocked peers ──
            if (blockedList.isNotEmpty()) {
                // The whole section, including its spacer, is skipped when nothing is blocked. The
                // header shows the count, for example "(3)".
                Spacer(Modifier.height(22.dp))
                InsetSection(header = "Contactos bloqueados (${blockedList.size})") {
                    // The peer id is shown in upper-case hexadecimal, so an id of 255 appears as
                    // 0xFF.
                    blockedList.forEachIndexed { i, pid ->
                        InsetRow(
                            title = "Dispositivo 0x${pid.toString(16).uppercase()}",
                            subtitle = "Bloqueado de la red mesh",
                            trailing = {
                                Box(Modifier.clickable {
                                    // After the manager forgets the peer, the list is read again
                                    // from the manager instead of being edited locally. The row
                                    // disappears, and when the last one goes the section
                                    // disappears too.
                                    bleManager.forgetBlockedPeer(pid)
                                    blockedList = bleManager.getBlockedPeerIds().toList()
                                }) { Text("Reactivar", color = Color(0xFF00D2FF), fontWeight = FontWeight.SemiBold) }
                            }
                        )
                        // A separator follows every row except the last. With three peers,
                        // separators come after rows 0 and 1 only.
                        if (i < blockedList.size - 1) RowSeparator()
                    }
                }
            }

            // ── actualizaciones ──
            Spacer(Modifier.height(22.dp))
            AppUpdateSettings()

            // ── ayuda / reglas ──
            Spacer(Modifier.height(22.dp))
            InsetSection(header = "Ayuda y normas") {
                InsetRow(
                    title = "Guía de inicio y funcionamiento",
                    iconVector = Icons.Default.HelpOutline,
                    iconTint = Color(0xFF007AFF),
                    showChevron = true,
                    onClick = { showGuide = true }
                )
                RowSeparator(inset = 57.dp)
                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text("Normas de la comunidad (EULA)",
                        color = if (dark) Color.White else Color.Black,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "LocalChat es una red libre y descentralizada. Está terminantemente prohibido emitir contenido vejatorio, ilícito o que infrinja los derechos de otros usuarios en el canal público. El usuario dispone de herramientas de bloqueo inmediato.",
                        color = IOSDesign.secondaryLabel(dark),
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }

            Spacer(Modifier.height(26.dp))
            // ── about ──
            Column(
                Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("LocalChat P2P", color = if (dark) Color.White else Color.Black, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Versión 2.7 (Beta)", color = IOSDesign.secondaryLabel(dark), fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Text("✉︎  contact@mail.example", color = IOSDesign.secondaryLabel(dark), fontSize = 12.sp)
                Text("🌐  website.example (Beta)", color = IOSDesign.secondaryLabel(dark), fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                IOSPrimaryButton(
                    "Reportar un problema",
                    modifier = Modifier.padding(horizontal = IOSDesign.screenPadding),
                    color = Color(0xFF007AFF)
                ) {
                    // ACTION_SENDTO with a mailto URI opens a mail composer with the subject
                    // already filled in, after Uri.encode escapes the spaces. Any exception from
                    // startActivity, such as when no mail app is installed, is caught and ignored,
                    // so the button then does nothing.
                    try {
                        val intent = Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.parse("mailto:contact@mail.example?subject=" + Uri.encode("Reporte y Feedback LocalChat Beta"))
                        }
                        ctx.startActivity(intent)
                    } catch (_: Exception) {}
                }
            }
            // The bottom gap grows with the caller's inset. With a bottomInset of 80.dp the gap is
            // 110.dp.
            Spacer(Modifier.height(30.dp + bottomInset))
        }

        // Live recording overlay while a voice note is recorded.
        if (isRecording) {
            // The overlay is placed 64.dp below the status bar, on top of the column.
            RecordingOverlay(
                duration = recordingDuration,
                levels = liveAudioLevels,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 64.dp)
            )
        }
    }

    // ── modals (iOS inset-grouped sheets) ──
    if (showThemePicker) PickerSheet(title = "Tema", onDismiss = { showThemePicker = false }) {
        // Picking a theme passes it to the theme manager and closes the sheet. The check mark goes
        // on the entry equal to the manager's current theme.
        MilitaryTheme.entries.forEach { t ->
            InsetRow(
                title = "${t.icon}  ${t.displayName}",
                subtitle = t.subtitle,
                value = if (themeManager.currentTheme == t) "✓" else null,
                onClick = { themeManager.setGlobalTheme(t); showThemePicker = false }
            )
            RowSeparator()
        }
    }
    if (showSoundPicker) PickerSheet(title = "Tono de transmisión", onDismiss = { showSoundPicker = false }) {
        // Picking a tone updates local state, stores the profile in the sound manager and plays
        // the start-of-transmission sound as a preview. Unlike the other pickers, this sheet stays
        // open so the user can try several tones.
        SoundProfile.entries.forEach { p ->
            InsetRow(
                title = "${p.icon}  ${p.displayName}",
                value = if (selectedProfile == p) "✓" else null,
                onClick = { selectedProfile = p; soundManager.setProfile(p); soundManager.playStartTransmit() }
            )
            RowSeparator()
        }
    }
    if (showVoiceQuality) PickerSheet(title = "Calidad de sonido", onDismiss = { showVoiceQuality = false }) {
        // The choice is stored under the same key that seeded voiceQuality, by its id, and then
        // the sheet closes.
        VoiceQualityChoices(selected = voiceQuality) { q ->
            voiceQuality = q
            prefs.edit().putString("localchat_voice_quality", q.id).apply()
            showVoiceQuality = false
        }
    }
    if (showQualityPicker) PickerSheet(title = "Calidad de imágenes", onDismiss = { showQualityPicker = false }) {
        // Each picked quality is saved under image_quality by its id, the same key read when the
        // screen starts, and then the sheet closes.
        ImageTransferQuality.entries.forEach { q ->
            InsetRow(
                title = q.displayName,
                value = if (imageQuality == q) "✓" else null,
                onClick = {
                    imageQuality = q
                    prefs.edit().putString("image_quality", q.id).apply()
                    showQualityPicker = false
                }
            )
            RowSeparator()
        }
    }
    if (showMqttKey) PickerSheet(title = "Clave de la comunidad", onDismiss = { showMqttKey = false }) {
        // This state lives inside the sheet, so it leaves composition when the sheet closes. Each
        // time the sheet opens the field is empty and does not show the current key.
        var newKey by remember { mutableStateOf("") }
        OutlinedTextField(newKey, { newKey = it }, Modifier.fillMaxWidth().padding(16.dp), singleLine = true,
            placeholder = { Text("Vacía: la de la app") })
        IOSPrimaryButton("Guardar", Modifier.padding(horizontal = 16.dp)) {
            // The input is trimmed first. A blank entry falls back to the default key. For
            // example, "  abc " saves "abc" and marks the key as the user's own, while "   "
            // restores the default and marks it as the app's.
            bleManager.mqttBridge.setSecretKey(newKey.trim().ifBlank { ServerlessMqttBridge.DEFAULT_SECRET_KEY })
            mqttKeyOwn = newKey.isNotBlank()
            showMqttKey = false
        }
    }
    // The current switch value is passed into the dialog. A change made in the dialog goes through
    // the same two-step update as the MQTT switch, so both controls agree.
    if (showGuide) {
        val isEnabled = mqttServerEnabled
        NetworkExplanationDialog(
            mqttEnabled = isEnabled,
            onMqttChanged = { on ->
                mqttServerEnabled = on
                bleManager.setMqttServerEnabled(on)
            },
            onClose = { showGuide = false }
        )
    }
}

/**
 * Draws a modal sheet in its own Dialog window, taking up 82% of the height. At the top are a grab
 * handle and a header row with a Cancelar action and a centred title, and the caller's content
 * scrolls below them. Tapping Cancelar, tapping outside or pressing back all call onDismiss, so
 * the caller must clear its own flag there to close the sheet.
 */
@Composable
fun PickerSheet(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val dark = LocalIsDarkTheme.current
    Dialog(onDismissRequest = onDismiss) {
        SheetContainer(Modifier.fillMaxHeight(0.82f)) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.fillMaxWidth().padding(top = 10.dp), contentAlignment = Alignment.Center) {
                    // This is the grab handle: a 38 by 5 dp pill in the separator colour, centred
                    // above the header.
                    Box(Modifier.size(width = 38.dp, height = 5.dp).clip(CircleShape).background(IOSDesign.separator(dark)))
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Cancelar", color = Color(0xFF0A84FF), fontSize = 17.sp,
                        modifier = Modifier.clickable(onClick = onDismiss).padding(12.dp))
                    // Two equal weighted spacers put the title in the middle of the space that is
                    // left. The fixed 72.dp spacer on the right offsets the Cancelar label on the
                    // left, so the title sits near the true centre of the row.
                    Spacer(Modifier.weight(1f))
                    Text(title, color = IOSDesign.label(dark), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Spacer(Modifier.width(72.dp))
                }
                // Only the content area scrolls, so the handle and header stay in place. The 30.dp
                // bottom padding keeps the last row away from the sheet's edge.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 30.dp)) {
                    // The content lambda runs with ColumnScope as its receiver, so callers can use
                    // column modifiers such as weight.
                    content()
                }
            }
        }
    }
}

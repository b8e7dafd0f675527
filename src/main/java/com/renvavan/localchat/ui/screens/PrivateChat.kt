/*
 * Renders a one-to-one chat with a single nearby peer: a header with live presence, a lazy message
 * list, a reply bar, a push-to-talk button and an input bar that swaps between send and voice
 * note. Messages come from the manager's privateConversations flow narrowed to this peer, are
 * filtered to ChatMessage, ordered with chronological() and indexed by packetId for quotes. Screen
 * state lives in remembered MutableState holders that are passed whole to small action objects and
 * row content. Banners and the walkie overlay sit on top of the column, and the location picker
 * and per-chat theme dialog compose after the main Box.
 */
package com.renvavan.localchat.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renvavan.localchat.audio.AudioManager
import com.renvavan.localchat.audio.LiveWalkieManager
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.ChatMessage
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.bluetooth.chronological
import com.renvavan.localchat.bluetooth.quotePreview
import com.renvavan.localchat.ui.components.AvatarView
import com.renvavan.localchat.ui.components.ContactBattery
import com.renvavan.localchat.ui.components.LiveWalkieOverlay
import com.renvavan.localchat.ui.components.LocationPickerSheet
import com.renvavan.localchat.ui.components.MicTactileButton
import com.renvavan.localchat.ui.components.PTTTactileButton
import com.renvavan.localchat.ui.components.RecordingOverlay
import com.renvavan.localchat.ui.components.RepairToast
import com.renvavan.localchat.ui.components.ReplyComposerBar
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.InsetRow
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme
import com.renvavan.localchat.ui.theme.MilitaryTheme
import com.renvavan.localchat.ui.theme.RowSeparator
import com.renvavan.localchat.ui.theme.SheetContainer
import com.renvavan.localchat.ui.theme.ThemeManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ==================== PRIVATE CHAT ====================
@Composable
fun PrivateChatScreen(
    peer: DiscoveredPeer,
    bleManager: BLEManager,
    onBack: () -> Unit,
    onOpenRadar: () -> Unit,
    onOpenLocationRadar: (Double, Double, String) -> Unit
) {
    val context = LocalContext.current
    val theme = LocalMilitaryTheme.current
    val dark = LocalIsDarkTheme.current
    // The three managers are singletons, fetched once and held for as long as the screen stays in
    // composition.
    val themeManager = remember { ThemeManager.getInstance(context) }
    val audioManager = remember { AudioManager.getInstance(context) }
    val walkie = remember { LiveWalkieManager.getInstance(context) }

    // Every fragment takes the state holders themselves, so none of these use `by`.
    val textInput = rememberSaveable(init = TextInputInitializer)
    // A non-null message here shows the reply bar and is handed to SendMessageAction along with
    // the draft.
    val replyingTo = remember { mutableStateOf<ChatMessage?>(null) }
    val showMenu = remember { mutableStateOf(false) }
    val showCustomization = remember { mutableStateOf(false) }
    val attachments = remember { mutableStateOf(false) }
    val showLocationPicker = remember { mutableStateOf(false) }
    // Holds a Triple of two doubles and a string; the holder is passed to every message row.
    val activeLocationRadar = remember { mutableStateOf<NavigateLocationData?>(null) }
    // Setting text shows the repair banner; the effect below clears it again.
    val repairToast = remember { mutableStateOf<String?>(null) }
    // Last banner text, so the banner still has something to draw while it animates out after
    // repairToast turns null.
    val lastToast = remember { mutableStateOf("") }

    // Only this peer's list is collected; PeerMessagesCollector picks it out of every update.
    val peerMessages = remember(peer.deviceId) {
        // Keyed on the peer's id: opening another peer's chat builds a new flow, while
        // recompositions reuse this one. The flow is typed as List<*>, which is why the result is
        // filtered below.
        flow<List<*>> { bleManager.privateConversations.collect(PeerMessagesCollector(this, peer)) }
    }
    // The initial value is read straight from the current state, so the first frame already shows
    // stored messages; a peer with no entry starts with an empty list.
    val rawMessages by peerMessages.collectAsState(initial = bleManager.privateConversations.value[peer.deviceId] ?: emptyList<ChatMessage>())
    // Drops any element that is not a ChatMessage, then orders with chronological(); this reruns
    // only when a new list instance arrives. In the packetId map built from it, associateBy keeps
    // the last message when two share an id.
    val messages = remember(rawMessages) { rawMessages.filterIsInstance<ChatMessage>().chronological() }
    // Mapa precomputado packetId -> mensaje, para resolver las citas en O(1) por fila.
    val porPacketId = remember(messages) { messages.associateBy { it.packetId } }

    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Attached to the input field and also handed to every message row.
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Created once instead of per row; it takes the device locale at first composition and uses a
    // 24-hour clock, e.g. 14:05.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // The live copy of the peer carries typing, encryption and battery state for the header.
    val peers by bleManager.discoveredPeers.collectAsState()
    // When the peer is missing from the discovered list, the snapshot passed in is shown instead.
    val live = peers.firstOrNull { it.deviceId == peer.deviceId } ?: peer
    val isBlocked = peer.deviceId in bleManager.blockedPeerIds
    // May be null, in which case the location picker gets no origin.
    val myLocation by bleManager.lastKnownLocationFlow.collectAsState()

    val isRecording by audioManager.isRecording.collectAsState()
    val recordingDuration by audioManager.recordingDuration.collectAsState()
    val liveAudioLevels by audioManager.liveAudioLevels.collectAsState()

    // The picker returns null when the user backs out, and then nothing is launched; a picked
    // image is handled in the screen's scope, which is cancelled when the screen leaves
    // composition.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch { ImagePickerResultHandler(context, it, bleManager, peer)() } }
    }

    // Opening the chat, and every message that arrives while it is open, marks it read.
    LaunchedEffect(peer.deviceId, messages.size) {
        // The effect is keyed on the count rather than the list, so a new list with the same
        // number of messages neither marks the chat read again nor scrolls.
        bleManager.markConversationRead(peer.deviceId)
        // Receives the sorted list and the list state, and runs only after markConversationRead
        // within the same effect.
        ScrollToLatest(scope, messages, listState)()
    }
    // The repair notice stays about 2.5 s; its text is kept for the slide-out.
    LaunchedEffect(repairToast.value) {
        // A new text arriving during the delay restarts this effect and cancels the old delay, so
        // each notice gets its own full 2.5 s.
        repairToast.value?.let { lastToast.value = it; delay(2500); repairToast.value = null }
    }

    // Children composed later in this Box draw on top, which is how the banners and the walkie
    // overlay float above the chat column.
    Box(Modifier.fillMaxSize().background(theme.chatBackgroundColor(dark))) {
        // imePadding shrinks the column while the keyboard is up, keeping the input bar above it.
        Column(Modifier.fillMaxSize().imePadding()) {
            // ── Cabecera ──
            Row(
                Modifier.fillMaxWidth().background(theme.cardBackgroundColor(dark)).statusBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) { BackArrowIcon(currentComposer, 0) }
                AvatarView(live.name, live.avatarData, 38.dp, live.isConnected)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill set to false lets the name take only the width it
                        // needs, up to what is left, so the lock icon sits right after it and long
                        // names end in an ellipsis.
                        Text(live.name, Modifier.weight(1f, false), color = IOSDesign.label(dark), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (live.isE2EEReady) { Spacer(Modifier.width(5.dp)); Icon(Icons.Default.Lock, "Cifrado de extremo a extremo", Modifier.size(12.dp), tint = Color(0xFF34C759)) }
                    }
                    Text(
                        when {
                            live.isTyping -> "escribiendo…"
                            live.isConnected -> "Conectado"
                            else -> "Visto a las " + timeFormat.format(Date(live.lastSeen))
                        },
                        color = if (live.isTyping) theme.accentColor else IOSDesign.secondaryLabel(dark), fontSize = 13.sp
                    )
                }
                // The battery appears only when a level is known and the peer is connected.
                live.batteryLevel?.let { if (live.isConnected) ContactBattery(it, live.isCharging) }
                Box {
                    IconButton(onClick = SetShowMenuTrue(showMenu)) { OptionsMenuIcon(currentComposer, 0) }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = SetShowMenuFalse(showMenu)) {
                        // The menu content gets both dialog flags, the manager, this peer, both
                        // navigation callbacks and the blocked state computed above.
                        DropdownMenuContent(showMenu, showCustomization, bleManager, peer, onOpenRadar, onBack, isBlocked)
                    }
                }
            }

            // ── Mensajes ── (a tap on the list closes the keyboard)
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth().pointerInput(Unit) { detectTapGestures(onTap = ClearFocusAction(focusManager, keyboardController)) },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp)
            ) {
                // Keys and content types come from selector objects applied per index to messages.
                // Keys must be unique within the list or LazyColumn throws; stable keys also let
                // rows keep their state when new messages shift the indices.
                items(
                    count = messages.size,
                    key = LazyItemKey(MessageIdSelector, messages),
                    contentType = LazyItemContentType(MessageTypeSelector, messages)
                ) { i ->
                    LazyItemContent(messages, timeFormat, onOpenLocationRadar, bleManager, activeLocationRadar, porPacketId, focusRequester, keyboardController, replyingTo, repairToast, peer)(this, i)
                }
            }

            // Own messages are labelled Tú; cancelling clears the quoted message, which also hides
            // this bar.
            replyingTo.value?.let { m ->
                ReplyComposerBar(senderName = if (m.isFromMe) "Tú" else m.senderName, preview = m.quotePreview, accent = theme.accentColor, onCancel = { replyingTo.value = null })
            }
            // ── Walkie en directo con quien esté al lado ──
            PTTTactileButton(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                accentColor = theme.accentColor,
                onRecordStart = walkie::startTransmitting,
                onRecordEnd = walkie::stopTransmitting,
                onRecordCancel = walkie::stopTransmitting
            )
            // ── Barra de entrada ──
            Row(
                Modifier.fillMaxWidth().background(theme.inputBarBackground(dark)).navigationBarsPadding().padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box {
                    IconButton(onClick = OpenAttachments(attachments)) { Icon(Icons.Default.Add, "Adjuntar", tint = theme.accentColor) }
                    DropdownMenu(expanded = attachments.value, onDismissRequest = CloseAttachments(attachments)) {
                        AttachmentMenuItems(imagePickerLauncher, attachments, showLocationPicker)
                    }
                }
                // The change handler receives the manager and this peer as well as the draft
                // holder; the field grows to five lines and then scrolls.
                TextField(
                    value = textInput.value,
                    onValueChange = TextInputChangeHandler(bleManager, peer, textInput),
                    modifier = Modifier.weight(1f).focusRequester(focusRequester),
                    placeholder = { Text("Mensaje") },
                    maxLines = 5,
                    shape = RoundedCornerShape(22.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = theme.chatBackgroundColor(dark), unfocusedContainerColor = theme.chatBackgroundColor(dark),
                        focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                    )
                )
                Spacer(Modifier.width(6.dp))
                // Text to send shows the send button; an empty field offers the voice note.
                if (textInput.value.isNotBlank()) {
                    // Whitespace-only text counts as blank and shows the mic instead.
                    // SendMessageAction gets the draft and reply holders along with the peer.
                    IconButton(onClick = SendMessageAction(bleManager, peer, textInput, replyingTo)) {
                        Icon(Icons.AutoMirrored.Filled.Send, "Enviar", tint = theme.accentColor)
                    }
                } else {
                    // Only the stop action also receives the manager and the peer; start and
                    // cancel work on the audio manager alone.
                    MicTactileButton(
                        onPressStart = StartRecordingAction(audioManager),
                        onPressStop = StopRecordingAction(audioManager, bleManager, peer),
                        onPressCancel = CancelRecordingAction(audioManager)
                    )
                }
            }
        }

        // Both banners slide down from above their place (offset = minus their own height).
        AnimatedVisibility(
            visible = repairToast.value != null,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp),
            enter = slideInVertically(initialOffsetY = NegateFullHeight) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = NegateFullHeight) + fadeOut()
        ) {
            // During the exit animation repairToast is already null, so the fallback keeps the
            // last text on screen until the banner is gone.
            RepairToast(repairToast.value ?: lastToast.value)
        }
        // Slides in like the repair banner but leaves with a fade only; both use the same anchor
        // below the status bar.
        AnimatedVisibility(
            visible = isRecording,
            modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp),
            enter = slideInVertically(initialOffsetY = NegateFullHeight) + fadeIn(),
            exit = fadeOut()
        ) {
            RecordingOverlay(duration = recordingDuration, levels = liveAudioLevels)
        }
        // Composed unconditionally, at the same anchor as the two banners.
        Box(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 64.dp)) { LiveWalkieOverlay(walkie) }
    }

    if (showLocationPicker.value) {
        // The send callback sends the chosen point and title to this peer; dismissing clears the
        // flag that shows the sheet.
        LocationPickerSheet(
            originLat = myLocation?.latitude,
            originLon = myLocation?.longitude,
            onSend = { lat, lon, title -> bleManager.sendLocation(lat, lon, title, peer) },
            onDismiss = { showLocationPicker.value = false }
        )
    }

    // Tema propio de este chat; "Tema global" quita el propio. El llamador vuelve a tematizar
    // la pantalla con peerThemeRevision.
    if (showCustomization.value) {
        Dialog(onDismissRequest = { showCustomization.value = false }) {
            SheetContainer(Modifier.fillMaxHeight(0.82f)) {
                // Read so the check marks follow a change made here.
                themeManager.peerThemeRevision
                // Null when this chat has no theme of its own, which puts the check mark on Tema
                // global.
                val custom = if (themeManager.isCustomThemeSet(peer.deviceId)) themeManager.theme(peer.deviceId) else null
                Column(Modifier.fillMaxSize().padding(top = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The call returns content that is then invoked with the Column's scope.
                    PickerSheetContainerContent(dark, "Tema y sonido de este chat", onDismiss = { showCustomization.value = false }) {
                        // Passing null to setCustomTheme removes this chat's own theme.
                        InsetRow(title = "Tema global", subtitle = themeManager.currentTheme.displayName, value = if (custom == null) "✓" else null, onClick = { themeManager.setCustomTheme(null, peer.deviceId) })
                        // At most one row carries a check, the entry equal to custom; picking an
                        // entry sets it for this peer, and once peerThemeRevision changes the
                        // check moves to that row.
                        MilitaryTheme.entries.forEach { t ->
                            RowSeparator()
                            InsetRow(title = "${t.icon}  ${t.displayName}", subtitle = t.subtitle, value = if (custom == t) "✓" else null, onClick = { themeManager.setCustomTheme(t, peer.deviceId) })
                        }
                    }(this)
                }
            }
        }
    }
}

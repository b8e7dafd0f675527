/*
 * Draws one chat message row in Compose: a centered banner for system alerts, or a swipeable
 * bubble whose body depends on the message type (photo, voice note with waveform, location card,
 * or text), followed by a time and delivery mark. Media bytes are decoded off the main thread
 * inside LaunchedEffect blocks keyed on the message id and, where it applies, on the current byte
 * count, so a bubble updates as a transfer fills in its data. Voice playback state comes from the
 * shared AudioManager flows, and only the bubble whose id matches the playing id reacts to them. A
 * long press opens an action dialog and a photo tap opens a full-screen viewer. A gallery-saving
 * helper and a location card with a distance readout and a direction dial round out the file.
 */
package com.renvavan.localchat.ui.components

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Build
import android.provider.MediaStore
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.renvavan.localchat.audio.AudioFormatSniffer
import com.renvavan.localchat.audio.AudioManager
import com.renvavan.localchat.audio.WaveformExtractor
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.ChatMessage
import com.renvavan.localchat.bluetooth.DeliveryStatus
import com.renvavan.localchat.bluetooth.MessageType
import com.renvavan.localchat.bluetooth.quotePreview
import com.renvavan.localchat.bluetooth.visibleMediaProgress
import com.renvavan.localchat.bluetooth.isMediaTransferPending
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme
import com.renvavan.localchat.ui.theme.bubbleContentColor
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Builds the whole bubble from one ChatMessage. Every callback is optional and is only invoked
 * through safe calls. Playback, upload progress and the long-press and full-screen flags are local
 * to this call site, so two bubbles never share dialog state. System alerts return before any of
 * the swipe, gesture or dialog logic is composed.
 */
@Composable
fun MediaMessageBubble(
    msg: ChatMessage,
    timeFormat: SimpleDateFormat,
    onNavigateLocation: ((Double, Double, String) -> Unit)? = null,
    bleManager: BLEManager? = null,
    quoted: ChatMessage? = null,
    onReply: (() -> Unit)? = null,
    onRepair: (() -> Unit)? = null,
    onDeleteForEveryone: (() -> Unit)? = null,
    onDeleteForMe: (() -> Unit)? = null,
    onPhotoSaved: (() -> Unit)? = null
) {
    val isMe = msg.isFromMe
    val alignment = if (isMe) Alignment.End else Alignment.Start
    val militaryTheme = LocalMilitaryTheme.current
    val isDarkTheme = LocalIsDarkTheme.current
    // Outgoing and incoming bubbles take different fills from the theme, and each also depends on
    // dark mode; the text color is chosen from the same pair of inputs.
    val bubbleColor = if (isMe) militaryTheme.outgoingBubbleColor(isDarkTheme) else militaryTheme.incomingBubbleColor(isDarkTheme)
    val bubbleTextColor = militaryTheme.bubbleContentColor(isDarkTheme, isMe)

    val context = LocalContext.current
    // The AudioManager is looked up once and remembered, so recomposition reuses the same instance
    // and keeps observing the same flows.
    val audioManager = remember { AudioManager.getInstance(context) }
    // Playback state is only observed for voice messages, and only while this message is the one playing
    val activeMsgId = if (msg.type == MessageType.VOICE) audioManager.currentPlayingId.collectAsState().value else null
    // For any message that is not a voice note, activeMsgId is null, so isPlaying stays false and
    // the progress and time flows are never collected for it.
    val isPlaying = activeMsgId == msg.id
    // Progress is a fraction of the note's length and drives both the lit bars of the waveform and
    // the seek enablement; it falls back to 0.0 whenever another note is playing.
    val progress = if (isPlaying) audioManager.playbackProgress.collectAsState().value else 0.0
    val currentTime = if (isPlaying) audioManager.playbackCurrentTime.collectAsState().value else 0.0

    // This flag is set by a photo tap and cleared by the viewer's background, its close button or
    // dismissal.
    var showFullScreenImage by remember { mutableStateOf(false) }
    // Action menu state
    val showActionsState = remember { mutableStateOf(false) }
    // The MutableState object is kept alongside the delegated variable so that the state itself,
    // not just its current value, can be handed to the action menu below.
    var showActions by showActionsState

    // A system alert is shown as a small orange banner and the function returns early, so alerts
    // get no swipe-to-reply, long-press menu, quote or delivery mark.
    if (msg.isSystemAlert) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = Color(0xFFFF9500).copy(alpha = 0.16f)
            ) {
                Text(
                    text = msg.text,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color(0xFFFF9500),
                    fontSize = 11.sp
                )
            }
        }
        return
    }

    // Extracción de forma de onda reactiva y no bloqueante
    var waveform by remember(msg.id) { mutableStateOf<FloatArray?>(WaveformExtractor.cached(msg.id)) }
    // The effect is keyed on the byte count as well as the id, so it runs again as an incoming
    // note grows. Extraction only starts once the transfer is no longer pending, and the null
    // check skips work when the cache already supplied a waveform.
    LaunchedEffect(msg.id, msg.mediaData?.size) {
        val audioBytes = msg.mediaData
        if (msg.type == MessageType.VOICE && audioBytes != null && audioBytes.isNotEmpty() && !msg.isMediaTransferPending() && waveform == null) {
            // Waveform extraction runs on the Default dispatcher so that decoding audio never
            // blocks the UI thread; the result is written back into the remembered state.
            waveform = withContext(Dispatchers.Default) {
                WaveformExtractor.fromAudioData(context, msg.id, audioBytes)
            }
        }
    }
    
    // The pending flag drives the photo overlay, the hourglass mark and whether an incoming note
    // can be played before it is complete.
    val isTransferPending = msg.isMediaTransferPending()
    val uploadProgress = msg.visibleMediaProgress
    // This is true only for an outgoing direct message (recipientId not 0) that is still pending
    // and has no visible progress yet. In that state the photo overlay reads "Esperando receptor"
    // instead of a percentage.
    val waitingForRecipient = isMe && msg.recipientId != 0L && isTransferPending && uploadProgress == null
    val audioBytes = msg.mediaData
    // Own notes are always playable if bytes exist. Received notes are playable once the transfer
    // is done, or earlier if AudioFormatSniffer.admitePorPartes accepts the partial bytes.
    val canListen = audioBytes != null && (isMe || !isTransferPending || AudioFormatSniffer.admitePorPartes(audioBytes))
    // A progress of 0.374 becomes 37.4 and truncates to 37. A null progress counts as 0, and the
    // result is clamped to 0..100 before it goes into the label.
    val progressPercent = ((uploadProgress ?: 0f) * 100).toInt().coerceIn(0, 100)
    val progressLabel = if (isMe) "Enviando: $progressPercent%" else "Recibiendo: $progressPercent%"

    // The whole bubble sits inside the swipe container, and a swipe calls onReply only when one
    // was supplied.
    SwipeToReplyContainer(
        accent = militaryTheme.accentColor,
        onReply = { onReply?.invoke() },
        content = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp)
                    .pointerInput(msg.id) {
                        // A long press anywhere on the column opens the action dialog. Keying
                        // pointerInput on msg.id restarts the gesture detector when this slot
                        // shows a different message.
                        detectTapGestures(onLongPress = { showActions = true })
                    },
                horizontalAlignment = alignment
            ) {
                // Reply quote
                if (quoted != null) {
                    // When the replied-to message is available, its preview text is shown above
                    // the bubble in the incoming bubble color.
                    ReplyQuoteView(
                        preview = quoted.quotePreview,
                        background = militaryTheme.incomingBubbleColor(isDarkTheme),
                        modifier = Modifier.padding(bottom = 2.dp)
                    )
                } else if (msg.replyToPacketId != null) {
                    // If the message refers to a reply packet but the quoted message was not
                    // passed in, a fixed placeholder is shown instead, so the reply link stays
                    // visible.
                    ReplyQuoteView(
                        preview = "Mensaje ya no disponible",
                        background = militaryTheme.incomingBubbleColor(isDarkTheme),
                        modifier = Modifier.padding(bottom = 2.dp)
                    )
                }
    
                // Sender names appear only on incoming messages with recipientId 0, which are the
                // ones sent to everyone rather than to one peer.
                if (!isMe && msg.recipientId == 0L) {
                    Text(
                        text = msg.senderName,
                        color = Color(0xFF8E8E93),
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(start = 6.dp, bottom = 2.dp)
                    )
                }
    
                // Each known type renders its own body, and any other type renders nothing here
                // but still gets the time row.
                when (msg.type) {
                    MessageType.IMAGE -> {
                        // This Box handles both tap and long press itself, because a separate
                        // click handler on the photo would consume the long press meant for the
                        // bubble menu.
                        Box(
                            modifier = Modifier
                                .widthIn(max = 260.dp)
                                .clip(RoundedCornerShape(16.dp))
                                // The photo's own click would swallow the bubble's long press.
                                .pointerInput(msg.id) { detectTapGestures(onTap = { showFullScreenImage = true }, onLongPress = { showActions = true }) }
                        ) {
                            // A message with bytes shows the decoded photo, and one without bytes
                            // shows a dark square with a progress ring.
                            if (msg.mediaData != null) {
                                var bitmap by remember(msg.id) { mutableStateOf<Bitmap?>(null) }
                                // Decoding is keyed on the byte count, so each chunk that arrives
                                // triggers a fresh decode off the main thread. If BitmapFactory
                                // cannot decode the bytes, it yields null and no image is drawn.
                                LaunchedEffect(msg.id, msg.mediaData?.size) {
                                    val data = msg.mediaData
                                    bitmap = if (data != null) {
                                        withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(data, 0, data.size) }
                                    } else null
                                }
                                bitmap?.let {
                                    Image(
                                        bitmap = it.asImageBitmap(),
                                        contentDescription = "Foto",
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(max = 240.dp),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                            } else {
                                Box(
                                    modifier = Modifier
                                        .size(180.dp)
                                        .background(Color(0xFF1C1C1E)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The ring shows the visible transfer progress, and it shows
                                    // an empty ring when no progress is known.
                                    CircularProgressIndicator(
                                        progress = { uploadProgress ?: 0f },
                                        modifier = Modifier.size(24.dp),
                                        color = Color(0xFF007AFF),
                                        strokeWidth = 2.dp
                                    )
                                }
                            }
                            
                            // Indicador de progreso de transferencia
                            if (isTransferPending) {
                                // While the transfer is pending, a dark strip is laid over the
                                // bottom of the photo area; it disappears as soon as
                                // isMediaTransferPending turns false.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .align(Alignment.BottomCenter)
                                        .background(Color.Black.copy(alpha = 0.6f))
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The strip shows either the waiting text or the
                                    // direction-specific percentage, for example "Recibiendo:
                                    // 37%".
                                    Text(
                                        text = if (waitingForRecipient) "Esperando receptor" else progressLabel,
                                        color = Color.White,
                                        fontSize = 11.sp
                                    )
                                }
                            }
                        }
                    }
                    MessageType.VOICE -> {
                        // A voice note is a fixed 280 dp row, with the play button followed by the
                        // waveform, which takes the remaining width.
                        Surface(
                            modifier = Modifier.width(280.dp),
                            shape = RoundedCornerShape(16.dp),
                            color = bubbleColor
                        ) {
                            // Play toggles this note (playAudio stops it when it is the one
                            // playing); taps and drags on the waveform seek while it plays.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The button is disabled when canListen is false. The icon and its
                                // description switch between pause and play based only on whether
                                // this message id is the active one.
                                IconButton(onClick = { audioBytes?.let { audioManager.playAudio(it, msg.id) } }, enabled = canListen) {
                                    Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying) "Pausar" else "Reproducir", tint = bubbleTextColor)
                                }
                                // Seeking is wired to AudioManager.seekAudio only while this note
                                // plays; otherwise onSeek is null and taps on the bars do nothing.
                                VoiceWaveformBar(
                                    isPlaying = isPlaying,
                                    isMe = isMe,
                                    modifier = Modifier.weight(1f).padding(end = 12.dp),
                                    waveform = waveform,
                                    progress = progress,
                                    onSeek = if (isPlaying) audioManager::seekAudio else null
                                )
                            }
                        }
                    }
                    MessageType.LOCATION -> {
                        // Location rendering is delegated with the same bubble color and
                        // direction, plus the optional BLEManager that supplies heading and
                        // position.
                        LocationMessageBubbleContent(
                            msg = msg,
                            isMe = isMe,
                            bubbleColor = bubbleColor,
                            bleManager = bleManager,
                            onNavigateLocation = onNavigateLocation
                        )
                    }
                    MessageType.TEXT -> {
                        // Text made of emoji only is drawn large and without a bubble. A single
                        // emoji gets the largest size, 68 sp on a 76 sp line, and several emoji
                        // get 46 sp on a 54 sp line.
                        val isJumbo = msg.text.isSingleEmoji() || msg.text.isOnlyEmojis()
                        if (isJumbo) {
                            val fontSize = if (msg.text.isSingleEmoji()) 68.sp else 46.sp
                            val lineHeight = if (msg.text.isSingleEmoji()) 76.sp else 54.sp
                            val emojiColor = if (isDarkTheme) Color.White else Color.Black
                            Text(
                                text = msg.text,
                                color = emojiColor,
                                fontSize = fontSize,
                                lineHeight = lineHeight,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp)
                            )
                        } else {
                            // The corner nearest the sender's side is cut to 4 dp, giving outgoing
                            // bubbles a bottom-end tail and incoming ones a bottom-start tail.
                            Surface(
                                modifier = Modifier.widthIn(max = 320.dp),
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = if (isMe) 12.dp else 4.dp,
                                    bottomEnd = if (isMe) 4.dp else 12.dp
                                ),
                                color = bubbleColor
                            ) {
                                Text(
                                    text = msg.text,
                                    color = bubbleTextColor,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                                )
                            }
                        }
                    }
                    else -> {}
                }
    
                // Timestamp and delivery ticks
                Row(
                    modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The timestamp is read as epoch milliseconds, and the caller's
                    // SimpleDateFormat decides how it is shown.
                    val timeStr = timeFormat.format(Date(msg.timestamp))
                    Text(
                        text = timeStr,
                        color = Color(0xFF8E8E93),
                        fontSize = 10.sp
                    )
    
                    // Delivery marks appear only on own messages. The checks run in a fixed order,
                    // so a pending media transfer shows the hourglass whatever the status says.
                    if (isMe) {
                        if (isTransferPending) {
                            Text("\u231B", color = Color.Gray, fontSize = 10.sp)
                        } else if (msg.status == DeliveryStatus.PENDING) {
                            // A PENDING status with no media transfer in progress shows a small
                            // clock icon.
                            Icon(
                                imageVector = Icons.Default.Schedule,
                                contentDescription = "Enviando...",
                                modifier = Modifier.size(11.dp),
                                tint = Color(0xFF8E8E93)
                            )
                        } else if (msg.status == DeliveryStatus.DELIVERED) {
                            // DELIVERED shows a green double check, and FAILED shows a red
                            // exclamation mark.
                            Text("✓✓", color = Color(0xFF34C759), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        } else if (msg.status == DeliveryStatus.FAILED) {
                            Text("!", color = Color(0xFFFF3B30), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        } else {
                            // Any other status falls through to a single grey check.
                            Text("✓", color = Color(0xFF8E8E93), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    )

    // The menu is drawn in a dialog over the chat. Dismissing the dialog only clears the flag;
    // what each action does is decided inside MediaMessageBubbleActions.
    if (showActions) {
        Dialog(onDismissRequest = { showActions = false }) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color(0xFF1C1C1E)
            ) {
                // The fullest set of actions: reply, copy, repair of a received note or photo,
                // save, and the two deletions.
                MediaMessageBubbleActions(onReply, msg, isMe, onRepair, onPhotoSaved, onDeleteForMe, onDeleteForEveryone, showActionsState, context)()
            }
        }
    }

    // The viewer opens only while the flag is set and bytes exist, so a tap on a photo placeholder
    // with no data opens nothing.
    if (showFullScreenImage && msg.mediaData != null) {
        Dialog(
            onDismissRequest = { showFullScreenImage = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            // The black background is clickable as a whole, so a tap anywhere outside the close
            // button also dismisses the viewer.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { showFullScreenImage = false },
                contentAlignment = Alignment.TopStart
            ) {
                // The viewer decodes its own bitmap, keyed only on msg.id, so it shows the bytes
                // present when it opened and does not re-decode as more data arrives.
                var bitmap by remember(msg.id) { mutableStateOf<Bitmap?>(null) }
                LaunchedEffect(msg.id) {
                    val data = msg.mediaData
                    bitmap = if (data != null) {
                        withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(data, 0, data.size) }
                    } else null
                }
                bitmap?.let {
                    // ContentScale.Fit keeps the whole photo visible, unlike the cropped thumbnail
                    // in the bubble.
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "Foto Completa",
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(8.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                
                // Close button (X) circular
                IconButton(
                    onClick = { showFullScreenImage = false },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(20.dp)
                        .size(36.dp)
                        .background(Color.DarkGray.copy(alpha = 0.7f), CircleShape)
                ) {
                    Text("X", color = Color.White)
                }
            }
        }
    }
}

/**
 * Draws a row of rounded bars from per-bar levels and turns taps or horizontal drags into a seek
 * fraction of the bar's width. The bars up to the current progress are drawn opaque while playing,
 * and the rest are drawn at 40% alpha.
 */
@Composable
fun VoiceWaveformBar(
    isPlaying: Boolean,
    isMe: Boolean,
    modifier: Modifier = Modifier,
    waveform: FloatArray? = null,
    progress: Double = 0.0,
    onSeek: ((Double) -> Unit)? = null
) {
    // Without a waveform, 28 flat bars at level 0.18 are used as a placeholder; the array is
    // rebuilt only when the waveform reference changes.
    val volumes = remember(waveform) { waveform ?: FloatArray(28) { 0.18f } }

    // Bar tint follows the bubble theme colors
    val militaryTheme = LocalMilitaryTheme.current
    val isDarkTheme = LocalIsDarkTheme.current
    // Outgoing notes use the bubble content color so the bars contrast with the outgoing fill;
    // incoming ones use the theme primary.
    val barColor = if (isMe) militaryTheme.bubbleContentColor(isDarkTheme, true) else MaterialTheme.colorScheme.primary
    // Both pointerInput blocks are keyed on Unit and never restart. Reading onSeek through
    // rememberUpdatedState lets them see it switch between seekAudio and null as playback starts
    // and stops.
    val seek by rememberUpdatedState(onSeek)

    Canvas(
        modifier = modifier
            .height(32.dp)
            .pointerInput(Unit) {
                // A tap is turned into a fraction of the width; a tap at x = 140 px on a 280 px
                // bar seeks to 0.5.
                detectTapGestures(onTap = { offset -> seek?.invoke((offset.x / size.width).toDouble()) })
            }
            .pointerInput(Unit) {
                // Each drag movement seeks to the pointer's current fraction, so dragging scrubs
                // continuously while the note is playing.
                detectHorizontalDragGestures(onHorizontalDrag = { change, _ ->
                    seek?.invoke((change.position.x / size.width).toDouble())
                })
            }
    ) {
        // Each bar gets an equal slot of the width; 280 px across 28 bars gives 10 px slots.
        val spacing = size.width / volumes.size
        volumes.forEachIndexed { index, volume ->
            val clamped = volume.coerceIn(0.12f, 1.0f)
            val barHeight = size.height * clamped
            // A bar is lit when its start fraction is at or below progress. With 28 bars and
            // progress 0.3, bar 8 (8/28 ≈ 0.286) is lit and bar 9 (≈ 0.321) is not. Bar 0 lights
            // as soon as playback starts.
            val alpha = if (isPlaying && index.toDouble() / volumes.size <= progress) 1f else 0.4f
            // Each bar is centered vertically in its slot. Its width is the slot minus a 2 dp gap,
            // and it never falls below 1 px.
            drawRoundRect(
                color = barColor.copy(alpha = alpha),
                topLeft = Offset(index * spacing, (size.height - barHeight) / 2),
                size = Size((spacing - 2.dp.toPx()).coerceAtLeast(1f), barHeight),
                cornerRadius = CornerRadius(2.dp.toPx())
            )
        }
    }
}

/**
 * Writes the given bytes as a new JPEG entry in shared images through MediaStore. It returns true
 * only when a row was inserted and its output stream was opened and written, and false on any
 * exception.
 */
fun saveImageToGallery(context: Context, data: ByteArray): Boolean {
    return try {
        // The millisecond timestamp gives each save a distinct name, and the MIME type is always
        // image/jpeg whatever the bytes hold.
        val fileName = "LocalChat_${System.currentTimeMillis()}.jpg"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            // RELATIVE_PATH exists only from Android Q on, so older versions leave the file in the
            // default images location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/LocalChat")
            }
        }
        // If insert returns null, or openOutputStream returns null, nothing is written and the
        // result is false.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // use returns the Unit result of the write, so the expression is non-null only when the
        // stream was opened. A null URI or a null stream makes it null, and the function then
        // returns false.
        uri?.let {
            context.contentResolver.openOutputStream(it)?.use { stream ->
                stream.write(data)
            }
        } != null
    } catch (e: Exception) {
        // Saving is best effort; a failure gives false
        false
    }
}

/**
 * Shows a location card. It gives the distance and relative direction from the device's last known
 * position to the shared point, using heading and location flows from BLEManager, and offers
 * navigation when coordinates exist. Without a BLEManager, local flows stand in, with heading 0
 * and no location.
 */
@Composable
private fun LocationMessageBubbleContent(
    msg: ChatMessage,
    isMe: Boolean,
    bubbleColor: Color,
    bleManager: BLEManager?,
    onNavigateLocation: ((Double, Double, String) -> Unit)?
) {
    val lat = msg.latitude
    val lon = msg.longitude
    val title = msg.text.ifBlank { "Punto de Encuentro" }
    
    // The fallback flows are remembered so that recomposition keeps collecting the same flow; with
    // them the card shows coordinates instead of a distance.
    val headingFlow = bleManager?.userHeadingFlow ?: remember { MutableStateFlow(0f) }
    val currentHeading by headingFlow.collectAsState()
    
    val locFlow = bleManager?.lastKnownLocationFlow ?: remember { MutableStateFlow<Location?>(null) }
    val myLocation by locFlow.collectAsState()
    
    // Location.distanceBetween puts the distance in meters into results[0]. The value is
    // recomputed only when the position or target changes and is null if either is missing.
    val distance = remember(myLocation, lat, lon) {
        if (lat != null && lon != null && myLocation != null) {
            val results = FloatArray(1)
            Location.distanceBetween(
                myLocation!!.latitude,
                myLocation!!.longitude,
                lat,
                lon,
                results
            )
            results[0]
        } else null
    }
    
    // The bearing comes from BLEManager.calculateBearing and is combined below with the heading in
    // degrees. It defaults to 0.0 when any input is missing.
    val bearing = remember(myLocation, lat, lon) {
        if (lat != null && lon != null && myLocation != null && bleManager != null) {
            bleManager.calculateBearing(myLocation!!.latitude, myLocation!!.longitude, lat, lon)
        } else 0.0
    }
    
    // Relative angle normalized to [-180, 180]
    var relativeAngle = (bearing - currentHeading).toFloat()
    // Wrapping by 360 keeps the turn the shortest way round. A bearing of 350 with heading 10
    // gives 340, which becomes -20, a 20° turn.
    while (relativeAngle < -180f) {
        relativeAngle += 360f
    }
    while (relativeAngle > 180f) {
        relativeAngle -= 360f
    }
    // The target counts as straight ahead within 15° either side, and this flag switches the
    // card's accents to green.
    val isAligned = Math.abs(relativeAngle) <= 15f

    Surface(
        modifier = Modifier.widthIn(min = 220.dp, max = 260.dp),
        shape = RoundedCornerShape(18.dp),
        color = bubbleColor
    ) {
        Column(
            modifier = Modifier
                .padding(10.dp)
                .clickable(enabled = lat != null && lon != null) {
                    // The coordinates are checked again inside the lambda so they can be passed as
                    // non-null values; the click is already disabled when either one is missing.
                    if (lat != null && lon != null) {
                        onNavigateLocation?.invoke(lat, lon, title)
                    }
                },
            horizontalAlignment = Alignment.Start
        ) {
            // Encabezado compacto de ubicación
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Icono táctico circular verde
                Surface(
                    modifier = Modifier.size(28.dp),
                    shape = CircleShape,
                    color = Color(0xFF34C759).copy(alpha = 0.22f)
                ) {
                    Icon(
                        imageVector = Icons.Default.LocationOn,
                        contentDescription = null,
                        tint = Color(0xFF34C759),
                        modifier = Modifier.padding(5.dp)
                    )
                }
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // With a distance, the subtitle reads "A <distance> • <angle>", or
                    // "¡Enfrente!" when aligned. Without a position, it shows the coordinates to
                    // four decimals in US format, and without coordinates a fixed text.
                    val subtitleText = if (distance != null) {
                        val directionDesc = if (isAligned) "¡Enfrente!" else "${Math.abs(relativeAngle).toInt()}°"
                        "A ${bleManager?.formattedDistance(distance) ?: ""} • $directionDesc"
                    } else if (lat != null && lon != null) {
                        "%.4f, %.4f".format(Locale.US, lat, lon)
                    } else {
                        "Ubicación fijada"
                    }
                    Text(
                        text = subtitleText,
                        color = if (isAligned) Color(0xFF34C759) else Color.White.copy(alpha = 0.72f),
                        fontSize = 11.sp,
                        fontWeight = if (isAligned) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
    
            // Dial táctico
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.Black.copy(alpha = 0.55f))
                    .border(1.dp, if (isAligned) Color(0xFF34C759).copy(alpha = 0.6f) else Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The dial receives the normalized relative angle, so its needle turns with the
                // device heading as the heading flow updates.
                TacticalRadarDial(
                    modifier = Modifier.size(112.dp),
                    relativeAngle = relativeAngle,
                    isAligned = isAligned,
                    needleScale = 0.75f
                )
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 6.dp),
                    shape = RoundedCornerShape(6.dp),
                    color = Color.Black.copy(alpha = 0.75f),
                    border = BorderStroke(
                        0.8.dp,
                        if (isAligned) Color(0xFF34C759).copy(alpha = 0.5f) else Color.White.copy(alpha = 0.15f)
                    )
                ) {
                    // The badge shows the formatted distance, or "--" when there is no distance or
                    // no BLEManager to format it.
                    Text(
                        text = distance?.let { bleManager?.formattedDistance(it) } ?: "--",
                        color = if (isAligned) Color(0xFF34C759) else Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
    
            // The navigate button appears only with both coordinates. Its color checks alignment
            // first, then direction: green when aligned, translucent white on own cards, blue
            // otherwise.
            if (lat != null && lon != null) {
                Button(
                    onClick = {
                        onNavigateLocation?.invoke(lat, lon, title)
                    },
                    modifier = Modifier.fillMaxWidth().height(34.dp),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isAligned) Color(0xFF34C759)
                        else if (isMe) Color.White.copy(alpha = 0.24f)
                        else Color(0xFF007AFF)
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    Text(title)
                }
            }
        }
    }
}

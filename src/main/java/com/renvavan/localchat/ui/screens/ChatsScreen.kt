package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ChatsScreen(
    bleManager: BLEManager,
    onOpenChat: (DiscoveredPeer) -> Unit,
    onNewChat: () -> Unit = {},
    bottomInset: Dp = 0.dp
) {
    val peers by bleManager.discoveredPeers.collectAsState()
    val conversations by bleManager.privateConversations.collectAsState()
    // rememberSaveable keeps the search text and filter across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    var onlineOnly by rememberSaveable { mutableStateOf(false) }
    // Maps each deviceId to its newest message, recomputed only when the conversations change. An
    // empty message list gives null, which the row treats as "no messages yet".
    val latest = remember(conversations) {
        conversations.mapValues { (_, messages) -> messages.maxByOrNull { it.timestamp } }
    }
    // Only friends or accepted contacts are listed. A blank query matches every name, because any
    // string contains the empty string. distinctBy keeps the first peer for each deviceId, which
    // keeps the LazyColumn keys below unique. Rows are sorted newest conversation first; peers
    // with no messages count as timestamp 0 and sink to the bottom, with ties ordered by
    // case-insensitive name.
    val list = remember(peers, latest, query, onlineOnly) {
        bleManager.validPeers(peers)
            .filter { peer ->
                (peer.isFriend || peer.deviceId in bleManager.acceptedContactIds) &&
                    (!onlineOnly || peer.isConnected) &&
                    peer.name.contains(query.trim(), ignoreCase = true)
            }
            .distinctBy { it.deviceId }
            .sortedWith(
                compareByDescending<DiscoveredPeer> { latest[it.deviceId]?.timestamp ?: 0L }
                    .thenBy { it.name.lowercase() }
            )
    }
    val scheme = MaterialTheme.colorScheme
    // Remembered once, so the default locale is read at first composition. Only the time of day is
    // shown, so messages from different days look alike.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }

    // A Box is used so the floating button can overlay the column at the bottom end.
    Box(Modifier.fillMaxSize().background(scheme.surface).statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("LocalChat", Modifier.weight(1f), color = scheme.primary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                IconButton(onNewChat) { Icon(Icons.Default.PersonAdd, "Nuevo chat", tint = scheme.onSurface) }
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                placeholder = { Text("Buscar chats") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = if (query.isNotEmpty()) {
                    { IconButton({ query = "" }) { Icon(Icons.Default.Close, "Borrar búsqueda") } }
                } else null,
                singleLine = true,
                shape = RoundedCornerShape(28.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = scheme.surfaceVariant,
                    unfocusedContainerColor = scheme.surfaceVariant,
                    focusedBorderColor = scheme.primary,
                    unfocusedBorderColor = Color.Transparent
                )
            )
            Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both chips write the same flag, so they act as a mutually exclusive pair.
                FilterChip(!onlineOnly, { onlineOnly = false }, { Text("Todos") })
                FilterChip(onlineOnly, { onlineOnly = true }, { Text("Conectados") })
            }
            if (list.isEmpty()) {
                // The extra 64dp above bottomInset lifts the centred empty state so it isn't
                // crowded by the floating button.
                Column(
                    Modifier.weight(1f).fillMaxWidth().padding(start = 36.dp, end = 36.dp, bottom = bottomInset + 64.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(shape = RoundedCornerShape(28.dp), color = scheme.primaryContainer) {
                        Icon(Icons.AutoMirrored.Filled.Chat, null, Modifier.padding(24.dp).size(40.dp), tint = scheme.onPrimaryContainer)
                    }
                    Spacer(Modifier.height(20.dp))
                    // The greeting appears only when no filter is active; otherwise an empty list
                    // means the filters matched nothing.
                    Text(
                        if (query.isBlank() && !onlineOnly) "Todo empieza con un hola" else "No hay chats que coincidan",
                        color = scheme.onSurface,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Encuentra personas en Cercanos, añádelas y empieza una conversación privada.",
                        color = scheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp
                    )
                    Spacer(Modifier.height(20.dp))
                    TextButton(onNewChat) { Text("Buscar contactos") }
                }
            } else {
                // The bottom padding of bottomInset plus 88dp lets the last row and the footer
                // scroll clear of the floating button and the bottom inset.
                LazyColumn(
                    Modifier.weight(1f),
                    contentPadding = PaddingValues(bottom = bottomInset + 88.dp)
                ) {
                    // deviceId is the item key, so it must be unique within the list; the
                    // distinctBy above ensures that.
                    items(list, key = { it.deviceId }, contentType = { "chat" }) { peer ->
                        val message = latest[peer.deviceId]
                        Row(
                            Modifier.fillMaxWidth().clickable { onOpenChat(peer) }.padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box {
                                PeerAvatar(peer)
                                // A surface-coloured circle holds a green dot inset by 2dp,
                                // leaving a ring that separates the dot from the avatar.
                                // RoundedCornerShape(50) is 50 percent, which makes a circle.
                                if (peer.isConnected) {
                                    Box(
                                        Modifier.size(14.dp).align(Alignment.BottomEnd).clip(RoundedCornerShape(50))
                                            .background(scheme.surface)
                                    ) {
                                        Box(Modifier.fillMaxSize().padding(2.dp).clip(RoundedCornerShape(50)).background(OnlineGreen))
                                    }
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(peer.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = if (peer.hasUnread) FontWeight.Bold else FontWeight.SemiBold)
                                    if (message != null) {
                                        Spacer(Modifier.width(8.dp))
                                        // Date takes milliseconds since the epoch, so
                                        // message.timestamp is read as milliseconds.
                                        Text(timeFormat.format(Date(message.timestamp)), fontSize = 12.sp, color = scheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
                                    }
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        message?.threadPreview() ?: "Sin mensajes todavía",
                                        Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        color = if (peer.hasUnread) scheme.onSurface else scheme.onSurfaceVariant,
                                        fontWeight = if (peer.hasUnread) FontWeight.SemiBold else FontWeight.Normal
                                    )
                                    // The badge shows "!" rather than a count, since only the
                                    // hasUnread flag is used.
                                    if (peer.hasUnread) {
                                        Spacer(Modifier.width(8.dp))
                                        Box(
                                            Modifier.size(22.dp).clip(RoundedCornerShape(12.dp)).background(scheme.primary),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text("!", color = scheme.onPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The privacy footer is the last list item and appears only when there is at
                    // least one chat.
                    item {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center
                        ) {
                            Icon(Icons.Default.Lock, null, Modifier.size(13.dp), tint = scheme.primary)
                            Spacer(Modifier.width(6.dp))
                            Text("Conversaciones privadas", color = scheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // The button's bottom padding follows bottomInset, so it stays above whatever the caller
        // reserves at the bottom.
        FloatingActionButton(
            onClick = onNewChat,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 20.dp, bottom = bottomInset + 16.dp),
            containerColor = scheme.primary,
            contentColor = scheme.onPrimary,
            shape = RoundedCornerShape(20.dp)
        ) { Icon(Icons.Default.Edit, "Nuevo chat") }
    }
}

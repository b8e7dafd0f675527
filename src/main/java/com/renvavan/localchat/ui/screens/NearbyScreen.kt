/*
 * Renders the Nearby screen from the peer list that BLEManager publishes as a flow, split into
 * pending friend requests, nearby friends and other nearby people, plus a search mode that
 * replaces the last two sections. Each list is derived in remember blocks: peers are first
 * narrowed by validPeers, then filtered against isFriend, acceptedContactIds, isConnected and
 * isFriendRequestReceived, and deduplicated by deviceId, or by name when deviceId is 0L.
 * NearbyPeerRow draws one peer and decides whether it opens a chat or offers a button that sends a
 * friend request. The screen passes the manager, the callbacks and one shared time formatter down
 * to every row.
 */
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.components.AvatarView
import com.renvavan.localchat.ui.components.ContactBattery
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.LargeTitle
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ==================== NEARBY SCREEN ====================
@Composable
fun NearbyScreen(bleManager: BLEManager, onOpenChat: (DiscoveredPeer) -> Unit, onOpenRadar: (DiscoveredPeer) -> Unit, bottomInset: Dp = 0.dp) {
    val theme = LocalMilitaryTheme.current
    val isDark = LocalIsDarkTheme.current
    // Collecting the flow as state makes the whole screen recompose on every emission, which in
    // turn re-runs each remember block keyed on discoveredPeers or peers.
    val discoveredPeers by bleManager.discoveredPeers.collectAsState()
    var searchText by remember { mutableStateOf("") }
    // One formatter is created per screen and handed to every row, so rows never build their own.
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val peers = remember(discoveredPeers) { bleManager.validPeers(discoveredPeers) }
    // This flag is computed once for the whole screen; each row checks with it whether its own peer
    // arrives through the fixed node.
    val hayNodoFijo = remember(discoveredPeers) { bleManager.hayNodoFijoCerca(discoveredPeers) }

    // Solicitudes pendientes sin duplicados (por deviceId, o por nombre si el deviceId es 0L).
    val solicitudes = remember(peers) { peers.filter { it.isFriendRequestReceived && !it.isFriend && !bleManager.acceptedContactIds.contains(it.deviceId) }.distinctBy { if (it.deviceId != 0L) it.deviceId else it.name } }

    // Amigos conectados: aceptados o en la lista de contactos
    val amigosCercanos = remember(peers) { peers.filter { (it.isFriend || bleManager.acceptedContactIds.contains(it.deviceId)) && it.isConnected }.distinctBy { if (it.deviceId != 0L) it.deviceId else it.name }.sortedWith(compareBy({ !it.isConnected }, { it.name })) }

    // Personas conectadas que no son amigos ni tienen solicitud pendiente
    val personasCercanas = remember(peers) { peers.filter { !it.isFriend && !bleManager.acceptedContactIds.contains(it.deviceId) && it.isConnected && !it.isFriendRequestReceived }.distinctBy { if (it.deviceId != 0L) it.deviceId else it.name }.sortedWith(compareBy({ !it.isConnected }, { it.name })) }

    // The query is trimmed and lowercased, then matched against the lowercased name or the
    // deviceId written in base 16; for example deviceId 255 becomes "ff", so typing " FF " finds
    // it. A blank query gives an empty list.
    val resultadosBusqueda = remember(peers, searchText) {
        val q = searchText.trim().lowercase(); if (q.isEmpty()) emptyList()
        else peers.filter { it.name.lowercase().contains(q) || it.deviceId.toString(16).lowercase().contains(q) }.distinctBy { if (it.deviceId != 0L) it.deviceId else it.name }.sortedWith(compareBy({ !it.isConnected }, { it.name }))
    }
    // The search split uses the same friend test as the rows, but unlike the default lists it
    // keeps disconnected peers and peers with pending requests, and it keeps the connected-first,
    // then by-name order of the results.
    val busquedaAmigos = remember(resultadosBusqueda) { resultadosBusqueda.filter { it.isFriend || bleManager.acceptedContactIds.contains(it.deviceId) } }
    val busquedaPersonas = remember(resultadosBusqueda) { resultadosBusqueda.filter { !it.isFriend && !bleManager.acceptedContactIds.contains(it.deviceId) } }

    // The column fills the screen under the status bar: fixed title and search field on top, with
    // the scrolling list taking the rest.
    Column(modifier = Modifier.fillMaxSize().background(IOSDesign.groupedBackground(theme, isDark)).statusBarsPadding(), verticalArrangement = Arrangement.Top) {
        // Cabecera grande con subtítulo
        LargeTitle(title = "Cercanos", subtitle = "Encuentra a tu gente y conecta")

        // Campo de búsqueda
        val searchShape = RoundedCornerShape(28.dp)
        // The clear button only exists while there is text; tapping it empties the query and
        // switches back to the default sections.
        OutlinedTextField(
            value = searchText, onValueChange = { searchText = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = IOSDesign.screenPadding, vertical = 6.dp),
            singleLine = true, placeholder = { Text("Buscar por nombre o código") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
            trailingIcon = if (searchText.isNotEmpty()) { { IconButton(onClick = { searchText = "" }) { Icon(Icons.Default.Close, null) } } } else null,
            shape = searchShape,
            colors = OutlinedTextFieldDefaults.colors(unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f), unfocusedBorderColor = Color.Transparent))

        // The bottom padding adds bottomInset so the last rows can scroll clear of whatever the
        // caller places over that inset.
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 6.dp, bottom = 12.dp + bottomInset)) {
            // Pending requests are shown above the content in both search mode and default mode.
            if (solicitudes.isNotEmpty()) {
                item { with(PendingRequestsHeader(solicitudes)) { Content() } }
                // Each section prefixes its keys differently because one peer can appear in two
                // sections at once, for example a requester who also matches a search, and
                // LazyColumn needs every key to be unique; distinctBy keeps keys unique within a
                // section.
                items(solicitudes, key = { p -> "r_${if (p.deviceId != 0L) p.deviceId else p.name}" }) { peer ->
                    PendingRequestRowExtra(peer = peer, manager = bleManager)
                }
            }
            // Whitespace-only text counts as no search, which matches the trimmed query producing
            // an empty result list.
            if (searchText.isNotBlank()) {
                // With a search active and nothing matched, a single empty-state item replaces
                // both sections.
                if (resultadosBusqueda.isEmpty()) { item { NearbySearchEmptyStateExtra(isDark = isDark) } }
                else {
                    // In search mode a section and its header are left out entirely when it has no
                    // matches.
                    if (busquedaAmigos.isNotEmpty()) {
                        item { NearbyFriendsSectionHeaderExtra(onlineCount = busquedaAmigos.size) }
                        items(busquedaAmigos, key = { p -> "fr_${if (p.deviceId != 0L) p.deviceId else p.name}" }) { peer ->
                            NearbyPeerRow(peer, bleManager, bleManager.llegaPorNodoFijo(peer, hayNodoFijo), onOpenChat, onOpenRadar, timeFormat)
                        }
                    }
                    if (busquedaPersonas.isNotEmpty()) {
                        item { NearbyPeopleSectionHeaderExtra(onlineCount = busquedaPersonas.size) }
                        items(busquedaPersonas, key = { p -> "pr_${if (p.deviceId != 0L) p.deviceId else p.name}" }) { peer ->
                            NearbyPeerRow(peer, bleManager, bleManager.llegaPorNodoFijo(peer, hayNodoFijo), onOpenChat, onOpenRadar, timeFormat)
                        }
                    }
                }
            } else {
                // In default mode both headers always appear with their counts, followed either by
                // rows or by an empty-state item.
                item { NearbyFriendsSectionHeaderExtra(onlineCount = amigosCercanos.size) }
                if (amigosCercanos.isEmpty()) { item { NearbyFriendsEmptyStateExtra(isDark = isDark) } }
                else { items(amigosCercanos, key = { p -> "f_${if (p.deviceId != 0L) p.deviceId else p.name}" }) { peer -> NearbyPeerRow(peer, bleManager, bleManager.llegaPorNodoFijo(peer, hayNodoFijo), onOpenChat, onOpenRadar, timeFormat) } }
                item { NearbyPeopleSectionHeaderExtra(onlineCount = personasCercanas.size) }
                if (personasCercanas.isEmpty()) { item { NearbyPeopleEmptyStateExtra(isDark = isDark) } }
                else { items(personasCercanas, key = { p -> "p_${if (p.deviceId != 0L) p.deviceId else p.name}" }) { peer -> NearbyPeerRow(peer, bleManager, bleManager.llegaPorNodoFijo(peer, hayNodoFijo), onOpenChat, onOpenRadar, timeFormat) } }
            }
        }
    }
}

// ── Fila de una persona cercana ──────────────────────────────────────────
@Composable
internal fun NearbyPeerRow(peer: DiscoveredPeer, bleManager: BLEManager, isViaFixedNode: Boolean, onOpenChat: (DiscoveredPeer) -> Unit, onOpenRadar: (DiscoveredPeer) -> Unit, timeFormat: SimpleDateFormat) {
    // A peer counts as a friend if it is flagged as one or its deviceId is among the accepted
    // contacts, the same test the screen uses to build its lists.
    val theme = LocalMilitaryTheme.current; val isDark = LocalIsDarkTheme.current
    val esAmigo = peer.isFriend || bleManager.acceptedContactIds.contains(peer.deviceId)
    // The sent flag is local to this row and keyed on deviceId, so it resets when the row shows a
    // different device or leaves composition.
    var solicitudEnviada by remember(peer.deviceId) { mutableStateOf(false) }
    // Only friend rows are clickable, and a click opens the chat with this peer.
    Row(Modifier.fillMaxWidth().clickable(enabled = esAmigo) { onOpenChat(peer) }.padding(horizontal = IOSDesign.screenPadding, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarView(peer.name, peer.avatarData, 50.dp, peer.isConnected)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(peer.name, color = if (isDark) Color.White else Color.Black, fontWeight = FontWeight.SemiBold, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The lock appears only for peers whose end-to-end encryption is ready.
                if (peer.isE2EEReady) { Spacer(Modifier.width(5.dp)); Icon(Icons.Default.Lock, contentDescription = "Cifrado de extremo a extremo", modifier = Modifier.size(11.dp), tint = Color(0xFF34C759)) }
                // Indicador de nodo remoto: este peer llega a través de un nodo.
                if (isViaFixedNode) { Spacer(Modifier.width(5.dp)); Icon(Icons.Default.Public, contentDescription = "En línea a través de un nodo remoto", modifier = Modifier.size(12.dp), tint = Color(0xFF0A84FF)) }
            }
            Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot is green when the peer is connected and gray otherwise.
                Box(Modifier.size(7.dp).clip(CircleShape).background(if (peer.isConnected) OnlineGreen else Color.Gray))
                Spacer(Modifier.width(6.dp))
                // Disconnected peers show the time they were last seen, with lastSeen read as
                // epoch milliseconds and printed as hours and minutes, such as "Detectado a las
                // 14:05".
                val info = if (peer.isConnected) "Conectado" else "Detectado a las " + timeFormat.format(Date(peer.lastSeen))
                Text(info, color = IOSDesign.secondaryLabel(isDark), fontSize = 14.sp)
            }
        }
        // Friends get a chevron, with a battery badge before it only when a battery level is known
        // and the peer is connected.
        if (esAmigo) {
            peer.batteryLevel?.let { lvl -> if (peer.isConnected) { ContactBattery(lvl, peer.isCharging); Spacer(Modifier.width(6.dp)) } }
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, modifier = Modifier.size(20.dp), tint = IOSDesign.secondaryLabel(isDark).copy(alpha = 0.7f))
        } else {
            // A 50 percent corner radius rounds the ends fully, giving a pill shape.
            val pillShape = RoundedCornerShape(50)
            // The add pill can be tapped only once per row and never for a peer with deviceId 0L;
            // a tap sends the request, marks it as sent and lowers the background alpha from 0.18
            // to 0.10.
            Row(modifier = Modifier.clip(pillShape).background(theme.accentColor.copy(alpha = if (solicitudEnviada) 0.10f else 0.18f)).clickable(enabled = !solicitudEnviada && peer.deviceId != 0L) { bleManager.sendFriendRequest(peer); solicitudEnviada = true }.padding(horizontal = 12.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.PersonAdd, null, modifier = Modifier.size(15.dp), tint = theme.accentColor)
                Spacer(Modifier.width(5.dp))
                // The label switches to "Enviada" as soon as the flag is set, without waiting for
                // any reply from the peer.
                Text(if (solicitudEnviada) "Enviada" else "Añadir", color = theme.accentColor, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            }
        }
    }
}

package com.renvavan.localchat

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.screens.ChatsScreen
import com.renvavan.localchat.ui.screens.LocationRadarScreen
import com.renvavan.localchat.ui.screens.NearbyScreen
import com.renvavan.localchat.ui.screens.PeerRadarScreen
import com.renvavan.localchat.ui.screens.PrivateChatScreen
import com.renvavan.localchat.ui.screens.ProfileScreen
import com.renvavan.localchat.ui.screens.SettingsScreen
import com.renvavan.localchat.ui.theme.GlassBottomBar
import com.renvavan.localchat.ui.theme.GlassTabItem
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.LocalChatTheme
import com.renvavan.localchat.ui.theme.SystemBars
import com.renvavan.localchat.ui.theme.ThemeManager

@Composable
fun MainAppContent(bleManager: BLEManager, themeManager: ThemeManager, initialTab: Int = 0, openLocationPicker: Boolean = false) {
    // Only the tab survives activity recreation. The chat, radar and location layers use plain
    // remember and reopen closed.
    var selectedTab by rememberSaveable { mutableIntStateOf(initialTab) } // 0: Chats, 1: Cercanos, 2: Perfil, 3: Ajustes
    var activePrivatePeer by remember { mutableStateOf<DiscoveredPeer?>(null) }
    var activeRadarPeer by remember { mutableStateOf<DiscoveredPeer?>(null) }
    // Holds latitude, longitude and display name, in that order.
    var activeLocationTarget by remember { mutableStateOf<Triple<Double, Double, String>?>(null) }

    // Cuando se abre un chat privado, las barras del sistema adoptan el tema elegido para ESE
    // contacto; fuera del chat vuelven al tema global.
    // `peerThemeRevision` hace que reaccione si se cambia en caliente.
    themeManager.peerThemeRevision
    // Only the private chat itself counts. While a radar or location screen covers it, the bars
    // fall back to the global theme even though a peer is still set.
    val inPrivateChat = activePrivatePeer != null && activeRadarPeer == null && activeLocationTarget == null
    val currentTheme = if (inPrivateChat) {
        // Delegated state can't be smart-cast, so the null check above is repeated here. The same
        // applies to every checkNotNull in this function.
        checkNotNull(activePrivatePeer).let { themeManager.theme(it.deviceId) }
    } else {
        themeManager.currentTheme
    }
    val systemDark = isSystemInDarkTheme()
    // Inside a private chat, both bars and icons use the card color. Elsewhere the bars take the
    // chat background color.
    SystemBars(
        barColor = if (inPrivateChat) currentTheme.cardBackgroundColor(systemDark)
                   else currentTheme.chatBackgroundColor(systemDark),
        iconColor = currentTheme.cardBackgroundColor(systemDark)
    )

    // This is collected outside the screen branches, so the dialog can appear over any screen,
    // fullscreen layers included.
    val incomingRadarRequest by bleManager.incomingRadarRequest.collectAsState()

    // Avisos del sistema: se muestran como Toast y luego se consumen.
    val systemNotice by bleManager.systemNotice.collectAsState()
    val appContext = LocalContext.current
    // Keyed on the notice value, so the effect reruns whenever the value changes, and a null value
    // shows nothing.
    LaunchedEffect(systemNotice) {
        systemNotice?.let {
            Toast.makeText(appContext, it, Toast.LENGTH_LONG).show()
            bleManager.consumeSystemNotice()
        }
    }

    // Popup modal de solicitud de radar
    incomingRadarRequest?.let { peer ->
        AlertDialog(
            onDismissRequest = { bleManager.clearIncomingRadarRequest() },
            confirmButton = {
                TextButton(onClick = { bleManager.respondToRadarRequest(peer, true) }) { Text("Autorizar") }
            },
            dismissButton = {
                TextButton(onClick = { bleManager.respondToRadarRequest(peer, false) }) { Text("Denegar") }
            },
            title = { Text("Solicitud de Telemetría") },
            text = { Text("${peer.name} quiere ver tu posición en vivo. ¿Le das acceso?") }
        )
    }

    // Pantalla Fullscreen de Trayectoria Continua (Location Radar)
    if (activeLocationTarget != null) {
        // The branches run from the topmost layer down (location, radar, chat), so Back always
        // closes just the visible layer. Each handler exists only while its branch is composed.
        BackHandler { activeLocationTarget = null }
        val target = checkNotNull(activeLocationTarget)
        LocationRadarScreen(
            targetLat = target.first,
            targetLon = target.second,
            targetName = target.third,
            bleManager = bleManager,
            onClose = { activeLocationTarget = null }
        )
    }
    // Pantalla Fullscreen de Radar de Proximidad
    else if (activeRadarPeer != null) {
        BackHandler { activeRadarPeer = null }
        val peer = checkNotNull(activeRadarPeer)
        PeerRadarScreen(
            peer = peer,
            bleManager = bleManager,
            onClose = { activeRadarPeer = null }
        )
    }
    // Pantalla Fullscreen de Chat Privado
    else if (activePrivatePeer != null) {
        BackHandler { activePrivatePeer = null }
        // Tema propio del contacto; se recompone con `peerThemeRevision` cuando se cambia.
        themeManager.peerThemeRevision
        // The theme is looked up per peer by deviceId, so each contact can have its own colors.
        LocalChatTheme(
            colorTheme = themeManager.theme(checkNotNull(activePrivatePeer).deviceId),
            isDarkMode = isSystemInDarkTheme()
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                PrivateChatScreen(
                    peer = checkNotNull(activePrivatePeer),
                    bleManager = bleManager,
                    onBack = { activePrivatePeer = null },
                    onOpenRadar = { activeRadarPeer = activePrivatePeer },
                    onOpenLocationRadar = { lat, lon, name ->
                        activeLocationTarget = Triple(lat, lon, name)
                    }
                )
            }
        }
    }
    // Vistas de Navegación Principal
    else {
        // On the Chats tab no handler is registered, so Back goes to the system. On any other tab
        // it returns to Chats first.
        if (selectedTab != 0) {
            BackHandler { selectedTab = 0 }
        }
        val discoveredPeers by bleManager.discoveredPeers.collectAsState()
        // "Pendientes" = solicitudes recibidas que aún no son amistad ni contacto aceptado.
        val pendingCount = remember(discoveredPeers) {
            bleManager.validPeers(discoveredPeers).count { peer ->
                peer.isFriendRequestReceived && !peer.isFriend && !bleManager.acceptedContactIds.contains(peer.deviceId)
            }
        }

        // Ítems del menú inferior.
        // El contador de "Cercanos" muestra las solicitudes de amistad recibidas pendientes.
        val glassItems = listOf(
            GlassTabItem("Chats", Icons.AutoMirrored.Filled.Chat),
            GlassTabItem("Cercanos", Icons.Default.Podcasts, badgeCount = pendingCount),
            GlassTabItem("Perfil", Icons.Default.AccountCircle),
            GlassTabItem("Ajustes", Icons.Default.Settings)
        )

        // The bar is drawn over the content, not beside it. With a 48 dp navigation inset,
        // contentBottomSpace is tabBarHeight plus 48 dp.
        Box(modifier = Modifier.fillMaxSize()) {
            // El contenido de cada pestaña deja espacio abajo para la tab bar + zona del gesto del sistema,
            // para que el último elemento no quede tapado por los controles.
            val contentBottomSpace = IOSDesign.tabBarHeight +
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // Contenido del Panel Principal
            when (selectedTab) {
                0 -> ChatsScreen(
                    bleManager = bleManager,
                    onOpenPrivateChat = { peer -> activePrivatePeer = peer },
                    onGoToCercanos = { selectedTab = 1 },
                    bottomInset = contentBottomSpace
                )
                1 -> NearbyScreen(
                    bleManager = bleManager,
                    onOpenPrivateChat = { peer -> activePrivatePeer = peer },
                    onOpenRadar = { peer -> activeRadarPeer = peer },
                    bottomInset = contentBottomSpace
                )
                2 -> ProfileScreen(bleManager = bleManager, themeManager = themeManager, bottomInset = contentBottomSpace)
                3 -> SettingsScreen(bleManager = bleManager, themeManager = themeManager, bottomInset = contentBottomSpace)
            }

            // Barra de pestañas inferior flotante, superpuesta al contenido.
            GlassBottomBar(
                items = glassItems,
                selectedIndex = selectedTab,
                onItemSelected = { selectedTab = it },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

/*
 * Holds shared chat-list pieces: the connected green, a 52dp avatar without its own online dot,
 * and the one-line preview of a thread's last message. If quotePreview were "Hola" on a sent
 * message, threadPreview would give "Tú: Hola".
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvavan.localchat.bluetooth.ChatMessage
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.bluetooth.quotePreview
import com.renvavan.localchat.ui.components.AvatarView

/** Verde de "conectado", el mismo que el punto de NearbyScreen y AvatarView. */
internal val OnlineGreen = Color(0xFF34C759)

/** Avatar de una fila de chat; el punto de conectado lo dibuja la propia fila. */
@Composable
internal fun PeerAvatar(peer: DiscoveredPeer) {
    // Every row gets the same fixed 52dp size.
    AvatarView(peer.name, peer.avatarData, size = 52.dp, isOnline = false)
}

/** Línea del último mensaje de un chat, con "Tú: " delante si lo envié yo. */
internal fun ChatMessage.threadPreview(): String = (if (isFromMe) "Tú: " else "") + quotePreview

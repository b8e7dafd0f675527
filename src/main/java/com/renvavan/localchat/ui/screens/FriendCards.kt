/*
 * Builds the dark terminal-style cards that list peers: pending requests with an accept button,
 * friends with a status dot plus chat and radar buttons, and nearby peers with an add-friend
 * button. Each public card hands its row body to TerminalCard, which supplies the rounded dark
 * Surface and a vertically centred Row, so every body runs in RowScope. PeerName uses that scope
 * to take weight(1f), which pushes whatever follows it to the right edge. The cards keep no state
 * and only forward their callbacks.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.bluetooth.DiscoveredPeer

// Tarjetas oscuras estilo terminal de FriendsScreen.

@Composable
internal fun PendingRequestCard(peer: DiscoveredPeer, onAccept: () -> Unit) = TerminalCard {
    PeerName(peer)
    // The button label is the shared AcceptButtonLabel content, and onAccept is passed straight
    // through without wrapping.
    Button(onClick = onAccept, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9500)), content = AcceptButtonLabel.content)
}

@Composable
internal fun FriendCard(peer: DiscoveredPeer, onSelectPeer: (DiscoveredPeer) -> Unit, onOpenRadar: (DiscoveredPeer) -> Unit) = TerminalCard {
    // A fixed 8dp Spacer clipped to a circle serves as the status dot. It is green when
    // isConnected and grey otherwise.
    Spacer(Modifier.size(8.dp).clip(CircleShape).background(if (peer.isConnected) OnlineGreen else Color.Gray))
    Spacer(Modifier.width(10.dp))
    PeerName(peer)
    // Both buttons capture this card's peer and pass it back, so one handler can serve every card
    // in the list.
    IconButton(onClick = { onSelectPeer(peer) }, content = FriendChatIcon.content)
    IconButton(onClick = { onOpenRadar(peer) }, content = FriendRadarIcon.content)
}

@Composable
internal fun NearbyPeerCard(peer: DiscoveredPeer, onSendRequest: () -> Unit) = TerminalCard {
    PeerName(peer)
    Button(onClick = onSendRequest, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007AFF)), content = AddFriendButtonLabel.content)
}

/**
 * The Row receives the content lambda directly, so each card decides its own child order.
 */
@Composable
private fun TerminalCard(content: @Composable RowScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Color(0xFF1C1C1E)) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

@Composable
private fun RowScope.PeerName(peer: DiscoveredPeer) {
    Text(peer.name, Modifier.weight(1f), color = Color.White, fontSize = 15.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

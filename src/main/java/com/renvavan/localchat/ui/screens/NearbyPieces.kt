/*
 * Supplies the small composables that NearbyScreen's lazy list places as section headers, empty
 * states and pending-request rows. Headers print a count into a SectionHeader title. Empty states
 * take the dark-theme flag from the caller and either draw text in the IOSDesign secondary colour
 * or call Content on NoFriendsText and NoNearbyText objects built for that flag. The
 * pending-request content reads the dark flag itself from LocalIsDarkTheme and routes its accept
 * button to an AcceptFriendRequestAction for the peer.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.components.AvatarView
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import com.renvavan.localchat.ui.theme.SectionHeader

// Piezas de las secciones de NearbyScreen; se llaman dentro de item {} / items {}.

@Composable
internal fun NearbyFriendsSectionHeaderExtra(onlineCount: Int) = SectionHeader("Amigos en la red ($onlineCount)")

/**
 * The count is inserted as given, so 3 gives "Personas cercanas (3)". Counting online peers is
 * left to the caller.
 */
@Composable
internal fun NearbyPeopleSectionHeaderExtra(onlineCount: Int) = SectionHeader("Personas cercanas ($onlineCount)")

/**
 * Builds a NoFriendsText for the flag and calls its Content with that object as receiver, inside
 * the lazy item scope.
 */
@Composable
internal fun LazyItemScope.NearbyFriendsEmptyStateExtra(isDark: Boolean) = with(NoFriendsText(isDark)) { Content() }

@Composable
internal fun LazyItemScope.NearbyPeopleEmptyStateExtra(isDark: Boolean) = with(NoNearbyText(isDark)) { Content() }

@Composable
internal fun NearbySearchEmptyStateExtra(isDark: Boolean) {
    // The horizontal inset is the screen padding plus 4dp; a 16dp screen padding would put the
    // text 20dp in.
    Text(
        "No hay resultados para tu búsqueda.",
        modifier = Modifier.padding(horizontal = IOSDesign.screenPadding + 4.dp, vertical = 8.dp),
        color = IOSDesign.secondaryLabel(isDark),
        fontSize = 14.sp,
    )
}

/** Tarjeta naranja de una solicitud pendiente (la de PendingRequestItem). */
@Composable
internal fun LazyItemScope.PendingRequestRowExtra(peer: DiscoveredPeer, manager: BLEManager) =
    PendingRequestItem(listOf(peer), manager)(this, 0)

/** Contenido de una solicitud pendiente: avatar, nombre y botón "Aceptar". */
@Composable
internal fun NearbyScreenPeerContent(peer: DiscoveredPeer, bleManager: BLEManager) {
    // Unlike the empty states above, this reads the theme flag here rather than taking it as a
    // parameter.
    val isDark = LocalIsDarkTheme.current
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarView(peer.name, peer.avatarData, 44.dp, peer.isConnected)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the name column take the free width, which keeps the button at the right
        // end. The name is cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(peer.name, color = IOSDesign.label(isDark), fontWeight = FontWeight.SemiBold, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("Quiere conectar contigo", color = IOSDesign.secondaryLabel(isDark), fontSize = 13.sp)
        }
        // remember(peer) keeps one action per peer across recompositions. A different peer builds
        // a new action, but a new bleManager alone does not.
        Button(
            onClick = remember(peer) { AcceptFriendRequestAction(bleManager, peer) },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9500), contentColor = Color.White),
            content = AcceptButtonLabel.content
        )
    }
}

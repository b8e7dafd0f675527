/*
 * Renders the friends screen from the BLE manager's live peer list, splitting it into three
 * sections: pending incoming requests, friends, and nearby nodes. The discovered-peer flow is
 * collected as state, passed through bleManager.validPeers, and then filtered into the three
 * lists, each remembered against its inputs so that a new peer list recomputes all of them. Ids
 * and normalized names taken from the friends list keep matching peers out of the nearby section.
 * Accept and send-request buttons call back into the manager, while selecting a friend or opening
 * its radar is left to the caller.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.R
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material3; bottomInset is added
 * to the list's bottom padding so the last card can scroll clear of anything drawn over the
 * screen's bottom edge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FriendsScreen(
    bleManager: BLEManager,
    onSelectPeer: (DiscoveredPeer) -> Unit,
    onOpenRadar: (DiscoveredPeer) -> Unit,
    bottomInset: Dp = 0.dp
) {
    // collectAsState subscribes to the manager's flow, and each emission triggers recomposition
    // and recomputation of the derived lists below.
    val discoveredPeers by bleManager.discoveredPeers.collectAsState()

    // Keyed on the collected list, so validPeers runs only when a new list arrives, not on every
    // recomposition.
    val validPeers = remember(discoveredPeers) {
        bleManager.validPeers(discoveredPeers)
    }

    // 1. Pending Requests: incoming requests from peers not yet accepted
    val pendingRequests = remember(validPeers) {
        validPeers.filter {
            // The accepted-contact set is read inside a block keyed only on validPeers, so it is
            // consulted each time validPeers changes. The distinctBy treats deviceId 0 as having
            // no id and dedupes by name instead: two id-0 peers named "A" collapse to one entry,
            // while two peers with id 5 keep only the first.
            it.isFriendRequestReceived && !it.isFriend && !bleManager.getAcceptedContactIds().contains(it.deviceId)
        }.distinctBy { if (it.deviceId != 0L) it.deviceId else it.name }
    }

    // 2. My Friends: peers marked as friends or already accepted as contacts
    val friends = remember(validPeers) {
        validPeers.filter {
            // A peer counts as a friend if it is flagged as one or its id is in the accepted set,
            // so a peer can be listed here and also carry isFriendRequestReceived.
            it.isFriend || bleManager.getAcceptedContactIds().contains(it.deviceId)
        }.distinctBy { if (it.deviceId != 0L) it.deviceId else it.name }
    }

    // Friend ids and normalized names, used to keep friends out of the nearby list
    val friendIds = remember(friends) { friends.map { it.deviceId }.toSet() }
    // Names are trimmed and lowercased so that " Bob" and "bob" compare equal when screening
    // nearby peers.
    val friendNames = remember(friends) { friends.map { it.name.trim().lowercase() }.toSet() }

    // 3. Nearby Nodes: peers NOT yet friends, NOT currently requesting us, NOT matching IDs/Names of friends
    val nearbyNodes = remember(validPeers, friends, friendIds, friendNames) {
        // A peer is shown as nearby only when all five checks below are false. Example: if friend
        // "bob" exists, a peer named "Bob " with a different deviceId is still hidden because of
        // the name check.
        validPeers.filter { peer ->
            val isAlreadyFriend = peer.isFriend
            val isRequestingMe = peer.isFriendRequestReceived
            val isAcceptedByMe = bleManager.getAcceptedContactIds().contains(peer.deviceId)
            val idMatchesFriend = friendIds.contains(peer.deviceId)
            val nameMatchesFriend = friendNames.contains(peer.name.trim().lowercase())

            !isAlreadyFriend && !isRequestingMe && !isAcceptedByMe && !idMatchesFriend && !nameMatchesFriend
        }.distinctBy { if (it.deviceId != 0L) it.deviceId else it.name }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TopAppBar(
            title = {
                Text(stringResource(R.string.friends_title))
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color(0xFF1C1C1E)
            )
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 12.dp + bottomInset),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // ==========================================
            // SECTION 1: PENDING REQUESTS
            // ==========================================
            if (pendingRequests.isNotEmpty()) {
                // The pending header and cards appear only when at least one request exists,
                // unlike the other two sections.
                item {
                    Text(
                        text = stringResource(R.string.pending_requests_title),
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                        color = Color(0xFFEBC53D),
                        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                    )
                }
                // Accepting only calls the manager; the card moves to the friends section once the
                // peer flow emits an updated list.
                items(pendingRequests) { peer ->
                    PendingRequestCard(
                        peer = peer,
                        onAccept = { bleManager.acceptFriendRequest(peer) }
                    )
                }
            }

            // ==========================================
            // SECTION 2: MY FRIENDS ( with count )
            // ==========================================
            item {
                // The friends count is passed as a format argument to the string resource and
                // reflects the deduplicated list.
                Text(
                    text = stringResource(R.string.my_friends_title, friends.size),
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF00FF41),
                    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp)
                )
            }

            // The friends header is always shown, followed by either an empty-state message or the
            // cards.
            if (friends.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.message_no_friends),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        color = Color(0xFF00FF41).copy(alpha = 0.4f),
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                    )
                }
            } else {
                // Both navigation callbacks are forwarded unchanged to each FriendCard.
                items(friends) { peer ->
                    FriendCard(
                        peer = peer,
                        onSelectPeer = onSelectPeer,
                        onOpenRadar = onOpenRadar
                    )
                }
            }

            // ==========================================
            // SECTION 3: NEARBY NODES ( with count )
            // ==========================================
            item {
                // The nearby count is taken after filtering and deduplication.
                Text(
                    text = stringResource(R.string.nearby_nodes_title, nearbyNodes.size),
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    color = Color.Cyan,
                    modifier = Modifier.padding(top = 8.dp, bottom = 2.dp)
                )
            }

            // A faded placeholder replaces the cards when no peer passes the nearby filters.
            if (nearbyNodes.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.message_no_peers),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        color = Color.Cyan.copy(alpha = 0.4f),
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp)
                    )
                }
            } else {
                // Sending a request only calls the manager; the peer stays in the nearby section
                // until its flags change in a later emission.
                items(nearbyNodes) { peer ->
                    NearbyPeerCard(
                        peer = peer,
                        onSendRequest = { bleManager.sendFriendRequest(peer) }
                    )
                }
            }
        }
    }
}

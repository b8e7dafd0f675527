/*
 * Wraps accepting one fixed peer's friend request as a no-argument callback that forwards that
 * peer to bleManager.acceptFriendRequest.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class AcceptFriendRequestAction(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
) : () -> Unit {
    override fun invoke() {
        bleManager.acceptFriendRequest(peer)
    }
}

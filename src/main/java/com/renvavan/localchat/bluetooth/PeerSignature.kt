/*
 * Joins a peer's fields into one colon-separated string; rssi / 10 maps both -61 and -69 to -6,
 * and the avatar becomes its content hash, or 0 if null.
 */
package com.renvavan.localchat.bluetooth

internal object PeerSignature : (DiscoveredPeer) -> CharSequence {
    override fun invoke(p: DiscoveredPeer): CharSequence =
        "${p.deviceId}:${p.name}:${p.isConnected}:${p.isFriend}:${p.isE2EEReady}:${p.isFriendRequestReceived}:" +
            "${p.isChatRequestPending}:${p.isTyping}:${p.batteryLevel}:${p.isLiveRadarActive}:${p.liveLocationReceivedAt}:" +
            "${p.rssi / 10}:${p.avatarData?.contentHashCode() ?: 0}:${p.hasUnread}"
}

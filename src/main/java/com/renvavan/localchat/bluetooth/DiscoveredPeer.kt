/*
 * Holds the mutable state kept for one discovered peer (link, encryption, friendship, live
 * location, battery, typing and presence) and derives a distance estimate from its signal
 * strength; defaults describe an unconnected peer at -70 dBm, with lastSeen stamped at
 * construction.
 */
package com.renvavan.localchat.bluetooth

import kotlin.math.pow

data class DiscoveredPeer(
    var id: String,
    var deviceId: Long = 0,
    var name: String,
    var isConnected: Boolean = false,
    var rssi: Int = -70,
    var hopCount: Int = 1,
    var isE2EEReady: Boolean = false,
    var publicKey: ByteArray? = null,
    var isFriend: Boolean = false,
    var isFriendRequestReceived: Boolean = false,
    var isChatRequestPending: Boolean = false,
    var isLiveRadarActive: Boolean = false,
    var liveLatitude: Double? = null,
    var liveLongitude: Double? = null,
    var liveHeading: Double? = null,
    var liveAccuracy: Double? = null,
    var liveLocationReceivedAt: Long = 0L,
    var liveLocationReceivedElapsedMs: Long = 0L,
    var mqttGatewaySeenAt: Long = 0L,
    var batteryLevel: Int? = null,
    var isCharging: Boolean = false,
    var isTyping: Boolean = false,
    var hasUnread: Boolean = false,
    var nameFromProtocol: Boolean = false,
    var avatarData: ByteArray? = null,
    var remotePresenceSeenAt: Long? = null,
    var presenceEnded: Boolean = false,
    var lastSeen: Long = System.currentTimeMillis(),
) {
    // Rough distance estimate from RSSI, using -59 dBm as the reference power at one metre
    val estimatedDistance: Double
        get() {
            // A zero RSSI returns the sentinel -1.0 instead of a distance.
            if (rssi == 0) return -1.0
            // Both values are negative, so the ratio is positive; -70 gives about 1.186.
            val ratio = rssi.toDouble() / -59.0
            return if (ratio < 1.0) {
                // Signals stronger than the reference use ratio^10, so -50 gives 0.847^10 ≈ 0.19.
                ratio.pow(10.0)
            } else {
                // Weaker signals use this curve fit, so -70 gives 0.89976 × 1.186^7.7095 + 0.111 ≈
                // 3.46.
                0.89976 * ratio.pow(7.7095) + 0.111
            }
        }
}

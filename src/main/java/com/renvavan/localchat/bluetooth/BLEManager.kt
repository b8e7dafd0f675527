package com.renvavan.localchat.bluetooth

import android.content.Context
import android.graphics.Bitmap
import android.location.Location
import com.renvavan.localchat.crypto.CryptoManager
import com.renvavan.localchat.location.CompassManager
import com.renvavan.localchat.mqtt.ServerlessMqttBridge
import com.renvavan.localchat.ui.components.QRContact
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * API SKELETON (temporary, for parallel work): the public surface the screens use. Bodies are
 * filled in on the coordinator's branch.
 */
class BLEManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var instance: BLEManager? = null

        fun getInstance(context: Context): BLEManager {
            return instance ?: synchronized(this) {
                instance ?: BLEManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val crypto = CryptoManager(context)
    val compassManager = CompassManager(context)
    val mqttBridge: ServerlessMqttBridge = ServerlessMqttBridge.getInstance(context)

    val localDeviceId: Long = crypto.getLocalDeviceId()
    val publicKeyBytes: ByteArray get() = crypto.getPublicKeyBytes()
    var userName: String = "Android Node"
        private set

    private val _discoveredPeers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    val discoveredPeers: StateFlow<List<DiscoveredPeer>> = _discoveredPeers.asStateFlow()
    private val _privateConversations = MutableStateFlow<Map<Long, List<ChatMessage>>>(emptyMap())
    val privateConversations: StateFlow<Map<Long, List<ChatMessage>>> = _privateConversations.asStateFlow()
    private val _incomingRadarRequest = MutableStateFlow<DiscoveredPeer?>(null)
    val incomingRadarRequest: StateFlow<DiscoveredPeer?> = _incomingRadarRequest.asStateFlow()
    private val _systemNotice = MutableStateFlow<String?>(null)
    val systemNotice: StateFlow<String?> = _systemNotice.asStateFlow()
    val userHeadingFlow: StateFlow<Float> = compassManager.userHeadingFlow
    private val _lastKnownLocation = MutableStateFlow<Location?>(null)
    val lastKnownLocationFlow: StateFlow<Location?> = _lastKnownLocation.asStateFlow()

    val acceptedContactIds: Set<Long> @JvmName("acceptedContactIdsSnapshot") get() = emptySet()
    val blockedPeerIds: Set<Long> @JvmName("blockedPeerIdsSnapshot") get() = emptySet()
    val CUARENTENA_MS = 30_000L

    fun getAcceptedContactIds(): Set<Long> = acceptedContactIds
    fun getBlockedPeerIds(): Set<Long> = blockedPeerIds
    fun isBlocked(peerDeviceId: Long): Boolean = peerDeviceId in blockedPeerIds
    fun isOnlyContactsMode(): Boolean = false
    fun isBlockAllChatRequests(): Boolean = false

    fun validPeers(peers: List<DiscoveredPeer>): List<DiscoveredPeer> = peers
    fun hayNodoFijoCerca(peers: List<DiscoveredPeer>): Boolean = false
    fun llegaPorNodoFijo(peer: DiscoveredPeer, hayNodoFijo: Boolean): Boolean = false

    fun start() {}
    fun stop() {}

    fun setUserName(name: String) { userName = name }
    fun sendPrivateMessage(text: String, peer: DiscoveredPeer, replyToPacketId: Int? = null) {}
    fun sendLocation(latitude: Double, longitude: Double, title: String, peer: DiscoveredPeer) {}
    fun sendMedia(type: MessageType, data: ByteArray, duration: Double, peer: DiscoveredPeer? = null) {}
    fun deleteMessageRemotely(packetId: Int, recipientId: Long) {}
    fun deleteLocalMessage(messageId: String, peerDeviceId: Long) {}
    fun clearConversation(peerDeviceId: Long) {}
    fun markConversationRead(peerDeviceId: Long) {}
    fun sendTypingIndicator(peerDeviceId: Long) {}
    fun sendPhotoSavedAlert(peerDeviceId: Long) {}
    fun sendSoundLocate(peer: DiscoveredPeer) {}
    fun sendFriendRequest(peer: DiscoveredPeer) {}
    fun acceptFriendRequest(peer: DiscoveredPeer) {}
    fun addContactFromQr(contact: QRContact) {}
    fun removeFriend(peerDeviceId: Long) {}
    fun blockPeer(peerDeviceId: Long) {}
    fun unblockPeer(peerDeviceId: Long) {}
    fun forgetBlockedPeer(peerDeviceId: Long) {}
    fun setBlockAllChatRequests(enabled: Boolean) {}
    fun setOnlyContactsMode(enabled: Boolean) {}
    fun getInfiniteRetry(): Boolean = true
    fun setInfiniteRetry(enabled: Boolean) {}
    fun isMqttServerEnabled(): Boolean = false
    fun setMqttServerEnabled(enabled: Boolean) {}
    fun requestRadarAccess(peer: DiscoveredPeer) {}
    fun respondToRadarRequest(peer: DiscoveredPeer, accept: Boolean) {}
    fun clearIncomingRadarRequest() { _incomingRadarRequest.value = null }
    fun consumeSystemNotice() { _systemNotice.value = null }
    fun stopLiveSpatialBroadcasting() {}
    fun setLastKnownLocation(location: Location) { _lastKnownLocation.value = location }
    fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double = 0.0
    fun formattedDistance(meters: Float): String = "${meters.toInt()} m"
    fun updateLocalAvatar(bitmap: Bitmap) {}
    fun requestMissingChunksManually(packetId: Int, fromSenderId: Long): MediaRepairOutcome = MediaRepairOutcome.AlreadyComplete
    internal fun sendLiveVoiceChunk(seq: Int, data: ByteArray) {}
    fun saveAllToDisk() {}

    internal class QueuedMediaTransfer(val fileId: Int, val recipientId: Long)

    sealed class MediaRepairOutcome {
        data class Requested(val chunks: Int, val total: Int) : MediaRepairOutcome()
        object AskedForHeader : MediaRepairOutcome()
        object AlreadyComplete : MediaRepairOutcome()
        data class TooSoon(val seconds: Int) : MediaRepairOutcome()
    }
}

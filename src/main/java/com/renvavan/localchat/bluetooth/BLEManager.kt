/*
 * Runs one node of the Bluetooth LE mesh. Scanner, GATT client, GATT server and MQTT callbacks,
 * and all public calls, are posted to the single BLE thread, which alone owns links, peers,
 * conversations, the outbox and media buffers. StateFlows publish copies for the UI. Every frame
 * enters onFrame, is dropped if it is from a blocked sender, its own or already seen, updates
 * presence, and is then handled, flooded or routed. Outgoing frames pass through send, which picks
 * a direct link, a MeshNextHop relay or MQTT, and then through per-link queues that pump drains
 * one write at a time.
 */
package com.renvavan.localchat.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.media.ToneGenerator
import android.os.BatteryManager
import android.os.Build
import android.os.ParcelUuid
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import com.renvavan.localchat.audio.AudioManager
import com.renvavan.localchat.audio.LiveWalkieManager
import com.renvavan.localchat.audio.SpeechManager
import com.renvavan.localchat.crypto.CryptoManager
import com.renvavan.localchat.location.CompassManager
import com.renvavan.localchat.location.SpatialCoordinates
import com.renvavan.localchat.media.ProgressiveJpeg
import com.renvavan.localchat.mqtt.ServerlessMqttBridge
import com.renvavan.localchat.ui.components.EasterEggManager
import com.renvavan.localchat.ui.components.QRContact
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * 📡 BLEManager
 * Nodo de la red mesh: anuncia, escanea, mantiene enlaces GATT (cliente y servidor), cifra,
 * enruta y reenvía tramas BTPacket, y publica el estado que pinta la interfaz.
 *
 * Un único hilo ("BLE thread") es dueño de enlaces, cola saliente, pares, conversaciones y
 * temporizadores; los métodos públicos se pueden llamar desde cualquier hilo y vuelven enseguida.
 */
@SuppressLint("MissingPermission")
class BLEManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "LocalChatBLE"

        /**
         * Every node uses the same service and characteristic ids for advertising, the scan filter
         * and the GATT server.
         */
        val SERVICE_UUID: UUID = UUID.fromString("4c43484d-4553-4800-0000-000000000001")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("4c43484d-4553-4800-0000-000000000002")
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** Tope de trama: los relés reenvían byte a byte y no pueden re-trocear (MTU 185). */
        const val MAX_FRAME = 182
        /**
         * Caps the links this node opens as GATT central; links where a remote central connected
         * to us are not counted.
         */
        private const val MAX_CLIENT_LINKS = 6
        /**
         * Per-link queue budget for media. feedMedia stops adding chunks while a link holds 64
         * KiB, and writeDone refills once the queue falls below 32 KiB.
         */
        private const val MEDIA_FEED_BYTES = 64 * 1024
        /**
         * How long a transmission key stays in seen. presenceTick filters the map against this
         * age, so a copy arriving after that is processed again.
         */
        private const val SEEN_TTL_MS = 60_000L
        private const val TYPING_THROTTLE_MS = 3_000L
        private const val TYPING_SHOWN_MS = 5_000L
        /**
         * A radar grant lasts ten minutes. presenceTick filters grants against this age, and
         * pushSpatial only sends to grants still present.
         */
        private const val RADAR_GRANT_MS = 10 * 60_000L
        private const val RETRY_EVERY_MS = 5_000L
        /**
         * Without infinite retry, a message fails after five encrypted sends or after two minutes,
         * whichever comes first.
         */
        private const val FINITE_RETRY_ATTEMPTS = 5
        private const val FINITE_RETRY_MS = 120_000L
        /**
         * Without infinite retry, nackRound stops asking after this many repair rounds per file.
         */
        private const val NACK_MAX_ROUNDS = 20
        /**
         * The minimum spacing between NACKs for one file when the user asks for a repair by hand.
         */
        private const val MANUAL_REPAIR_GAP_MS = 5_000L
        /**
         * The most chunks kept per file while its header has not arrived; further chunks are not
         * stored.
         */
        private const val ORPHAN_CAP = 4096
        private const val AVATAR_MAX_PX = 96

        // Tipos de cuerpo cifrado de PRIVATE_ENCRYPTED.
        private const val KIND_TEXT = 0
        /**
         * The first byte of a decrypted PRIVATE_ENCRYPTED body. A location body is two doubles
         * followed by the title.
         */
        private const val KIND_LOCATION = 1

        @Volatile
        private var instance: BLEManager? = null

        fun getInstance(context: Context): BLEManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton never holds an Activity.
                instance ?: BLEManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs = context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
    private val crypto = CryptoManager(context)
    val compassManager = CompassManager(context)
    val mqttBridge: ServerlessMqttBridge = ServerlessMqttBridge.getInstance(context)
    /**
     * Encoded walkie frames leave through a sender built from this manager.
     */
    private val walkie = LiveWalkieManager.getInstance(context).apply { setChunkSender(LiveVoiceChunkSender(this@BLEManager)) }

    /**
     * Peers accept a broadcast HANDSHAKE only when the sender id equals the first four bytes of
     * the SHA-256 of the key it carries.
     */
    val localDeviceId: Long = crypto.getLocalDeviceId()
    val publicKeyBytes: ByteArray get() = crypto.getPublicKeyBytes()

    @Volatile
    var userName: String = prefs.getString("localchat_user_name", null) ?: (Build.MODEL ?: "Android Node")
        private set

    /**
     * The daemon thread that owns all mutable mesh state. Timers and onBle blocks run here in
     * submission order.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "BLE thread").apply { isDaemon = true }
    }

    // ---- estado publicado ----
    private val _discoveredPeers = MutableStateFlow<List<DiscoveredPeer>>(emptyList())
    val discoveredPeers: StateFlow<List<DiscoveredPeer>> = _discoveredPeers.asStateFlow()
    private val _privateConversations = MutableStateFlow<Map<Long, List<ChatMessage>>>(emptyMap())
    val privateConversations: StateFlow<Map<Long, List<ChatMessage>>> = _privateConversations.asStateFlow()
    private val _incomingRadarRequest = MutableStateFlow<DiscoveredPeer?>(null)
    val incomingRadarRequest: StateFlow<DiscoveredPeer?> = _incomingRadarRequest.asStateFlow()
    private val _systemNotice = MutableStateFlow<String?>(null)
    val systemNotice: StateFlow<String?> = _systemNotice.asStateFlow()
    /**
     * Comes straight from CompassManager; pushSpatial also sends its current value with each
     * position.
     */
    val userHeadingFlow: StateFlow<Float> = compassManager.userHeadingFlow
    private val _lastKnownLocation = MutableStateFlow<Location?>(null)
    /**
     * Kept so that a viewer who is granted access receives the current position at once.
     */
    val lastKnownLocationFlow: StateFlow<Location?> = _lastKnownLocation.asStateFlow()

    // ---- ajustes (persistidos en localchat_prefs) ----
    private val acceptedIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    private val blockedIds: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /**
     * Volatile flags written from the caller's thread and read on the BLE thread. persistSettings
     * stores all four together.
     */
    @Volatile private var infiniteRetry = prefs.getBoolean("localchat_infinite_retry", true)
    @Volatile private var mqttEnabled = prefs.getBoolean("localchat_mqtt_enabled", false)
    @Volatile private var blockAllRequests = prefs.getBoolean("localchat_block_requests", false)
    @Volatile private var onlyContacts = prefs.getBoolean("localchat_only_contacts", false)

    /**
     * Snapshots: callers neither see nor cause later changes.
     */
    val acceptedContactIds: Set<Long> @JvmName("acceptedContactIdsSnapshot") get() = acceptedIds.toSet()
    val blockedPeerIds: Set<Long> @JvmName("blockedPeerIdsSnapshot") get() = blockedIds.toSet()

    /** Cuarentena de una dirección cuyo enlace duplicado se cerró. */
    val CUARENTENA_MS = 30_000L

    // ---- estado del hilo BLE ----
    private val peers = LinkedHashMap<String, DiscoveredPeer>()
    private val conversations = HashMap<Long, MutableList<ChatMessage>>()
    /**
     * One Link per remote address, on the client or the server side. bindLink closes one of two
     * links that turn out to reach the same device.
     */
    private val links = HashMap<String, Link>()
    private val queue = OutboundWriteQueue()
    /**
     * Maps a transmission key to its arrival time, so a frame heard over several paths is handled
     * and flooded once. It also stores progress_ stamps for receipt throttling.
     */
    private val seen = HashMap<String, Long>()
    /**
     * Maps an address to the time its duplicate link was closed. onScanHit does not reconnect such
     * an address while DuplicateLinkExpiredFilter keeps it.
     */
    private val duplicateLinks = HashMap<String, Long>()
    /** Addresses of blocked phones (address -> deviceId): no link is opened or taken there. */
    private val blockedAddresses = HashMap<String, Long>()
    /**
     * Peer id as a string mapped to the last TYPING sent, for the three-second throttle.
     */
    private val typingSent = HashMap<String, Long>()
    /**
     * The deadline per peer after which presenceTick clears isTyping.
     */
    private val typingUntil = HashMap<Long, Long>()
    /**
     * Peer id as a string mapped to the grant time. pushSpatial sends the position to every key
     * that parses as an id.
     */
    private val radarGrants = HashMap<String, Long>()
    /**
     * The last position send per viewer; pushSpatial allows one per second.
     */
    private val lastSpatialSent = HashMap<Long, Long>()
    /**
     * Own private texts and locations awaiting an ACK. retryOutbox resends them and onAck removes
     * them.
     */
    private val outbox = ArrayList<Outgoing>()
    /**
     * Avatar pieces per sender while a JPEG is incomplete; collection restarts when the hash or
     * piece count changes.
     */
    private val avatarParts = HashMap<Long, Array<ByteArray?>>()
    private val avatarHashes = HashMap<Long, Int>()
    /**
     * The own JPEG avatar, read from prefs at construction; updateLocalAvatar replaces it in
     * memory.
     */
    private var localAvatar: ByteArray? = null
    /**
     * The last published peer signature; publishPeers skips the StateFlow update while it matches.
     */
    private var lastPeerSignature = ""
    /**
     * True between start and teardown; it guards start, stop, setUserName's refresh and
     * keep-alives.
     */
    private var started = false
    /**
     * Coalesces saves: at most one save is pending, two seconds after the first change.
     */
    private var saveScheduled = false
    private val timers = ArrayList<ScheduledFuture<*>>()
    private var gattServer: BluetoothGattServer? = null
    private var serverCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Starts at a random value in 0..65534. Every use masks the increment to 16 bits, so ids wrap
     * after 65535.
     */
    private val packetIds = AtomicInteger((Math.random() * 0xFFFF).toInt())

    // ---- multimedia ----
    private val mediaQueue = ArrayList<QueuedMediaTransfer>()
    /**
     * File ids whose receiver confirmed every chunk. feedMedia drops their transfers, and pump
     * passes the set to MediaTransferValidation.isCancelledFrame to skip matching frames.
     */
    private val cancelledIds = HashSet<Int>()
    /**
     * Chunk sets this node can resend on request: its own sends, files it relayed and files it
     * finished receiving. Every access locks the cache.
     */
    private val servable = ServableMediaCache()
    /**
     * Media headers by file id, both own and relayed, so MEDIA_HEADER_REQUEST and manual repairs
     * can be answered.
     */
    private val servableHeaders = HashMap<Int, ByteArray>()
    /**
     * Files being received, keyed sender_fileId. The map is concurrent because
     * requestMissingChunksManually reads it on the caller's thread.
     */
    private val incoming = ConcurrentHashMap<String, IncomingMediaBuffer>()
    /**
     * Chunks that arrived before their header, keyed like incoming; onMediaHeader replays them
     * once the header comes.
     */
    private val orphans = ConcurrentHashMap<String, MutableMap<Int, ByteArray>>()
    /**
     * Markers for fully received files, keyed sender_fileId. Later headers and chunks for such a
     * file only trigger a full progress receipt.
     */
    private val completedFiles = CompletedFilesMap()
    /**
     * The chunk total of each completed file, used in that receipt.
     */
    private val completedTotals = CompletedFileTotalChunksMap()

    /** Un enlace GATT: como cliente ([gatt]) o como servidor ([device] suscrito). */
    private class Link(val address: String) {
        var gatt: BluetoothGatt? = null
        var device: BluetoothDevice? = null
        var characteristic: BluetoothGattCharacteristic? = null
        // Set once the link can carry frames: after the descriptor write on a client link, or
        // after the subscription on a server link.
        var ready = false
        // True while one write awaits its callback; pump keeps one frame in flight per link.
        var busy = false
        // Stays 0 until a broadcast HANDSHAKE over this link proves which device is at the other
        // end.
        var deviceId = 0L
        var handshakeSent = false
        // A link is client-side exactly when this node opened it with connectGatt.
        val isClient get() = gatt != null
    }

    /** Mensaje propio pendiente de ACK (bandeja de salida). */
    private class Outgoing(val messageId: String, val recipientId: Long, val packetId: Int, val plain: ByteArray) {
        /**
         * Counts encrypted sends only, not the waits for a session key.
         */
        var attempts = 0
        var lastTry = 0L
        /**
         * The two-minute finite-retry window counts from here, including time spent waiting for a
         * key.
         */
        val createdAt = System.currentTimeMillis()
    }

    /** Un envío multimedia en curso hacia [recipientId] (0 = difusión). */
    internal class QueuedMediaTransfer(
        val fileId: Int,
        val recipientId: Long,
        val messageId: String,
        val total: Int,
    ) {
        /**
         * The next chunk feedMedia will enqueue. It only moves forward; missing chunks come back
         * through MEDIA_NACK.
         */
        var nextIndex = 0
    }

    /**
     * The answer shown after a manual repair: chunks requested out of the missing total, header
     * requested, nothing left to do, or seconds to wait.
     */
    sealed class MediaRepairOutcome {
        data class Requested(val chunks: Int, val total: Int) : MediaRepairOutcome()
        object AskedForHeader : MediaRepairOutcome()
        object AlreadyComplete : MediaRepairOutcome()
        data class TooSoon(val seconds: Int) : MediaRepairOutcome()
    }

    /**
     * Contacts, blocks and the avatar load synchronously so the first calls see them; the JSON
     * state loads on the BLE thread.
     */
    init {
        prefs.getStringSet("localchat_accepted_ids", null)?.mapNotNullTo(acceptedIds) { it.toLongOrNull() }
        prefs.getStringSet("localchat_blocked_ids", null)?.mapNotNullTo(blockedIds) { it.toLongOrNull() }
        // A corrupt stored avatar is ignored instead of failing construction.
        localAvatar = prefs.getString("local_avatar_base64", null)?.let {
            runCatching { Base64.decode(it, Base64.DEFAULT) }.getOrNull()
        }
        // loadState is posted like any other work, so it runs before anything queued after
        // construction.
        onBle { loadState() }
    }

    // =============================================================================================
    // API pública
    // =============================================================================================

    fun getAcceptedContactIds(): Set<Long> = acceptedContactIds
    fun getBlockedPeerIds(): Set<Long> = blockedPeerIds
    fun isBlocked(peerDeviceId: Long): Boolean = peerDeviceId in blockedIds
    fun isOnlyContactsMode(): Boolean = onlyContacts
    fun isBlockAllChatRequests(): Boolean = blockAllRequests

    /** Quita el propio nodo, los bloqueados y los nodos fijos; es pura y barata. */
    fun validPeers(peers: List<DiscoveredPeer>): List<DiscoveredPeer> = peers.filter {
        it.deviceId != localDeviceId && it.deviceId !in blockedIds && !it.name.startsWith(NodosFijos.PREFIJO)
    }

    /**
     * True when a peer whose name starts with NodosFijos.PREFIJO is currently connected.
     */
    fun hayNodoFijoCerca(peers: List<DiscoveredPeer>): Boolean =
        peers.any { it.name.startsWith(NodosFijos.PREFIJO) && it.isConnected }

    /**
     * A peer shows as reached through a fixed node only when one is nearby and the peer itself is
     * connected more than one hop away.
     */
    fun llegaPorNodoFijo(peer: DiscoveredPeer, hayNodoFijo: Boolean): Boolean =
        hayNodoFijo && !peer.name.startsWith(NodosFijos.PREFIJO) && peer.isConnected && peer.hopCount > 1

    /** Arranca la radio (lo llama MeshService); idempotente. */
    fun start() = onBle {
        // A second call while running does nothing. teardown clears started, so a later start
        // opens everything again.
        if (started) return@onBle
        started = true
        val adapter = bluetoothManager()?.adapter
        // With Bluetooth off only a notice is raised; the timers and the MQTT bridge still start
        // below.
        if (adapter == null || !adapter.isEnabled) {
            notice("Bluetooth desactivado: actívalo para usar la red mesh")
        } else {
            openGattServer()
            startAdvertising()
            startScanning()
        }
        // Presence runs every second and keep-alive every two seconds. The keep-alive starts at
        // once so neighbours see this node immediately.
        timers += exec.scheduleWithFixedDelay({ safely { presenceTick() } }, 1, 1, TimeUnit.SECONDS)
        timers += exec.scheduleWithFixedDelay({ safely { sendKeepAlive() } }, 0, 2, TimeUnit.SECONDS)
        // MQTT starts with the radio only when it is enabled in settings.
        if (mqttEnabled) mqttBridge.start(::onMqttFrame)
        // The speech engine loads asynchronously: made now, it is ready for the first message.
        if (prefs.getBoolean("read_aloud", false)) SpeechManager.getInstance(context)
    }

    /** Despide al nodo (GOODBYE), cierra enlaces y guarda; lo llama MeshService. */
    fun stop() = onBle {
        if (!started) return@onBle
        // GOODBYE is queued first, and teardown waits 300 ms so the frame can leave before the
        // links close.
        send(frame(OpCode.GOODBYE, 0, 0L, ByteArray(0)), 0L, OutboundWritePriority.CONTROL)
        exec.schedule({ safely { teardown() } }, 300, TimeUnit.MILLISECONDS)
    }

    fun setUserName(name: String) {
        // A blank name keeps the previous one.
        userName = name.trim().ifBlank { userName }
        prefs.edit().putString("localchat_user_name", userName).apply()
        onBle {
            if (!started) return@onBle
            // The new name has to reach the advertisement and every ready link's handshake; a
            // keep-alive then carries it to the rest of the mesh.
            restartAdvertising()
            links.values.filter { it.ready }.forEach { sendHandshakeOn(it) }
            sendKeepAlive()
        }
    }

    fun sendPrivateMessage(text: String, peer: DiscoveredPeer, replyToPacketId: Int? = null) {
        if (text.isBlank()) return
        onBle {
            // Room for the body in one frame: header, name, nonce+tag and the 3-byte kind/reply prefix.
            val room = MAX_FRAME - 16 - nameBytes().size - 28 - 3
            // Each part becomes its own message, with its own packet id, bubble and outbox entry.
            splitUtf8(text, room).forEach { part ->
                queuePrivate(peer.deviceId, KIND_TEXT, replyToPacketId, part.toByteArray(Charsets.UTF_8)) { pid ->
                    ChatMessage(packetId = pid, senderId = localDeviceId, recipientId = peer.deviceId, senderName = userName,
                        text = part, isFromMe = true, status = DeliveryStatus.PENDING, isEncrypted = true,
                        replyToPacketId = replyToPacketId)
                }
            }
        }
        // Runs once on the calling thread with the full text, however many parts were sent.
        EasterEggManager.triggerIfApplicable(context, text)
    }

    fun sendLocation(latitude: Double, longitude: Double, title: String, peer: DiscoveredPeer) = onBle {
        // The body is 16 bytes of big-endian latitude and longitude followed by the first 64 bytes
        // of the UTF-8 title.
        val body = ByteBuffer.allocate(16).putDouble(latitude).putDouble(longitude).array() +
            title.toByteArray(Charsets.UTF_8).take(64).toByteArray()
        queuePrivate(peer.deviceId, KIND_LOCATION, null, body) { pid ->
            ChatMessage(packetId = pid, senderId = localDeviceId, recipientId = peer.deviceId, senderName = userName,
                text = title, isFromMe = true, type = MessageType.LOCATION, status = DeliveryStatus.PENDING,
                latitude = latitude, longitude = longitude, isEncrypted = true)
        }
    }

    fun sendMedia(type: MessageType, data: ByteArray, duration: Double, peer: DiscoveredPeer? = null) = onBle {
        // 0 marks a broadcast to every ready link.
        val recipient = peer?.deviceId ?: 0L
        // Images are re-encoded as progressive JPEG when ProgressiveJpeg returns a result;
        // otherwise the original bytes are sent.
        val bytes = if (type == MessageType.IMAGE) ProgressiveJpeg.toProgressive(data) ?: data else data
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills outWidth and outHeight without allocating pixels. takeIf and
        // coerceIn below turn a missing size into null and 0.
        if (type == MessageType.IMAGE) BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // The file id comes from the same counter as packet ids and is also the packetId of the
        // own bubble.
        val fileId = packetIds.incrementAndGet() and 0xFFFF
        // A private chunk carries nonce and tag (28 bytes) besides the 4-byte index/total prefix.
        val raw = MAX_FRAME - 16 - 4 - (if (recipient != 0L) 28 else 0)
        // Clamped because the total travels as an unsigned 16-bit field. An empty file still gets
        // one empty chunk.
        val total = ((bytes.size + raw - 1) / raw).coerceIn(1, 0xFFFF)
        val msg = ChatMessage(packetId = fileId, senderId = localDeviceId, recipientId = recipient, senderName = userName,
            isFromMe = true, type = type, status = DeliveryStatus.PENDING, mediaData = bytes, voiceDuration = duration,
            transferProgress = 0f, isEncrypted = recipient != 0L,
            imageWidth = bounds.outWidth.takeIf { it > 0 }?.toDouble(), imageHeight = bounds.outHeight.takeIf { it > 0 }?.toDouble())
        // The bubble appears before any chunk is built, with progress 0.
        addMessage(recipient, msg)
        val chunks = HashMap<Int, ByteArray>()
        for (i in 0 until total) {
            val slice = bytes.copyOfRange(minOf(i * raw, bytes.size), minOf((i + 1) * raw, bytes.size))
            // Each chunk is encrypted on its own, and acceptWireChunk decrypts each one as it
            // arrives, in any order.
            val payload = if (recipient != 0L) crypto.encryptChunk(slice, recipient) else slice
            if (payload == null) {
                // No session key yet: the user sees it failed and the handshake is asked for.
                requestHandshake(recipient)
                // The bubble turns FAILED, and nothing is queued or cached for this file.
                updateMessage(recipient, msg.id) { it.copy(status = DeliveryStatus.FAILED, transferProgress = null) }
                notice("Cifrado no listo con ese contacto; inténtalo de nuevo en unos segundos")
                return@onBle
            }
            // Chunk wire form: a 2-byte index, a 2-byte total, then the slice (encrypted when
            // private).
            chunks[i] = ByteBuffer.allocate(4 + payload.size).putShort(i.toShort()).putShort(total.toShort()).put(payload).array()
        }
        // A 15-byte header: type ordinal, chunk total, byte size, duration in ms, width and
        // height, in the order onMediaHeader reads them.
        val header = ByteBuffer.allocate(15).put(type.ordinal.toByte()).putShort(total.toShort()).putInt(bytes.size)
            .putInt((duration * 1000).toInt()).putShort(bounds.outWidth.coerceIn(0, 0xFFFF).toShort())
            .putShort(bounds.outHeight.coerceIn(0, 0xFFFF).toShort()).array()
        // Stored before the header goes out, so a NACK or header request can be answered at once.
        synchronized(servable) { servable[fileId] = ServableFile(localDeviceId, chunks) }
        servableHeaders[fileId] = header
        send(frame(OpCode.MEDIA_HEADER, fileId, recipient, header), recipient, OutboundWritePriority.MESSAGE)
        mediaQueue += QueuedMediaTransfer(fileId, recipient, msg.id, total)
        feedMedia()
    }

    fun deleteMessageRemotely(packetId: Int, recipientId: Long) = onBle {
        send(frame(OpCode.DELETE_MESSAGE, packetId, recipientId, ByteArray(0)), recipientId, OutboundWritePriority.MESSAGE)
        // Only own messages with that packet id are removed locally. Recipient 0 matches them in
        // any conversation.
        removeMessages { it.isFromMe && it.packetId == packetId && (recipientId == 0L || it.recipientId == recipientId) }
    }

    fun deleteLocalMessage(messageId: String, peerDeviceId: Long) = onBle {
        removeMessages { it.id == messageId }
    }

    fun clearConversation(peerDeviceId: Long) = onBle {
        conversations.remove(peerDeviceId)
        // Pending outbox entries go too, so a cleared chat stops retrying.
        outbox.removeAll { it.recipientId == peerDeviceId }
        publishConversations()
    }

    /** Abre el chat: borra la marca de no leído y avisa al otro con READ_RECEIPT. */
    fun markConversationRead(peerDeviceId: Long) = onBle {
        val peer = peerById(peerDeviceId) ?: return@onBle
        // Nothing is sent while the chat has no unread mark, so reopening it does not repeat
        // receipts.
        if (!peer.hasUnread) return@onBle
        peer.hasUnread = false
        // Carries the packet id of the newest message from the peer, or 0 if there is none. The
        // receiver marks all its SENT messages to us as delivered whatever the id.
        val last = conversations[peerDeviceId]?.lastOrNull { !it.isFromMe }?.packetId ?: 0
        send(frame(OpCode.READ_RECEIPT, last, peerDeviceId, ByteArray(0)), peerDeviceId, OutboundWritePriority.MESSAGE)
        publishPeers()
    }

    fun sendTypingIndicator(peerDeviceId: Long) = onBle {
        val key = peerDeviceId.toString()
        val now = System.currentTimeMillis()
        // Sends at most one TYPING frame per peer every three seconds; the receiver shows it for
        // five.
        if (now - (typingSent[key] ?: 0L) < TYPING_THROTTLE_MS) return@onBle
        typingSent[key] = now
        // An empty name keeps the frame small, and touchPresence ignores blank names.
        send(frame(OpCode.TYPING, 0, peerDeviceId, ByteArray(0), name = ""), peerDeviceId, OutboundWritePriority.CONTROL)
    }

    fun sendPhotoSavedAlert(peerDeviceId: Long) = onBle {
        send(frame(OpCode.PHOTO_SAVED_ALERT, 0, peerDeviceId, ByteArray(0)), peerDeviceId, OutboundWritePriority.MESSAGE)
    }

    fun sendSoundLocate(peer: DiscoveredPeer) = onBle {
        send(frame(OpCode.SOUND_LOCATE, 0, peer.deviceId, ByteArray(0)), peer.deviceId, OutboundWritePriority.MESSAGE)
    }

    fun sendFriendRequest(peer: DiscoveredPeer) = onBle {
        // Carries our public key so the recipient can derive a session key as soon as the request
        // arrives.
        send(frame(OpCode.FRIEND_REQUEST, 0, peer.deviceId, publicKeyBytes), peer.deviceId, OutboundWritePriority.MESSAGE)
        // Stays pending until the peer's FRIEND_ACCEPT arrives.
        peerById(peer.deviceId)?.isChatRequestPending = true
        publishPeers()
    }

    fun acceptFriendRequest(peer: DiscoveredPeer) = onBle {
        // Accepting also records the contact, so contacts-only mode lets this peer's messages and
        // files through.
        acceptedIds += peer.deviceId
        peerById(peer.deviceId)?.apply { isFriend = true; isFriendRequestReceived = false }
        // Returns our key, which the requester checks and adopts in adoptKey.
        send(frame(OpCode.FRIEND_ACCEPT, 0, peer.deviceId, publicKeyBytes), peer.deviceId, OutboundWritePriority.MESSAGE)
        persistSettings()
        publishPeers()
        markDirty()
    }

    /** Contacto leído de un QR: su clave pasa a ser clave de sesión y el par, contacto aceptado. */
    fun addContactFromQr(contact: QRContact) = onBle {
        // The session key comes first, so messages to this contact can be encrypted at once; the
        // peer entry is created if it was never seen.
        crypto.computeSessionKey(contact.deviceId, contact.publicKey)
        acceptedIds += contact.deviceId
        findOrCreatePeer(contact.deviceId, contact.name, null).apply {
            publicKey = contact.publicKey
            isE2EEReady = true
            isFriend = true
        }
        persistSettings()
        publishPeers()
        markDirty()
    }

    fun removeFriend(peerDeviceId: Long) = onBle {
        // Only the contact mark goes; the session key and the conversation remain.
        acceptedIds -= peerDeviceId
        peerById(peerDeviceId)?.apply { isFriend = false; isChatRequestPending = false }
        persistSettings()
        publishPeers()
        markDirty()
    }

    fun blockPeer(peerDeviceId: Long) {
        // Changed before posting, so frames already waiting on the BLE thread are dropped by
        // onFrame's block check.
        blockedIds += peerDeviceId
        onBle {
            links.values.filter { it.deviceId == peerDeviceId }.forEach {
                // Recording the address keeps onScanHit and the server callbacks from opening this
                // link again.
                blockedAddresses[it.address] = peerDeviceId
                closeLink(it)
            }
            persistSettings()
            publishPeers()
        }
    }

    fun unblockPeer(peerDeviceId: Long) {
        // blockedAddresses keeps the entry, but isBlockedAddress counts it only while the id is
        // still blocked.
        blockedIds -= peerDeviceId
        onBle {
            persistSettings()
            publishPeers()
        }
    }

    /** "Reactivar" en Ajustes: quita el bloqueo y olvida lo guardado de ese par. */
    fun forgetBlockedPeer(peerDeviceId: Long) {
        blockedIds -= peerDeviceId
        onBle {
            // Drops the identified peer entry and any partial avatar; conversations stay.
            peers.remove("id:$peerDeviceId")
            avatarParts.remove(peerDeviceId)
            persistSettings()
            publishPeers()
            markDirty()
        }
    }

    fun setBlockAllChatRequests(enabled: Boolean) {
        blockAllRequests = enabled
        // Settings setters persist on the caller's thread; apply writes to disk asynchronously.
        persistSettings()
    }

    fun setOnlyContactsMode(enabled: Boolean) {
        onlyContacts = enabled
        persistSettings()
    }

    fun getInfiniteRetry(): Boolean = infiniteRetry

    fun setInfiniteRetry(enabled: Boolean) {
        infiniteRetry = enabled
        persistSettings()
    }

    fun isMqttServerEnabled(): Boolean = mqttEnabled

    fun setMqttServerEnabled(enabled: Boolean) {
        mqttEnabled = enabled
        persistSettings()
        // onMqttFrame posts each received frame to onFrame on the BLE thread, with no link
        // address.
        if (enabled) mqttBridge.start(::onMqttFrame) else mqttBridge.stop()
    }

    fun requestRadarAccess(peer: DiscoveredPeer) = onBle {
        // The peer answers with RADAR_RESPONSE; positions flow only from a side that granted
        // access.
        send(frame(OpCode.RADAR_REQUEST, 0, peer.deviceId, ByteArray(0)), peer.deviceId, OutboundWritePriority.CONTROL)
    }

    fun respondToRadarRequest(peer: DiscoveredPeer, accept: Boolean) {
        // Cleared at once on the calling thread, so the prompt disappears before the answer is
        // sent.
        _incomingRadarRequest.value = null
        onBle {
            val answer = byteArrayOf(if (accept) 1 else 0)
            send(frame(OpCode.RADAR_RESPONSE, 0, peer.deviceId, answer), peer.deviceId, OutboundWritePriority.CONTROL)
            if (accept) {
                // Starts the ten-minute grant and forgets the last send time, so the current
                // position goes out immediately.
                radarGrants[peer.deviceId.toString()] = System.currentTimeMillis()
                lastSpatialSent.remove(peer.deviceId)
                // Without a fix yet, the first update waits for setLastKnownLocation.
                _lastKnownLocation.value?.let { pushSpatial(it) }
            }
        }
    }

    fun clearIncomingRadarRequest() {
        _incomingRadarRequest.value = null
    }

    fun consumeSystemNotice() {
        _systemNotice.value = null
    }

    fun stopLiveSpatialBroadcasting() = onBle {
        // A one-byte 0 payload tells each viewer that sharing stopped; onSpatial then clears
        // isLiveRadarActive.
        radarGrants.keys.mapNotNull { it.toLongOrNull() }.forEach { id ->
            send(frame(OpCode.LIVE_SPATIAL_SYNC, 0, id, byteArrayOf(0)), id, OutboundWritePriority.MESSAGE)
        }
        // Grants are forgotten, so no positions are pushed until a new grant.
        radarGrants.clear()
    }

    fun setLastKnownLocation(location: Location) {
        _lastKnownLocation.value = location
        // pushSpatial then runs for every active grant, at most once a second per viewer.
        onBle { pushSpatial(location) }
    }

    /** Rumbo inicial del círculo máximo, en grados [0, 360). */
    fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Example: from (0, 0) to (0, 1) gives dl = 1°, y > 0 and x = 0, so atan2 gives 90°, due
        // east.
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dl = Math.toRadians(lon2 - lon1)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        val deg = Math.toDegrees(atan2(y, x))
        // Adding 360 and taking the remainder maps −90° to 270°. A NaN from invalid input becomes
        // 0.
        return if (deg.isNaN()) 0.0 else (deg + 360.0) % 360.0
    }

    /**
     * Below 1000 m it shows whole metres, such as 842 m. Otherwise it shows one decimal of km with
     * a dot, so 1250 m shows as 1.3 km.
     */
    fun formattedDistance(meters: Float): String =
        if (meters < 1000f) "${meters.roundToInt()} m" else String.format(Locale.US, "%.1f km", meters / 1000f)

    /** Guarda el avatar propio (≤96 px, JPEG) y lo difunde. Se llama desde Dispatchers.Default. */
    fun updateLocalAvatar(bitmap: Bitmap) {
        // Example: a 192×96 bitmap gets scale 0.5 and becomes 96×48. Images already within 96 px
        // keep their size.
        val scale = minOf(1f, AVATAR_MAX_PX.toFloat() / maxOf(bitmap.width, bitmap.height))
        // maxOf(1, …) keeps a very thin image at least one pixel wide.
        val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        val out = ByteArrayOutputStream()
        // Quality 60 keeps the JPEG within sendAvatar's limit of 255 pieces of 160 bytes.
        small.compress(Bitmap.CompressFormat.JPEG, 60, out)
        val jpeg = out.toByteArray()
        onBle {
            // Broadcast to every ready link; a peer without an avatar asks again on its next
            // handshake.
            localAvatar = jpeg
            sendAvatar(0L)
        }
    }

    fun requestMissingChunksManually(packetId: Int, fromSenderId: Long): MediaRepairOutcome {
        // The same sender_fileId key used by incoming, completedFiles and the received bubble's
        // id.
        val key = "${fromSenderId}_$packetId"
        // For an own file the only repair is resending the stored header, which lets a receiver
        // that never got it start the file.
        if (fromSenderId == localDeviceId) {
            val own = _privateConversations.value.values.flatten().firstOrNull { it.isFromMe && it.packetId == packetId }
            if (own == null || own.status == DeliveryStatus.DELIVERED) return MediaRepairOutcome.AlreadyComplete
            onBle { servableHeaders[packetId]?.let { send(frame(OpCode.MEDIA_HEADER, packetId, own.recipientId, it), own.recipientId, OutboundWritePriority.MESSAGE) } }
            return MediaRepairOutcome.AskedForHeader
        }
        // Reads the shared maps on the caller's thread, hence the lock on completedFiles and the
        // concurrent incoming map.
        if (synchronized(completedFiles) { completedFiles[key] == true }) return MediaRepairOutcome.AlreadyComplete
        val buffer = incoming[key]
        // No buffer means the header never arrived, so the header is requested from the sender.
        if (buffer == null) {
            MediaProbe.peticionDeCabecera(fromSenderId, packetId)
            onBle { send(frame(OpCode.MEDIA_HEADER_REQUEST, packetId, fromSenderId, ByteArray(0), name = ""), fromSenderId, OutboundWritePriority.CONTROL) }
            return MediaRepairOutcome.AskedForHeader
        }
        if (buffer.isComplete) return MediaRepairOutcome.AlreadyComplete
        // Example: a last NACK 2.2 s ago leaves 2800 ms, shown as TooSoon(3).
        val wait = MANUAL_REPAIR_GAP_MS - (System.currentTimeMillis() - buffer.lastNackAt)
        if (wait > 0) return MediaRepairOutcome.TooSoon(ceil(wait / 1000.0).toInt())
        // Every missing index is counted, though only the first batch is asked for.
        val missing = (0 until buffer.totalChunks).filter { it !in buffer.decryptedChunks }
        val batch = missing.take(MediaTransferValidation.repairBatchLimit(MAX_FRAME))
        // Stamped here as well as in sendNack, so a second tap before the BLE thread runs is
        // already throttled.
        buffer.lastNackAt = System.currentTimeMillis()
        onBle { sendNack(buffer, batch, missing.size) }
        return MediaRepairOutcome.Requested(batch.size, missing.size)
    }

    /** Un trozo de voz en directo, sin reintentos: solo a los vecinos directos. */
    internal fun sendLiveVoiceChunk(seq: Int, data: ByteArray) = onBle {
        // No name and no retry: voice frames go once to ready links, and receivers never flood
        // them further.
        sendToNeighbours(frame(OpCode.LIVE_VOICE_CHUNK, seq, 0L, data, name = ""), OutboundWritePriority.CONTROL)
    }

    /**
     * Inicio y fin de la voz en directo, con el nombre que mostrará el que escucha. Each gets its
     * own id, so two presses within a second are not taken for one repeated frame.
     */
    internal fun sendLiveVoiceStart() = onBle {
        sendToNeighbours(frame(OpCode.LIVE_VOICE_START, packetIds.incrementAndGet() and 0xFFFF, 0L, ByteArray(0)), OutboundWritePriority.CONTROL)
    }

    internal fun sendLiveVoiceEnd() = onBle {
        sendToNeighbours(frame(OpCode.LIVE_VOICE_END, packetIds.incrementAndGet() and 0xFFFF, 0L, ByteArray(0)), OutboundWritePriority.CONTROL)
    }

    /** Guarda pares conocidos y conversaciones; síncrono, no lanza. */
    @Synchronized
    fun saveAllToDisk() {
        // Synchronized because the markDirty timer and teardown call it on the BLE thread while
        // other callers can reach it from elsewhere.
        try {
            // Settings are saved with the state, so a stop writes both.
            persistSettings()
            val root = JSONObject()
            val peerArray = JSONArray()
            // Reads the published snapshots rather than the BLE-thread maps, so any thread can
            // call it.
            _discoveredPeers.value.filter { it.deviceId != 0L }.forEach { p ->
                peerArray.put(JSONObject().put("deviceId", p.deviceId).put("name", p.name).put("isFriend", p.isFriend).put("lastSeen", p.lastSeen)
                    .put("avatar", p.avatarData?.let { Base64.encodeToString(it, Base64.NO_WRAP) } ?: ""))
            }
            root.put("peers", peerArray)
            val mediaDir = File(context.filesDir, "media").apply { mkdirs() }
            val convs = JSONObject()
            _privateConversations.value.forEach { (peerId, list) ->
                val arr = JSONArray()
                list.forEach { m ->
                    m.mediaData?.let { data -> File(mediaDir, m.id).takeIf { it.length() != data.size.toLong() }?.writeBytes(data) }
                    arr.put(JSONObject().put("id", m.id).put("packetId", m.packetId).put("senderId", m.senderId)
                        .put("recipientId", m.recipientId).put("senderName", m.senderName).put("text", m.text)
                        .put("timestamp", m.timestamp).put("isFromMe", m.isFromMe).put("type", m.type.name)
                        .put("status", m.status.name).put("lat", m.latitude ?: JSONObject.NULL).put("lon", m.longitude ?: JSONObject.NULL)
                        .put("media", m.mediaData != null).put("voiceDuration", m.voiceDuration).put("alert", m.isSystemAlert)
                        .put("encrypted", m.isEncrypted).put("replyTo", m.replyToPacketId ?: -1)
                        .put("w", m.imageWidth ?: 0.0).put("h", m.imageHeight ?: 0.0))
                }
                convs.put(peerId.toString(), arr)
            }
            root.put("conversations", convs)
            // Written to a temporary file and then renamed, so a crash mid-write leaves the
            // previous state file whole.
            val tmp = File(context.filesDir, "localchat_state.json.tmp")
            tmp.writeText(root.toString())
            tmp.renameTo(File(context.filesDir, "localchat_state.json"))
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo guardar el estado: ${e.message}")
        }
    }

    // =============================================================================================
    // Hilo, persistencia y publicación
    // =============================================================================================

    private fun onBle(block: () -> Unit) {
        // Every posted block runs through safely, so an exception is logged and the thread keeps
        // running.
        exec.execute { safely(block) }
    }

    private fun safely(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.e(TAG, "Error en el hilo BLE", e)
        }
    }

    private fun notice(text: String) {
        // A new notice replaces one that has not been consumed yet.
        _systemNotice.value = text
    }

    private fun persistSettings() {
        prefs.edit()
            .putBoolean("localchat_infinite_retry", infiniteRetry)
            .putBoolean("localchat_mqtt_enabled", mqttEnabled)
            .putBoolean("localchat_block_requests", blockAllRequests)
            .putBoolean("localchat_only_contacts", onlyContacts)
            .putStringSet("localchat_accepted_ids", acceptedIds.map { it.toString() }.toSet())
            .putStringSet("localchat_blocked_ids", blockedIds.map { it.toString() }.toSet())
            .apply()
    }

    private fun markDirty() {
        if (saveScheduled) return
        saveScheduled = true
        // The flag is cleared before saving, so a change made during the save schedules another
        // one.
        exec.schedule({ saveScheduled = false; saveAllToDisk() }, 2, TimeUnit.SECONDS)
    }

    private fun loadState() {
        val file = File(context.filesDir, "localchat_state.json")
        if (!file.exists()) return
        // An unreadable state file is ignored and the node starts empty.
        val root = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        root.optJSONArray("peers")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val id = o.getLong("deviceId")
                val key = crypto.getSessionKey(id)
                // E2EE is ready only if CryptoManager still holds a session key. The stored
                // lastSeen lets presence age the peer from there.
                peers["id:$id"] = DiscoveredPeer(id = "id:$id", deviceId = id, name = o.getString("name"),
                    isFriend = o.optBoolean("isFriend") || id in acceptedIds, isE2EEReady = key != null,
                    avatarData = o.optString("avatar").takeIf { it.isNotEmpty() }?.let { Base64.decode(it, Base64.NO_WRAP) },
                    nameFromProtocol = true, lastSeen = o.optLong("lastSeen"))
            }
        }
        val mediaDir = File(context.filesDir, "media")
        root.optJSONObject("conversations")?.let { convs ->
            convs.keys().forEach { k ->
                val arr = convs.getJSONArray(k)
                val list = ArrayList<ChatMessage>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val id = o.getString("id")
                    // Media bytes are read back from files/media. A missing file leaves the bubble
                    // without data.
                    list += ChatMessage(id = id, packetId = o.getInt("packetId"), senderId = o.getLong("senderId"),
                        recipientId = o.getLong("recipientId"), senderName = o.getString("senderName"), text = o.getString("text"),
                        timestamp = o.getLong("timestamp"), isFromMe = o.getBoolean("isFromMe"), type = MessageType.valueOf(o.getString("type")),
                        status = DeliveryStatus.valueOf(o.getString("status")),
                        latitude = if (o.isNull("lat")) null else o.getDouble("lat"), longitude = if (o.isNull("lon")) null else o.getDouble("lon"),
                        mediaData = if (o.getBoolean("media")) File(mediaDir, id).takeIf { it.exists() }?.readBytes() else null,
                        voiceDuration = o.getDouble("voiceDuration"), isSystemAlert = o.getBoolean("alert"), isEncrypted = o.getBoolean("encrypted"),
                        replyToPacketId = o.getInt("replyTo").takeIf { it >= 0 },
                        imageWidth = o.getDouble("w").takeIf { it > 0 }, imageHeight = o.getDouble("h").takeIf { it > 0 })
                }
                conversations[k.toLong()] = list.chronological().toMutableList()
            }
        }
        // Own texts that never got their ACK go back to the outbox.
        conversations.values.flatten().filter {
            // Voice and image sends are not restored because their chunk sets lived only in
            // memory; plainOf rebuilds each text's or location's plaintext.
            it.isFromMe && it.recipientId != 0L && it.type != MessageType.VOICE && it.type != MessageType.IMAGE &&
                (it.status == DeliveryStatus.PENDING || it.status == DeliveryStatus.SENT)
        }.forEach { m -> outbox += Outgoing(m.id, m.recipientId, m.packetId, plainOf(m)) }
        publishConversations()
        publishPeers()
    }

    private fun publishPeers() {
        // Blocked peers are hidden, and copies are published so later changes on the BLE thread do
        // not alter what the UI holds.
        val list = peers.values.filter { it.deviceId !in blockedIds }.map { it.copy() }
            .sortedWith(PeerDeviceIdTieBreaker(PeerNameComparator(String.CASE_INSENSITIVE_ORDER)))
        val signature = list.joinToString("|", transform = PeerSignature) + "#" +
            list.joinToString(",", transform = PeerOrderKey)
        // An unchanged signature publishes nothing, which avoids a new StateFlow value on every
        // one-second tick.
        if (signature == lastPeerSignature) return
        lastPeerSignature = signature
        _discoveredPeers.value = list
    }

    private fun publishConversations() {
        // Each list is copied for the UI, and every change also schedules a save.
        _privateConversations.value = conversations.mapValues { it.value.toList() }
        markDirty()
    }

    private fun addMessage(partnerId: Long, msg: ChatMessage) {
        val list = conversations.getOrPut(partnerId) { ArrayList() }
        list += msg
        // Re-sorted after each insert by timestamp, then sender, packet id and id, so equal
        // timestamps always order the same way.
        list.sortWith(compareBy({ it.timestamp }, { it.senderId }, { it.packetId }, { it.id }))
        publishConversations()
    }

    private fun updateMessage(partnerId: Long, messageId: String, change: (ChatMessage) -> ChatMessage) {
        val list = conversations[partnerId] ?: return
        val i = list.indexOfFirst { it.id == messageId }
        if (i < 0) return
        val updated = change(list[i])
        // A change function that returns the same instance means nothing changed, so there is no
        // publish and no save.
        if (updated === list[i]) return
        list[i] = updated
        publishConversations()
    }

    private fun removeMessages(match: (ChatMessage) -> Boolean) {
        var changed = false
        // Searches every conversation, because callers do not say which one holds the message.
        conversations.values.forEach { if (it.removeAll(match)) changed = true }
        if (changed) publishConversations()
    }

    private fun peerById(deviceId: Long): DiscoveredPeer? = peers["id:$deviceId"]

    /**
     * An address counts as blocked only while its recorded device id is still in blockedIds.
     */
    private fun isBlockedAddress(address: String) = blockedAddresses[address]?.let { it in blockedIds } == true

    /**
     * A contact is either accepted in settings or marked as a friend on its peer entry.
     */
    private fun isContact(deviceId: Long) = deviceId in acceptedIds || peerById(deviceId)?.isFriend == true

    // =============================================================================================
    // Radio: anuncio, escaneo, GATT
    // =============================================================================================

    private fun bluetoothManager(): BluetoothManager? = context.getSystemService(BluetoothManager::class.java)

    private val advertiseCallback = AdvertiseCallbackListener()

    private fun startAdvertising() {
        // With no adapter or no LE advertiser, nothing is advertised.
        val advertiser = bluetoothManager()?.adapter?.bluetoothLeAdvertiser ?: return
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()
        // The advertisement carries only the service UUID; the name goes in the scan response
        // below.
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        // The scan response carries up to 11 bytes of the name: the anonymous peer's name until
        // the handshake gives the full one.
        val shortName = userName.toByteArray(Charsets.UTF_8).take(11).toByteArray()
        val response = AdvertiseData.Builder().addServiceData(ParcelUuid(SERVICE_UUID), shortName).build()
        // Failures are ignored. advertiseCallback stays in a field so that stopAdvertising can
        // find the same registration.
        runCatching { advertiser.startAdvertising(settings, data, response, advertiseCallback) }
    }

    private fun restartAdvertising() {
        runCatching { bluetoothManager()?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
        startAdvertising()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Scan callbacks arrive off the BLE thread, so each result is posted there.
            onBle { onScanHit(result) }
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            onBle { results.forEach { onScanHit(it) } }
        }
    }

    private fun startScanning() {
        val scanner = bluetoothManager()?.adapter?.bluetoothLeScanner ?: return
        // The filter means only devices advertising SERVICE_UUID are reported.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        runCatching { scanner.startScan(filters, settings, scanCallback) }
    }

    private fun onScanHit(result: ScanResult) {
        val address = result.device.address
        if (isBlockedAddress(address)) return
        val now = System.currentTimeMillis()
        // The name comes from the service data, then from the advertised device name, then from a
        // fixed placeholder that the handshake and presence code never copy over a real name.
        val shortName = result.scanRecord?.getServiceData(ParcelUuid(SERVICE_UUID))
            ?.let { String(it, Charsets.UTF_8) }?.takeIf { it.isNotBlank() }
            ?: result.scanRecord?.deviceName ?: "Dispositivo BLE"
        // A hit for a linked, identified address updates that named peer rather than an anonymous
        // entry.
        val bound = links[address]?.deviceId?.takeIf { it != 0L }
        val peer = bound?.let { peerById(it) } ?: peers.getOrPut("addr:$address") {
            DiscoveredPeer(id = "addr:$address", name = shortName)
        }
        // Only anonymous entries take the scanned short name; identified peers keep their
        // handshake name.
        if (peer.deviceId == 0L) peer.name = shortName
        peer.rssi = result.rssi
        peer.lastSeen = now
        if (peer.deviceId != 0L && peer.deviceId in blockedIds) return
        val clients = links.values.count { it.isClient }
        val quarantined = duplicateLinks.containsKey(address)
        // Connects only when the address has no link, is not quarantined, and fewer than six
        // client links are open.
        if (address !in links && !quarantined && clients < MAX_CLIENT_LINKS) {
            val link = Link(address)
            links[address] = link
            // The link is registered before connecting, so later hits for the same address do not
            // open a second connection.
            link.gatt = result.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) = onBle {
            // Callbacks for addresses no longer in links, closed or dropped, are ignored.
            val link = links[gatt.device.address] ?: return@onBle
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Asks for a larger MTU first. Services are discovered in onMtuChanged, or at once
                // if the request was refused.
                if (!gatt.requestMtu(517)) gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Any disconnect drops the link; reconnecting waits for the next scan hit.
                dropLink(link)
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = onBle {
            // Discovery runs whatever MTU was granted.
            gatt.discoverServices()
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = onBle {
            val link = links[gatt.device.address] ?: return@onBle
            val c = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHARACTERISTIC_UUID)
            if (c == null) {
                // A device without the mesh characteristic is not a node, so it is disconnected.
                closeLink(link)
                return@onBle
            }
            link.characteristic = c
            // Local notification delivery is enabled, then the remote CCCD is written; the link
            // becomes ready only in onDescriptorWrite.
            gatt.setCharacteristicNotification(c, true)
            val cccd = c.getDescriptor(CCCD_UUID)
            if (cccd == null) {
                // Without a CCCD the link is used at once.
                linkReady(link)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 takes the value as an argument; older versions set it on the descriptor
                // first.
                gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(cccd)
            }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = onBle {
            // The descriptor write finished, so the client link can now send.
            links[gatt.device.address]?.let { linkReady(it) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = onBle {
            // Each completed write frees the link for the next queued frame.
            links[gatt.device.address]?.let { writeDone(it) }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            val address = gatt.device.address
            onBle { onFrame(value, address, viaWrite = false) }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // From API 33 the three-argument form above carries the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return
            @Suppress("DEPRECATION")
            val value = characteristic.value ?: return
            val address = gatt.device.address
            onBle { onFrame(value, address, viaWrite = false) }
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        // A server-side disconnect drops only server links; a client link to the same address is
        // left to the client callback.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) = onBle {
            val link = links[device.address] ?: return@onBle
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !link.isClient) dropLink(link)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
        ) {
            // Answers on the callback thread before posting the work, so the central is not kept
            // waiting for the BLE thread.
            if (responseNeeded) runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
            onBle {
                // A central that subscribes to notifications becomes an outgoing link of ours.
                if (value != null && value.isNotEmpty() && value[0].toInt() and 1 == 1 && !isBlockedAddress(device.address)) {
                    val link = links.getOrPut(device.address) { Link(device.address) }
                    // An existing client link to that address is kept, and no server link is made
                    // over it.
                    if (link.isClient) return@onBle
                    link.device = device
                    link.characteristic = serverCharacteristic
                    linkReady(link)
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
        ) {
            if (responseNeeded) runCatching { gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
            if (value == null) return
            onBle {
                // A write from an unknown central gets a Link that is not ready. Frames can be
                // received and the link bound, but nothing is sent back until the central
                // subscribes.
                if (device.address !in links) links[device.address] = Link(device.address).also { it.device = device }
                // viaWrite marks frames a central wrote to us, as opposed to notifications from a
                // peripheral or MQTT frames.
                onFrame(value, device.address, viaWrite = true)
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) = onBle {
            // For server links, the notification-sent callback is the write-complete signal.
            links[device.address]?.let { writeDone(it) }
        }
    }

    private fun openGattServer() {
        val manager = bluetoothManager() ?: return
        // Without a GATT server this node can still connect out as a client.
        val server = runCatching { manager.openGattServer(context, serverCallback) }.getOrNull() ?: return
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        // One characteristic carries both directions: centrals write to it, and this node notifies
        // through it.
        val c = BluetoothGattCharacteristic(
            CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        // The CCCD lets centrals subscribe, and onDescriptorWriteRequest turns that subscription
        // into a link.
        c.addDescriptor(BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(c)
        server.addService(service)
        gattServer = server
        serverCharacteristic = c
    }

    private fun linkReady(link: Link) {
        // Idempotent, because both the client descriptor write and a server subscription can fire
        // more than once.
        if (link.ready) return
        link.ready = true
        sendHandshakeOn(link)
        // A newly ready link may be the route that queued media was waiting for.
        feedMedia()
    }

    private fun sendHandshakeOn(link: Link) {
        // The flag lets onHandshake answer once on links where our handshake has not gone out yet.
        link.handshakeSent = true
        // A broadcast HANDSHAKE goes straight onto this link, not through routing.
        enqueue(link, frame(OpCode.HANDSHAKE, 0, 0L, publicKeyBytes), OutboundWritePriority.CONTROL)
    }

    private fun closeLink(link: Link) {
        // Client links disconnect and close, server links ask the server to cancel the connection,
        // and either way the link is then dropped.
        link.gatt?.let { runCatching { it.disconnect(); it.close() } }
        link.device?.let { d -> runCatching { gattServer?.cancelConnection(d) } }
        dropLink(link)
    }

    private fun dropLink(link: Link) {
        links.remove(link.address)
        link.gatt?.let { runCatching { it.close() } }
        // Frames queued for this address are discarded; retryOutbox resends pending messages
        // through another route.
        queue.discardAll(link.address)
        peerById(link.deviceId)?.takeIf { link.deviceId != 0L }?.let { p ->
            // Still reachable through another link or a relay keeps it; otherwise presence decides.
            if (links.values.none { it.deviceId == p.deviceId }) p.hopCount = 2
        }
    }

    private fun teardown() {
        // The presence and keep-alive timers stop first, so nothing sends while the links close.
        timers.forEach { it.cancel(false) }
        timers.clear()
        val adapter = bluetoothManager()?.adapter
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        runCatching { adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback) }
        links.values.toList().forEach { closeLink(it) }
        runCatching { gattServer?.close() }
        gattServer = null
        queue.removeAll()
        mqttBridge.stop()
        // started is cleared so a later start opens the radio again; state is saved last.
        started = false
        saveAllToDisk()
    }

    // =============================================================================================
    // Cola saliente y enrutado
    // =============================================================================================

    private fun frame(op: OpCode, msgId: Int, recipient: Long, payload: ByteArray, name: String = userName): ByteArray =
        BTPacket(op, msgId, System.currentTimeMillis() / 1000, localDeviceId, recipient, name, payload).encode()

    /**
     * Used only to size text parts, capped at 32 bytes.
     */
    private fun nameBytes() = userName.toByteArray(Charsets.UTF_8).take(32)

    private fun enqueue(link: Link, data: ByteArray, priority: OutboundWritePriority) {
        // OutboundWriteQueue reports the bytes it dropped when the link's queue is full; they are
        // only logged.
        val dropped = queue.enqueue(data, link.address, priority)
        if (dropped > 0) Log.w(TAG, "Cola de ${link.address} llena: $dropped B descartados")
        pump(link)
    }

    private fun pump(link: Link) {
        // A link that is not ready keeps its queue. The first pump comes from the handshake
        // enqueue in linkReady.
        if (!link.ready || link.busy) return
        while (true) {
            // Taken off the queue before the write: a frame of higher priority queued while this
            // one is in flight sorts ahead of it, so taking the head afterwards would lose that one.
            val data = queue.next(link.address) ?: return
            if (MediaTransferValidation.isCancelledFrame(data, localDeviceId, cancelledIds)) continue
            link.busy = true
            // A write the stack accepted keeps busy set until the write callback, where writeDone
            // pumps the next frame.
            if (runCatching { write(link, data) }.getOrDefault(false)) return
            // A refused write is dropped so one bad frame cannot stall the link.
            link.busy = false
        }
    }

    private fun write(link: Link, data: ByteArray): Boolean {
        // Without a characteristic nothing can be written, so pump drops the frame.
        val c = link.characteristic ?: return false
        val gatt = link.gatt
        return if (gatt != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // WRITE_TYPE_DEFAULT requests a write with response, so onCharacteristicWrite
                // reports each completion.
                gatt.writeCharacteristic(c, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                c.value = data
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(c)
            }
        } else {
            val device = link.device ?: return false
            val server = gattServer ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // false means notification, not indication; onNotificationSent completes the
                // write.
                server.notifyCharacteristicChanged(device, c, false, data) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                c.value = data
                @Suppress("DEPRECATION")
                server.notifyCharacteristicChanged(device, c, false)
            }
        }
    }

    private fun writeDone(link: Link) {
        link.busy = false
        pump(link)
        // Media is topped up once the link's queue falls below half the feed budget, 32 KiB.
        if (queue.pendingBytes(link.address) < MEDIA_FEED_BYTES / 2) feedMedia()
    }

    private fun sendToNeighbours(data: ByteArray, priority: OutboundWritePriority, except: String? = null) {
        // except keeps a flooded frame from going back down the link it came in on.
        links.values.filter { it.ready && it.address != except }.forEach { enqueue(it, data, priority) }
    }

    /** Link toward [recipient]: a direct one, or the next hop MeshNextHop picks. */
    private fun routeLink(recipient: Long, origin: Long, previousHop: Long, allowGateway: Boolean): Link? {
        // A ready direct link to the recipient always wins over relays.
        links.values.firstOrNull { it.ready && it.deviceId == recipient }?.let { return it }
        val neighbours = links.values.filter { it.ready && it.deviceId != 0L }.map { l ->
            val p = peerById(l.deviceId)
            // Unknown RSSI is treated as −127. mqttGatewaySeenAt is when that neighbour last
            // announced a bridge connection, or 0 if it never did.
            MeshNextHop.Neighbor(l.deviceId, p?.rssi ?: -127, p?.mqttGatewaySeenAt ?: 0L)
        }
        val hop = MeshNextHop.choose(recipient, localDeviceId, origin, previousHop, neighbours, allowGateway) ?: return null
        // The hop MeshNextHop chose must still have a ready link; otherwise there is no route.
        return links.values.firstOrNull { it.ready && it.deviceId == hop }
    }

    /**
     * Sends a frame this node originates. Returns whether it left toward its recipient, over
     * Bluetooth or through the MQTT bridge.
     */
    private fun send(data: ByteArray, recipient: Long, priority: OutboundWritePriority): Boolean {
        // With MQTT on, every frame this node originates is also published, even when Bluetooth
        // delivers it.
        if (mqttEnabled) mqttBridge.publishPacket(data)
        // Broadcasts always count as sent, even when no link is ready.
        if (recipient == 0L) {
            sendToNeighbours(data, priority)
            return true
        }
        val link = routeLink(recipient, localDeviceId, 0L, allowGateway = true)
        if (link != null) {
            enqueue(link, data, priority)
            return true
        }
        // With no Bluetooth route, the frame counts as sent only if the bridge is connected, since
        // it was already published above.
        return mqttEnabled && mqttBridge.isConnected()
    }

    private fun requestHandshake(deviceId: Long) {
        // A handshake directed at one device. The receiver derives the session key and answers
        // once if our key is new to it.
        send(frame(OpCode.HANDSHAKE, 0, deviceId, publicKeyBytes), deviceId, OutboundWritePriority.CONTROL)
    }

    /**
     * The priority of frames this node forwards or floods; own frames choose theirs at the call
     * site.
     */
    private fun priorityOf(op: OpCode): OutboundWritePriority = when (op) {
        // Forwarded chunks do not know the file's size, so a total of 100 stands in for it; own
        // sends pass their real total.
        OpCode.MEDIA_CHUNK -> OutboundWritePriority.fragment(100)
        OpCode.AVATAR -> OutboundWritePriority.LOW
        OpCode.PUBLIC_TEXT, OpCode.PRIVATE_ENCRYPTED, OpCode.MEDIA_HEADER, OpCode.FRIEND_REQUEST, OpCode.FRIEND_ACCEPT,
        OpCode.DELETE_MESSAGE, OpCode.SCREENSHOT_ALERT, OpCode.PHOTO_SAVED_ALERT, OpCode.SOUND_LOCATE,
        OpCode.LIVE_SPATIAL_SYNC, OpCode.REACTION, OpCode.READ_RECEIPT -> OutboundWritePriority.MESSAGE
        else -> OutboundWritePriority.CONTROL
    }

    private fun queuePrivate(recipient: Long, kind: Int, replyTo: Int?, body: ByteArray, build: (Int) -> ChatMessage) {
        val pid = packetIds.incrementAndGet() and 0xFFFF
        // The bubble is added before encryption, so it shows as PENDING at once.
        val msg = build(pid)
        addMessage(recipient, msg)
        // Plaintext layout: a kind byte, a 2-byte big-endian reply id (0xFFFF for none), then the
        // body. Example: replying to 300 gives 0x01 0x2C.
        val plain = byteArrayOf(kind.toByte(), ((replyTo ?: 0xFFFF) shr 8).toByte(), (replyTo ?: 0xFFFF).toByte()) + body
        val o = Outgoing(msg.id, recipient, pid, plain)
        outbox += o
        trySend(o)
    }

    private fun plainOf(m: ChatMessage): ByteArray {
        // Rebuilds the plaintext queuePrivate would have made, from a stored message.
        val reply = m.replyToPacketId ?: 0xFFFF
        val prefix = byteArrayOf(KIND_TEXT.toByte(), (reply shr 8).toByte(), reply.toByte())
        return if (m.type == MessageType.LOCATION) {
            // A location restores kind 1 and the 16 coordinate bytes; missing coordinates become
            // 0.0.
            prefix.also { it[0] = KIND_LOCATION.toByte() } +
                ByteBuffer.allocate(16).putDouble(m.latitude ?: 0.0).putDouble(m.longitude ?: 0.0).array() +
                m.text.toByteArray(Charsets.UTF_8)
        } else {
            prefix + m.text.toByteArray(Charsets.UTF_8)
        }
    }

    private fun trySend(o: Outgoing) {
        // lastTry is stamped even when nothing is sent, so the next attempt waits five seconds.
        o.lastTry = System.currentTimeMillis()
        if (!crypto.hasSessionKey(o.recipientId)) {
            // Without a session key the message waits, and the handshake is asked for.
            requestHandshake(o.recipientId)
            return
        }
        // An encryption failure leaves the message in the outbox, and retryOutbox tries again five
        // seconds later.
        val payload = crypto.encryptPrivateMessage(o.plain, o.recipientId) ?: return
        // attempts counts encrypted sends, which the finite-retry limit compares with five.
        o.attempts++
        if (send(frame(OpCode.PRIVATE_ENCRYPTED, o.packetId, o.recipientId, payload), o.recipientId, OutboundWritePriority.MESSAGE)) {
            updateMessage(o.recipientId, o.messageId) {
                // Only PENDING moves to SENT; a message already DELIVERED or FAILED keeps its
                // status.
                if (it.status == DeliveryStatus.PENDING) it.copy(status = DeliveryStatus.SENT) else it
            }
        }
    }

    private fun retryOutbox(now: Long) {
        // Iterates over a copy because failures remove entries from the outbox.
        outbox.toList().forEach { o ->
            if (now - o.lastTry < RETRY_EVERY_MS) return@forEach
            // Example without infinite retry: sends at about 0, 5, 10, 15 and 20 s reach five
            // attempts, so the tick after 25 s marks the message FAILED.
            if (!infiniteRetry && (o.attempts >= FINITE_RETRY_ATTEMPTS || now - o.createdAt > FINITE_RETRY_MS)) {
                outbox.remove(o)
                updateMessage(o.recipientId, o.messageId) { it.copy(status = DeliveryStatus.FAILED) }
                return@forEach
            }
            // With infinite retry the message only goes out again once a route exists.
            if (infiniteRetry && o.attempts > 0 && routeLink(o.recipientId, localDeviceId, 0L, true) == null &&
                !(mqttEnabled && mqttBridge.isConnected())
            ) return@forEach
            trySend(o)
        }
    }

    // =============================================================================================
    // Presencia
    // =============================================================================================

    private fun batteryPayload(): ByteArray {
        val bm = context.getSystemService(BatteryManager::class.java)
        // −1 when the service or property is missing; it is encoded as 0xFF below.
        val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        val charging = bm?.isCharging == true
        // Flag bits: 1 means charging, 2 means this node's MQTT bridge is connected. touchPresence
        // reads the same bits.
        val flags = (if (charging) 1 else 0) or (if (mqttBridge.isConnected()) 2 else 0)
        // Two bytes: the level 0..100, or 0xFF when unknown, then the flags.
        return byteArrayOf(if (level in 0..100) level.toByte() else 0xFF.toByte(), flags.toByte())
    }

    private fun sendKeepAlive() {
        if (!started) return
        send(frame(OpCode.KEEP_ALIVE, 0, 0L, batteryPayload()), 0L, OutboundWritePriority.CONTROL)
    }

    private fun presenceTick() {
        val now = System.currentTimeMillis()
        peers.entries.removeAll(StaleAnonymousPeerFilter(now))
        peers.values.forEach { p ->
            p.isConnected = PeerPresencePolicy.isOnline(now, p.lastSeen, p.remotePresenceSeenAt, p.presenceEnded)
            if (p.isTyping && now > (typingUntil[p.deviceId] ?: 0L)) p.isTyping = false
        }
        // Each map is filtered against its own cutoff: a minute for seen, three seconds for typing
        // stamps, ten minutes for radar grants.
        seen.entries.removeAll(StaleStateFilter(now - SEEN_TTL_MS))
        typingSent.entries.removeAll(StaleStateFilter(now - TYPING_THROTTLE_MS))
        radarGrants.entries.removeAll(StaleStateFilter(now - RADAR_GRANT_MS))
        duplicateLinks.entries.removeAll(DuplicateLinkExpiredFilter(now, this))
        // Queued frames for addresses that no longer have a link are discarded.
        queue.discardLinksNotIn(links.keys)
        // Retries and media feeding ride on the same one-second tick.
        retryOutbox(now)
        feedMedia()
        publishPeers()
    }

    private fun findOrCreatePeer(deviceId: Long, name: String, address: String?): DiscoveredPeer {
        peerById(deviceId)?.let { return it }
        // An anonymous scan entry is adopted by address first, otherwise the entry
        // FindOrCreatePeerMatcher picks for the lowercased name, so the peer keeps its RSSI and
        // lastSeen.
        val anonymous = address?.let { peers["addr:$it"] }?.let { "addr:$address" }
            ?: peers.entries.firstOrNull(FindOrCreatePeerMatcher(name.lowercase(Locale.ROOT)))?.key
        val peer = anonymous?.let { peers.remove(it) } ?: DiscoveredPeer(id = "id:$deviceId", name = name)
        // Re-keyed under id:<deviceId>, replacing the anonymous key removed above.
        peer.id = "id:$deviceId"
        peer.deviceId = deviceId
        // The friend flag is kept and is also set from accepted contacts.
        peer.isFriend = peer.isFriend || deviceId in acceptedIds
        peers[peer.id] = peer
        return peer
    }

    // =============================================================================================
    // Recepción
    // =============================================================================================

    private fun onMqttFrame(bytes: ByteArray) = onBle { onFrame(bytes, null, viaWrite = false) }

    /** Every frame, from a Bluetooth link ([address]) or from MQTT (null), enters here. */
    private fun onFrame(bytes: ByteArray, address: String?, viaWrite: Boolean) {
        // Bytes that do not decode are dropped silently.
        val packet = BTPacket.decode(bytes) ?: return
        // Runs before the blocked-sender check below, because that check would return first.
        if (packet.senderId in blockedIds && packet.opCode == OpCode.HANDSHAKE && packet.recipientId == 0L && address != null) {
            // A blocked phone's own handshake tells its address: that link closes for good.
            blockedAddresses[address] = packet.senderId
            peers.remove("addr:$address")
            links[address]?.let { closeLink(it) }
            publishPeers()
        }
        // Our own frames echoed back by neighbours, and frames from blocked senders, stop here.
        if (packet.senderId == localDeviceId || packet.senderId in blockedIds) return
        // The key comes from MeshNextHop.transmissionKey over the raw bytes; a frame with a key
        // already in seen is ignored.
        val key = MeshNextHop.transmissionKey(bytes)
        if (seen.containsKey(key)) return
        val now = System.currentTimeMillis()
        seen[key] = now
        // Null for MQTT frames and for addresses without a link.
        val link = address?.let { links[it] }

        // HANDSHAKE binds a link to its device: it is the only frame that proves who is next to us.
        if (packet.opCode == OpCode.HANDSHAKE && (packet.recipientId == 0L || packet.recipientId == localDeviceId)) {
            onHandshake(packet, link)
            // A broadcast handshake is link-local: it is neither handled further nor flooded.
            if (packet.recipientId == 0L) return
        }
        // direct means the link is already bound to the sender, so the frame came straight from it
        // and not through a relay.
        val direct = link != null && link.deviceId == packet.senderId
        // Handshakes update presence themselves in onHandshake.
        if (packet.opCode != OpCode.HANDSHAKE) touchPresence(packet, direct, address == null, now)

        when (packet.recipientId) {
            localDeviceId -> handle(packet, link, viaWrite)
            0L -> {
                // Broadcasts are handled locally first, then passed on.
                handle(packet, link, viaWrite)
                // Link-local broadcasts are handled but never flooded; live voice and avatar
                // requests only concern direct neighbours.
                val linkLocal = packet.opCode in setOf(OpCode.HANDSHAKE, OpCode.AVATAR_REQUEST, OpCode.LIVE_VOICE_START,
                    OpCode.LIVE_VOICE_CHUNK, OpCode.LIVE_VOICE_END)
                if (!linkLocal) {
                    // Other broadcasts flood to every ready link except the one they came in on,
                    // and seen stops the echoes.
                    sendToNeighbours(bytes, priorityOf(packet.opCode), except = address)
                    // Broadcasts received over Bluetooth are bridged to MQTT; those received from
                    // MQTT are not published again.
                    if (address != null && mqttEnabled) mqttBridge.publishPacket(bytes)
                }
            }
            else -> forward(packet, bytes, link, address == null)
        }
    }

    private fun forward(packet: BTPacket, bytes: ByteArray, from: Link?, fromMqtt: Boolean) {
        // Relays keep copies of the media they carry so they can answer repairs themselves.
        if (packet.opCode == OpCode.MEDIA_CHUNK || packet.opCode == OpCode.MEDIA_HEADER) cacheRelayed(packet)
        if (packet.opCode == OpCode.MEDIA_NACK || packet.opCode == OpCode.MEDIA_HEADER_REQUEST) {
            // A relay holding the file answers for its origin.
            val file = synchronized(servable) { servable[packet.messageId] }
            // The relay answers, and stops forwarding, only when its cached file belongs to the
            // request's recipient, the file's origin.
            if (file != null && file.originId == packet.recipientId) {
                serveRepair(packet, file)
                return
            }
        }
        // The origin and the hop the frame came from are passed to MeshNextHop, and frames that
        // came from MQTT are routed with allowGateway false.
        val link = routeLink(packet.recipientId, packet.senderId, from?.deviceId ?: 0L, allowGateway = !fromMqtt)
        if (link != null) enqueue(link, bytes, priorityOf(packet.opCode))
        // Frames from Bluetooth are also bridged to MQTT whether or not a link was found.
        if (!fromMqtt && mqttEnabled) mqttBridge.publishPacket(bytes)
    }

    private fun touchPresence(packet: BTPacket, direct: Boolean, viaMqtt: Boolean, now: Long) {
        if (packet.senderId == 0L) return
        val peer = peerById(packet.senderId)
            ?: if (packet.opCode == OpCode.KEEP_ALIVE && packet.senderName != "Dispositivo BLE") {
                findOrCreatePeer(packet.senderId, packet.senderName, null)
            } else return
        if (direct) {
            peer.lastSeen = now
            peer.hopCount = 1
        } else {
            peer.remotePresenceSeenAt = now
            // A relayed sighting sets two hops only when no link is bound to the peer.
            if (links.values.none { it.deviceId == peer.deviceId }) peer.hopCount = 2
        }
        // Any frame other than GOODBYE clears presenceEnded.
        peer.presenceEnded = packet.opCode == OpCode.GOODBYE
        // The placeholder scan name never overwrites a real one.
        if (packet.senderName != "Dispositivo BLE" && packet.senderName.isNotBlank()) {
            peer.name = packet.senderName
            peer.nameFromProtocol = true
        }
        if (packet.opCode == OpCode.KEEP_ALIVE && packet.payloadData.size >= 2) {
            val level = packet.payloadData[0].toInt() and 0xFF
            // 0xFF (unknown) gives a null level.
            peer.batteryLevel = level.takeIf { it <= 100 }
            peer.isCharging = packet.payloadData[1].toInt() and 1 != 0
            // A gateway sighting counts only from a direct Bluetooth keep-alive, so relayed or
            // bridged copies cannot make a distant node look like a neighbouring gateway.
            if (direct && !viaMqtt && packet.payloadData[1].toInt() and 2 != 0) peer.mqttGatewaySeenAt = now
        }
        peer.isConnected = PeerPresencePolicy.isOnline(now, peer.lastSeen, peer.remotePresenceSeenAt, peer.presenceEnded)
    }

    private fun onHandshake(packet: BTPacket, link: Link?) {
        val key = packet.payloadData
        // Keys other than 32 bytes are rejected before any state changes.
        if (key.size != 32) return
        val digest = MessageDigest.getInstance("SHA-256").digest(key)
        // Example: a digest starting 12 34 56 78 gives 0x12345678 = 305419896; the mask keeps the
        // value unsigned.
        val idFromKey = ByteBuffer.wrap(digest, 0, 4).int.toLong() and 0xFFFFFFFFL
        // The sender id is the hash of its key: a frame that does not match is an impostor.
        if (idFromKey != packet.senderId) return
        // known is computed before the session key and the stored key are replaced, so a changed
        // key counts as new.
        val known = crypto.getSessionKey(packet.senderId) != null &&
            peerById(packet.senderId)?.publicKey?.contentEquals(key) == true
        // The session key is always recomputed, so a peer that changed keys is picked up.
        crypto.computeSessionKey(packet.senderId, key)
        // Passing the link address lets an anonymous scan entry for that address become this peer.
        val peer = findOrCreatePeer(packet.senderId, packet.senderName, link?.address)
        peer.publicKey = key
        peer.isE2EEReady = true
        if (packet.senderName != "Dispositivo BLE") {
            peer.name = packet.senderName
            peer.nameFromProtocol = true
        }
        peer.presenceEnded = false
        val now = System.currentTimeMillis()
        // Only a broadcast handshake that came over a link binds it; directed handshakes may have
        // crossed relays or MQTT.
        if (link != null && packet.recipientId == 0L) {
            peer.lastSeen = now
            peer.hopCount = 1
            bindLink(link, packet.senderId)
            // Answers on this link if our own handshake has not gone out on it yet.
            if (!link.handshakeSent && link.ready) sendHandshakeOn(link)
        } else {
            peer.remotePresenceSeenAt = now
            // A directed handshake is answered once, when the key is new to us.
            if (!known) send(frame(OpCode.HANDSHAKE, 0, packet.senderId, publicKeyBytes), packet.senderId, OutboundWritePriority.CONTROL)
        }
        peer.isConnected = true
        if (peer.avatarData == null) {
            // Asks for the avatar on every handshake until one is stored.
            send(frame(OpCode.AVATAR_REQUEST, 0, packet.senderId, ByteArray(0)), packet.senderId, OutboundWritePriority.LOW)
        }
        // Messages that waited for this key go now.
        outbox.filter { it.recipientId == packet.senderId }.forEach { trySend(it) }
        publishPeers()
        markDirty()
    }

    private fun bindLink(link: Link, deviceId: Long) {
        link.deviceId = deviceId
        val other = links.values.firstOrNull { it !== link && it.deviceId == deviceId } ?: return
        // Two links to one device: keep the one where the lower deviceId is the central.
        val keepClient = localDeviceId < deviceId
        // Both ends apply the same rule, so they close the same connection. With ids 5 and 9, node
        // 5 keeps the link where it is the client, and node 9 keeps the link where it is the
        // server.
        val drop = if (link.isClient == keepClient) other else link
        // The closed address is quarantined, so the next scan hit does not reconnect it.
        duplicateLinks[drop.address] = System.currentTimeMillis()
        closeLink(drop)
    }

    private fun handle(packet: BTPacket, link: Link?, viaWrite: Boolean) {
        val sender = packet.senderId
        val name = packet.senderName
        when (packet.opCode) {
            OpCode.PRIVATE_ENCRYPTED -> onPrivate(packet)
            OpCode.ACK -> onAck(sender, packet.messageId)
            // Typing shows for five seconds unless a new TYPING refreshes it or a message clears
            // it.
            OpCode.TYPING -> peerById(sender)?.let {
                it.isTyping = true
                typingUntil[sender] = System.currentTimeMillis() + TYPING_SHOWN_MS
                publishPeers()
            }
            // Every own SENT message to that peer becomes DELIVERED, whichever packet id the
            // receipt carries.
            OpCode.READ_RECEIPT -> conversations[sender]?.filter { it.isFromMe && it.status == DeliveryStatus.SENT }
                ?.forEach { m -> updateMessage(sender, m.id) { it.copy(status = DeliveryStatus.DELIVERED) } }
            // Only the sender's own messages with that packet id are removed, so a peer can delete
            // only what it sent.
            OpCode.DELETE_MESSAGE -> removeMessages { it.senderId == sender && it.packetId == packet.messageId }
            OpCode.SCREENSHOT_ALERT -> addAlert(sender, name, "📸 $name hizo una captura de pantalla del chat")
            OpCode.PHOTO_SAVED_ALERT -> addAlert(sender, name, "💾 $name guardó tu foto")
            OpCode.SOUND_LOCATE -> {
                addAlert(sender, name, "🔔 $name está buscando tu móvil")
                ringAlarm()
            }
            OpCode.FRIEND_REQUEST -> onFriendRequest(packet)
            OpCode.FRIEND_ACCEPT -> {
                // The accept carries the sender's key; adoptKey checks it against the id before
                // using it.
                adoptKey(sender, packet.payloadData)
                acceptedIds += sender
                peerById(sender)?.apply { isFriend = true; isChatRequestPending = false }
                notice("$name aceptó tu solicitud")
                persistSettings()
                publishPeers()
                markDirty()
            }
            // A copy is published so the prompt holds a stable snapshot of the peer.
            OpCode.RADAR_REQUEST -> peerById(sender)?.let { _incomingRadarRequest.value = it.copy() }
            OpCode.RADAR_RESPONSE -> peerById(sender)?.let {
                // Anything but a first byte of 1 counts as a refusal.
                val yes = packet.payloadData.firstOrNull() == 1.toByte()
                it.isLiveRadarActive = yes
                notice(if (yes) "$name te deja ver su posición" else "$name no comparte su posición")
                publishPeers()
            }
            OpCode.LIVE_SPATIAL_SYNC -> onSpatial(packet)
            // GOODBYE marks the peer offline at once instead of waiting for presence to time out.
            OpCode.GOODBYE -> peerById(sender)?.let { it.presenceEnded = true; it.isConnected = false; publishPeers() }
            // The avatar goes only to the peer that asked for it.
            OpCode.AVATAR_REQUEST -> sendAvatar(sender)
            OpCode.AVATAR -> onAvatar(packet)
            OpCode.MEDIA_HEADER -> onMediaHeader(packet)
            OpCode.MEDIA_CHUNK -> onMediaChunk(packet, link, viaWrite)
            // A NACK or header request addressed to us is served only while we still hold that
            // file.
            OpCode.MEDIA_NACK, OpCode.MEDIA_HEADER_REQUEST ->
                synchronized(servable) { servable[packet.messageId] }?.let { serveRepair(packet, it) }
            OpCode.MEDIA_PROGRESS -> onMediaProgress(packet)
            // Live voice events are handed to the walkie's RX thread; this thread does not wait
            // for playback.
            OpCode.LIVE_VOICE_START -> walkie.onRemoteStart(name)
            OpCode.LIVE_VOICE_CHUNK -> walkie.onRemoteChunk(packet.payloadData)
            OpCode.LIVE_VOICE_END -> walkie.onRemoteEnd()
            else -> Unit
        }
    }

    private fun onPrivate(packet: BTPacket) {
        val sender = packet.senderId
        // In contacts-only mode, messages from others are dropped without an ACK.
        if (onlyContacts && !isContact(sender)) return
        val plain = crypto.decryptPrivateMessage(packet.payloadData, sender)
        if (plain == null || plain.size < 3) {
            // Undecryptable: our key for it is stale or missing, so the handshake is asked for.
            requestHandshake(sender)
            return
        }
        // The ACK goes out before the duplicate check, so a resent copy whose first ACK was lost
        // is acknowledged again.
        send(frame(OpCode.ACK, packet.messageId, sender, ByteArray(0), name = ""), sender, OutboundWritePriority.CONTROL)
        val now = System.currentTimeMillis()
        // A packet id already seen from that sender in the last ten minutes is a duplicate; an
        // older match counts as a new message, since ids wrap at 65536.
        val duplicate = conversations[sender]?.any {
            !it.isFromMe && it.packetId == packet.messageId && now - it.timestamp < 10 * 60_000L
        } == true
        if (duplicate) return
        // Example: bytes 0x01 0x2C give reply 300, and 0xFF 0xFF means no reply.
        val reply = ((plain[1].toInt() and 0xFF) shl 8) or (plain[2].toInt() and 0xFF)
        val body = plain.copyOfRange(3, plain.size)
        // A location needs at least 16 body bytes; a shorter kind-1 body is shown as text.
        val isLocation = plain[0].toInt() == KIND_LOCATION && body.size >= 16
        val text = if (isLocation) String(body, 16, body.size - 16, Charsets.UTF_8) else String(body, Charsets.UTF_8)
        // The two reads of pos below take latitude and then longitude, in that order.
        val pos = if (isLocation) ByteBuffer.wrap(body, 0, 16) else null
        val msg = ChatMessage(packetId = packet.messageId, senderId = sender, recipientId = localDeviceId,
            senderName = packet.senderName, text = text, timestamp = now, isFromMe = false,
            type = if (isLocation) MessageType.LOCATION else MessageType.TEXT, status = DeliveryStatus.DELIVERED,
            latitude = pos?.double, longitude = pos?.double, isEncrypted = true,
            replyToPacketId = reply.takeIf { it != 0xFFFF })
        addMessage(sender, msg)
        // A new message also clears the typing indicator.
        peerById(sender)?.apply { hasUnread = true; isTyping = false }
        publishPeers()
        if (!isLocation) {
            // With read_aloud on, the message is also spoken on arrival.
            if (prefs.getBoolean("read_aloud", false)) SpeechManager.getInstance(context).speakMessage(packet.senderName, text)
            EasterEggManager.triggerIfApplicable(context, text)
        }
    }

    private fun onAck(sender: Long, packetId: Int) {
        // The outbox entry, if there is one, is removed, and a matching own bubble becomes
        // DELIVERED.
        val o = outbox.firstOrNull { it.recipientId == sender && it.packetId == packetId }
        outbox.remove(o)
        val m = conversations[sender]?.firstOrNull { it.isFromMe && it.packetId == packetId } ?: return
        updateMessage(sender, m.id) { it.copy(status = DeliveryStatus.DELIVERED) }
    }

    private fun addAlert(sender: Long, name: String, text: String) {
        addMessage(sender, ChatMessage(senderId = sender, recipientId = localDeviceId, senderName = name, text = text,
            isFromMe = false, status = DeliveryStatus.DELIVERED, isSystemAlert = true))
        peerById(sender)?.hasUnread = true
        publishPeers()
    }

    /** Alarma de "hacer sonar": suena también en silencio si "sound_in_silent" está activo. */
    private fun ringAlarm() {
        val sys = context.getSystemService(android.media.AudioManager::class.java)
        // Silent and vibrate modes count as silent; without an AudioManager the alarm rings.
        val silent = sys != null && sys.ringerMode != android.media.AudioManager.RINGER_MODE_NORMAL
        if (!silent || prefs.getBoolean("sound_in_silent", false)) {
            runCatching {
                val tone = ToneGenerator(android.media.AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                tone.startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, 3_000)
                // The tone plays for 3 s, and the generator is released half a second later on the
                // BLE thread.
                exec.schedule({ tone.release() }, 3_500, TimeUnit.MILLISECONDS)
            }
        }
        runCatching {
            // Vibration runs whatever the ringer mode.
            context.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createOneShot(1_500, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    private fun adoptKey(sender: Long, key: ByteArray) {
        if (key.size != 32) return
        val digest = MessageDigest.getInstance("SHA-256").digest(key)
        // The same id-from-key rule as onHandshake; a key that does not match is ignored.
        if ((ByteBuffer.wrap(digest, 0, 4).int.toLong() and 0xFFFFFFFFL) != sender) return
        crypto.computeSessionKey(sender, key)
        peerById(sender)?.apply { publicKey = key; isE2EEReady = true }
    }

    private fun onFriendRequest(packet: BTPacket) {
        // With all requests blocked nothing is recorded, not even the key.
        if (blockAllRequests) return
        val sender = packet.senderId
        adoptKey(sender, packet.payloadData)
        val peer = findOrCreatePeer(sender, packet.senderName, null)
        // The key is adopted above even when the sender is already a friend, but no new request is
        // shown.
        if (peer.isFriend) return
        peer.isFriendRequestReceived = true
        notice("${packet.senderName} quiere conectar contigo")
        publishPeers()
    }

    // =============================================================================================
    // Radar y ubicación en vivo
    // =============================================================================================

    private fun pushSpatial(location: Location) {
        val now = System.currentTimeMillis()
        radarGrants.keys.mapNotNull { it.toLongOrNull() }.forEach { id ->
            if (now - (lastSpatialSent[id] ?: 0L) < 1_000L) return@forEach
            // The heading is the compass value at the moment of sending.
            val coords = SpatialCoordinates(location.latitude, location.longitude, location.accuracy, userHeadingFlow.value)
            // Coordinates are encrypted for each viewer with that viewer's session key; a viewer
            // without one gets nothing.
            val sealed = crypto.encryptPrivateMessage(coords.encode(), id) ?: return@forEach
            lastSpatialSent[id] = now
            // Payload: a 1 byte, then the sealed coordinates; onSpatial accepts exactly 53 bytes.
            send(frame(OpCode.LIVE_SPATIAL_SYNC, 0, id, byteArrayOf(1) + sealed), id, OutboundWritePriority.MESSAGE)
        }
    }

    private fun onSpatial(packet: BTPacket) {
        // Positions from unknown peers are ignored.
        val peer = peerById(packet.senderId) ?: return
        val p = packet.payloadData
        // A lone 0 byte means the other side stopped sharing.
        if (p.size == 1 && p[0] == 0.toByte()) {
            peer.isLiveRadarActive = false
        } else {
            // Exactly 53 bytes: the marker byte plus the sealed coordinates; other sizes are
            // rejected.
            if (p.size != 53 || p[0] != 1.toByte()) return
            val plain = crypto.decryptPrivateMessage(p.copyOfRange(1, p.size), packet.senderId) ?: return
            val c = SpatialCoordinates.decode(plain) ?: return
            peer.liveLatitude = c.latitude
            peer.liveLongitude = c.longitude
            peer.liveAccuracy = c.accuracy.toDouble()
            peer.liveHeading = c.heading.toDouble()
            peer.liveLocationReceivedAt = System.currentTimeMillis()
            // Elapsed realtime is kept alongside wall time, so the age of a position can be
            // measured even if the clock changes.
            peer.liveLocationReceivedElapsedMs = android.os.SystemClock.elapsedRealtime()
            peer.isLiveRadarActive = true
        }
        publishPeers()
    }

    // =============================================================================================
    // Avatares
    // =============================================================================================

    private fun sendAvatar(to: Long) {
        val jpeg = localAvatar ?: return
        // 160 bytes per piece: 182 minus 16 for the frame and 6 for the hash, index and count.
        val part = MAX_FRAME - 16 - 6
        // Example: a 3000-byte JPEG needs 19 pieces, 18 of 160 bytes and one of 120.
        val parts = (jpeg.size + part - 1) / part
        // The piece count travels in one byte, so an avatar over 255 × 160 = 40 800 bytes is not
        // sent.
        if (parts > 255) return
        // The hash lets receivers tell pieces of a new picture from those of an older one.
        val hash = jpeg.contentHashCode()
        for (i in 0 until parts) {
            val slice = jpeg.copyOfRange(i * part, minOf(jpeg.size, (i + 1) * part))
            // Piece payload: a 4-byte hash, an index byte, a count byte, then the slice.
            val payload = ByteBuffer.allocate(6 + slice.size).putInt(hash).put(i.toByte()).put(parts.toByte()).put(slice).array()
            send(frame(OpCode.AVATAR, 0, to, payload, name = ""), to, OutboundWritePriority.LOW)
        }
    }

    private fun onAvatar(packet: BTPacket) {
        val p = packet.payloadData
        // Needs at least the 6-byte prefix plus one data byte.
        if (p.size < 7) return
        val hash = ByteBuffer.wrap(p, 0, 4).int
        val index = p[4].toInt() and 0xFF
        val count = p[5].toInt() and 0xFF
        // A count of 0, or an index past the count, is malformed and ignored.
        if (count == 0 || index >= count) return
        val sender = packet.senderId
        // A new hash or piece count restarts collection and discards pieces of the older picture.
        if (avatarHashes[sender] != hash || avatarParts[sender]?.size != count) {
            avatarHashes[sender] = hash
            avatarParts[sender] = arrayOfNulls(count)
        }
        val parts = avatarParts.getValue(sender)
        parts[index] = p.copyOfRange(6, p.size)
        if (parts.all { it != null }) {
            val out = ByteArrayOutputStream()
            parts.forEach { out.write(it!!) }
            // Assembled in index order; the partial array is freed.
            avatarParts.remove(sender)
            // Stored only if the peer entry exists.
            peerById(sender)?.avatarData = out.toByteArray()
            publishPeers()
            markDirty()
        }
    }

    // =============================================================================================
    // Multimedia
    // =============================================================================================

    /** Pushes chunks of queued transfers while each target link stays under its feed budget. */
    private fun feedMedia() {
        // Iterates over a copy because finished transfers are removed along the way.
        mediaQueue.toList().forEach { t ->
            val file = synchronized(servable) { servable[t.fileId] }
            // Transfers whose file is gone, or whose receiver confirmed every chunk, leave the
            // queue.
            if (file == null || t.fileId in cancelledIds) {
                mediaQueue.remove(t)
                return@forEach
            }
            // Broadcasts go to every ready link; private files follow one route.
            val targets = if (t.recipientId == 0L) links.values.filter { it.ready } else {
                listOfNotNull(routeLink(t.recipientId, localDeviceId, 0L, true))
            }
            // With no Bluetooth route, a private file still advances while MQTT is connected,
            // because each chunk is published below.
            val viaMqtt = t.recipientId != 0L && targets.isEmpty() && mqttEnabled && mqttBridge.isConnected()
            if (targets.isEmpty() && !viaMqtt) return@forEach
            val before = t.nextIndex
            // Stops as soon as any target holds 64 KiB pending, so the slowest link paces a
            // broadcast.
            while (t.nextIndex < t.total && targets.all { queue.pendingBytes(it.address) < MEDIA_FEED_BYTES }) {
                // Chunks were built once in sendMedia, so every resend carries the same bytes.
                val bytes = frame(OpCode.MEDIA_CHUNK, t.fileId, t.recipientId, file.chunks.getValue(t.nextIndex), name = "")
                // With MQTT on, every chunk is also published, even when there are Bluetooth
                // targets.
                if (mqttEnabled) mqttBridge.publishPacket(bytes)
                targets.forEach { enqueue(it, bytes, OutboundWritePriority.fragment(t.total)) }
                t.nextIndex++
            }
            if (t.nextIndex != before) {
                val done = t.nextIndex >= t.total
                // Progress counts what has been queued; 30 of 150 chunks shows 0.2.
                updateMessage(t.recipientId, t.messageId) { it.withLocalMediaProgress(t.nextIndex.toFloat() / t.total, done) }
                // A broadcast has no receipt to wait for; it is done once every chunk went out.
                if (done && t.recipientId == 0L) mediaQueue.remove(t)
            }
        }
    }

    private fun cacheRelayed(packet: BTPacket) {
        synchronized(servable) {
            if (packet.opCode == OpCode.MEDIA_HEADER) {
                servableHeaders[packet.messageId] = packet.payloadData
                // A header from a different origin for the same id replaces the cached file,
                // because ids are unique only per sender.
                if (servable[packet.messageId]?.originId != packet.senderId) servable[packet.messageId] = ServableFile(packet.senderId, HashMap())
            } else if (packet.payloadData.size > 4) {
                // A chunk for an id cached under another origin starts a fresh entry for this
                // origin.
                val file = servable[packet.messageId]?.takeIf { it.originId == packet.senderId }
                    ?: ServableFile(packet.senderId, HashMap()).also { servable[packet.messageId] = it }
                // Stored with its 4-byte index/total prefix, because serveRepair resends it
                // unchanged.
                val index = ((packet.payloadData[0].toInt() and 0xFF) shl 8) or (packet.payloadData[1].toInt() and 0xFF)
                (file.chunks as MutableMap<Int, ByteArray>)[index] = packet.payloadData
            }
        }
    }

    /** Answers a MEDIA_NACK (resends the chunks asked for) or a MEDIA_HEADER_REQUEST. */
    private fun serveRepair(packet: BTPacket, file: ServableFile) {
        val requester = packet.senderId
        val fileId = packet.messageId
        // The header is sent as if from the origin, so the requester files it under the right
        // sender_fileId key.
        if (packet.opCode == OpCode.MEDIA_HEADER_REQUEST) {
            servableHeaders[fileId]?.let {
                sendAs(file.originId, OpCode.MEDIA_HEADER, fileId, requester, it, OutboundWritePriority.MESSAGE)
            }
            return
        }
        val p = packet.payloadData
        // NACK payload: a 2-byte total, a 1-byte count, then that many 2-byte chunk indices.
        if (p.size < 3) return
        val total = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
        val n = p[2].toInt() and 0xFF
        for (i in 0 until n) {
            // Stops early when the payload holds fewer indices than its count says.
            if (3 + 2 * i + 1 >= p.size) break
            val index = ((p[3 + 2 * i].toInt() and 0xFF) shl 8) or (p[4 + 2 * i].toInt() and 0xFF)
            // Indices this node does not hold are skipped.
            val chunk = file.chunks[index] ?: continue
            sendAs(file.originId, OpCode.MEDIA_CHUNK, fileId, requester, chunk, OutboundWritePriority.fragment(total))
        }
    }

    /** A frame whose sender is [origin]: own files, or a relay serving a file it carried. */
    private fun sendAs(origin: Long, op: OpCode, msgId: Int, to: Long, payload: ByteArray, priority: OutboundWritePriority) {
        // Built without a name, with the origin as sender even when a relay sends it.
        val bytes = BTPacket(op, msgId, System.currentTimeMillis() / 1000, origin, to, "", payload).encode()
        // Own files go through send and so also reach MQTT; relayed files go only over a Bluetooth
        // route.
        if (origin == localDeviceId) send(bytes, to, priority)
        else routeLink(to, origin, 0L, true)?.let { enqueue(it, bytes, priority) }
    }

    private fun onMediaHeader(packet: BTPacket) {
        val sender = packet.senderId
        val fileId = packet.messageId
        val p = packet.payloadData
        if (p.size < 15) return
        // In contacts-only mode, private files from non-contacts are ignored; broadcasts are not.
        if (packet.recipientId != 0L && onlyContacts && !isContact(sender)) return
        val key = "${sender}_$fileId"
        val buf = ByteBuffer.wrap(p)
        // An unknown type ordinal drops the header.
        val type = MessageType.entries.getOrNull(buf.get().toInt()) ?: return
        val total = buf.short.toInt() and 0xFFFF
        // Skips the 4-byte size field to reach the duration.
        buf.int
        val duration = buf.int / 1000.0
        val width = (buf.short.toInt() and 0xFFFF).toDouble()
        val height = (buf.short.toInt() and 0xFFFF).toDouble()
        // A file already received gets only a full progress receipt, which lets the sender remove
        // it from its queue.
        val completedTotal = synchronized(completedFiles) { if (completedFiles[key] == true) completedTotals[key] else null }
        if (completedTotal != null) {
            sendProgress(sender, fileId, completedTotal, completedTotal)
            return
        }
        // A repeated header for a file still in progress is ignored, and a zero total is invalid.
        if (incoming.containsKey(key) || total == 0) return
        val buffer = IncomingMediaBuffer(fileId, type, total, sender, packet.recipientId, packet.senderName,
            System.currentTimeMillis(), duration, width, height)
        incoming[key] = buffer
        MediaProbe.cabecera(sender, fileId, total, type.name, packet.recipientId != 0L)
        MediaProbe.anotarEnlaces(sender, fileId, links.keys.joinToString())
        // Broadcast files land in conversation 0, and private ones in the sender's chat.
        val partner = if (packet.recipientId == 0L) 0L else sender
        // The bubble id is the sender_fileId key, so later chunks update this bubble directly.
        addMessage(partner, ChatMessage(id = key, packetId = fileId, senderId = sender, recipientId = packet.recipientId,
            senderName = packet.senderName, isFromMe = false, type = type, status = DeliveryStatus.DELIVERED,
            voiceDuration = duration, transferProgress = 0f, isEncrypted = packet.recipientId != 0L,
            imageWidth = width.takeIf { it > 0 }, imageHeight = height.takeIf { it > 0 }))
        peerById(sender)?.hasUnread = true
        // Chunks that came before the header are accepted now and decrypted like live ones.
        orphans.remove(key)?.forEach { (_, wire) -> acceptWireChunk(buffer, wire, null, false) }
        // The repair timer starts with the header, so a file whose chunks were all lost is still
        // NACKed.
        armNack(buffer)
    }

    private fun onMediaChunk(packet: BTPacket, link: Link?, viaWrite: Boolean) {
        val sender = packet.senderId
        val fileId = packet.messageId
        val key = "${sender}_$fileId"
        val p = packet.payloadData
        // At least the 4-byte prefix plus one data byte is required.
        if (p.size <= 4) return
        val index = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
        // relayed means the chunk came over a link bound to a device other than the sender.
        val relayed = link != null && link.deviceId != sender
        val completedTotal = synchronized(completedFiles) { if (completedFiles[key] == true) completedTotals[key] else null }
        if (completedTotal != null) {
            MediaProbe.fragmento(sender, fileId, index, viaWrite, MediaProbe.Clase.YA_COMPLETO, p.size, relayed, enlace = link?.address ?: "mqtt")
            val now = System.currentTimeMillis()
            // A full receipt is repeated at most once a second per file, with the timestamp kept
            // in seen under a progress_ key.
            if (now - (seen["progress_$key"] ?: 0L) >= 1_000L) {
                seen["progress_$key"] = now
                sendProgress(sender, fileId, completedTotal, completedTotal)
            }
            return
        }
        val buffer = incoming[key]
        if (buffer == null) {
            val map = orphans.computeIfAbsent(key, OrphanMapFactory)
            // Past ORPHAN_CAP entries, further chunks are not kept.
            val stored = map.size < ORPHAN_CAP
            if (stored) map[index] = p
            MediaProbe.fragmento(sender, fileId, index, viaWrite, MediaProbe.Clase.HUERFANO, p.size, relayed, stored, link?.address ?: "mqtt")
            // The first orphan arms one check two seconds later; if the header still has not come,
            // it is requested.
            if (map.size == 1) exec.schedule({
                safely {
                    if (!incoming.containsKey(key) && orphans.containsKey(key)) {
                        MediaProbe.peticionDeCabecera(sender, fileId)
                        send(frame(OpCode.MEDIA_HEADER_REQUEST, fileId, sender, ByteArray(0), name = ""), sender, OutboundWritePriority.CONTROL)
                    }
                }
            }, 2, TimeUnit.SECONDS)
            return
        }
        acceptWireChunk(buffer, p, link, viaWrite)
    }

    private fun acceptWireChunk(buffer: IncomingMediaBuffer, wire: ByteArray, link: Link?, viaWrite: Boolean) {
        val sender = buffer.senderId
        val index = ((wire[0].toInt() and 0xFF) shl 8) or (wire[1].toInt() and 0xFF)
        // The data starts after the 4-byte index/total prefix.
        val data = wire.copyOfRange(4, wire.size)
        // Private chunks are decrypted one by one. A chunk that fails is not recorded, so later
        // NACK rounds ask for it again.
        val plain = if (buffer.recipientId != 0L) crypto.decryptChunk(data, sender) else data
        if (plain == null) {
            MediaProbe.falloDescifrado(sender, buffer.fileId)
            return
        }
        val isNew = buffer.acceptChunk(index, wire, plain)
        MediaProbe.fragmento(sender, buffer.fileId, index, viaWrite,
            if (isNew) MediaProbe.Clase.NUEVO else MediaProbe.Clase.REPETIDO, wire.size,
            link != null && link.deviceId != sender, enlace = link?.address ?: "mqtt")
        // A repeat changes nothing further, not even the NACK timer.
        if (!isNew) return
        val now = System.currentTimeMillis()
        buffer.lastChunkAt = now
        val key = "${sender}_${buffer.fileId}"
        val partner = if (buffer.recipientId == 0L) 0L else sender
        val received = buffer.decryptedChunks.size
        // Progress receipts go only for private files, paced by
        // MediaTransferValidation.shouldReport.
        if (buffer.recipientId != 0L &&
            MediaTransferValidation.shouldReport(received, buffer.totalChunks, now, buffer.lastProgressReport)
        ) {
            buffer.lastProgressReport = now
            sendProgress(sender, buffer.fileId, received, buffer.totalChunks)
        }
        if (buffer.reclamarCierre()) {
            val full = buffer.contiguousData()
            // The final bubble gets the full bytes and loses its progress bar.
            updateMessage(partner, key) { it.copy(mediaData = full, transferProgress = null) }
            // Marked completed before the buffer is removed, so a late chunk or header finds the
            // marker and only triggers a receipt.
            synchronized(completedFiles) {
                completedFiles[key] = true
                completedTotals[key] = buffer.totalChunks
            }
            incoming.remove(key)
            // Cancels the pending repair timer, which would also stop by itself since incoming no
            // longer holds this buffer.
            buffer.cancelarPeticion()
            MediaProbe.completo(sender, buffer.fileId)
            // The receiver keeps the wire chunks, so it too can serve repairs for this file.
            synchronized(servable) { servable[buffer.fileId] = ServableFile(sender, HashMap(buffer.chunks)) }
            // Voice notes are queued for playback as soon as they complete.
            if (buffer.mediaType == MessageType.VOICE) AudioManager.getInstance(context).enqueueIncoming(full, key)
            return
        }
        // A partial display refreshes at most every 150 ms; the repair timer is re-armed after
        // every new chunk.
        if (now - buffer.lastUiUpdate >= 150L) showPartial(buffer, now)
        armNack(buffer)
    }

    /** The bubble of a file still arriving shows what has come so far; refreshed at most every 150 ms. */
    private fun showPartial(buffer: IncomingMediaBuffer, now: Long) {
        buffer.lastUiUpdate = now
        val partner = if (buffer.recipientId == 0L) 0L else buffer.senderId
        // Example: 45 of 150 chunks gives 0.3.
        val progress = buffer.decryptedChunks.size.toFloat() / buffer.totalChunks
        updateMessage(partner, "${buffer.senderId}_${buffer.fileId}") { it.copy(mediaData = buffer.contiguousData(), transferProgress = progress) }
    }

    private fun sendProgress(to: Long, fileId: Int, received: Int, total: Int) {
        // Payload: the received count, then the total, two bytes each.
        val payload = ByteBuffer.allocate(4).putShort(received.toShort()).putShort(total.toShort()).array()
        send(frame(OpCode.MEDIA_PROGRESS, fileId, to, payload, name = ""), to, OutboundWritePriority.CONTROL)
    }

    /** (Re)arms the repair timer: 1.5 s after the last chunk, doubling up to 8 s. */
    private fun armNack(buffer: IncomingMediaBuffer) {
        buffer.cancelarPeticion()
        // Delay by attempt: 1.5, 3 and 6 s, then 8 s from the fourth round on (12 s capped to 8).
        val delay = minOf(8_000L, 1_500L shl minOf(buffer.nackAttempts, 3))
        buffer.peticionPendiente = exec.schedule({ safely { nackRound(buffer) } }, delay, TimeUnit.MILLISECONDS)
    }

    private fun nackRound(buffer: IncomingMediaBuffer) {
        val key = "${buffer.senderId}_${buffer.fileId}"
        // A stale timer does nothing once the file is complete or its buffer was replaced.
        if (buffer.isComplete || incoming[key] !== buffer) return
        // Chunks that came after the last throttled refresh show now that they have stopped.
        if (buffer.lastUiUpdate <= buffer.lastChunkAt) showPartial(buffer, System.currentTimeMillis())
        // Without infinite retry, rounds stop after twenty; the buffer stays, and a manual request
        // can still ask.
        if (!infiniteRetry && buffer.nackAttempts >= NACK_MAX_ROUNDS) return
        val missing = (0 until buffer.totalChunks).filter { it !in buffer.decryptedChunks }
        // Each round asks for the first missing indices, up to the batch limit that fits one
        // frame.
        sendNack(buffer, missing.take(MediaTransferValidation.repairBatchLimit(MAX_FRAME)), missing.size)
        armNack(buffer)
    }

    private fun sendNack(buffer: IncomingMediaBuffer, batch: List<Int>, missingCount: Int) {
        if (batch.isEmpty()) return
        // The same layout serveRepair reads: total, count byte, then the indices.
        val payload = ByteBuffer.allocate(3 + 2 * batch.size).putShort(buffer.totalChunks.toShort()).put(batch.size.toByte())
        batch.forEach { payload.putShort(it.toShort()) }
        send(frame(OpCode.MEDIA_NACK, buffer.fileId, buffer.senderId, payload.array(), name = ""), buffer.senderId, OutboundWritePriority.CONTROL)
        val signature = batch.joinToString(",")
        // repeatedNacks counts consecutive rounds that asked for exactly the same indices.
        buffer.repeatedNacks = if (signature == buffer.lastNackSignature) buffer.repeatedNacks + 1 else 0
        buffer.lastNackSignature = signature
        buffer.lastNackAt = System.currentTimeMillis()
        buffer.nackAttempts++
        buffer.lastNackBatchSize = batch.size
        buffer.lastNackMaxIndex = batch.last()
        MediaProbe.ronda(buffer.senderId, buffer.fileId, batch.size, missingCount,
            MediaTransferValidation.repairBatchLimit(MAX_FRAME), batch.first())
    }

    private fun onMediaProgress(packet: BTPacket) {
        val p = packet.payloadData
        if (p.size < 4) return
        val received = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
        val total = ((p[2].toInt() and 0xFF) shl 8) or (p[3].toInt() and 0xFF)
        val sender = packet.senderId
        // Receipts for files this node did not send are ignored.
        val msg = conversations[sender]?.firstOrNull { it.isFromMe && it.packetId == packet.messageId } ?: return
        // The expected total is our own chunk count while we still serve the file, or else the
        // receipt's own total.
        val expected = synchronized(servable) { servable[packet.messageId]?.chunks?.size } ?: total
        if (!MediaTransferValidation.validReceipt(received, total, expected)) return
        // The bubble shows what the receiver holds, not what was queued.
        updateMessage(sender, msg.id) { it.withMediaReceipt(received.toFloat() / total) }
        // A full receipt ends the transfer: its queue entry goes, and cancelledIds makes pump skip
        // its remaining queued chunk frames.
        if (received == total) {
            mediaQueue.removeAll(CancelDeliveredMediaFilter(packet.messageId, sender))
            cancelledIds += packet.messageId
        }
    }

    /** Cuts [text] into pieces whose UTF-8 form fits [room] bytes, without splitting a character. */
    private fun splitUtf8(text: String, room: Int): List<String> {
        val parts = ArrayList<String>()
        var current = StringBuilder()
        var size = 0
        var i = 0
        while (i < text.length) {
            // Works by code point, so surrogate pairs such as emoji are never split.
            val cp = text.codePointAt(i)
            val s = String(Character.toChars(cp))
            val n = s.toByteArray(Charsets.UTF_8).size
            // A part closes when the next code point would overflow room. A single code point
            // larger than room still goes alone.
            if (size + n > room && current.isNotEmpty()) {
                parts += current.toString()
                current = StringBuilder()
                size = 0
            }
            current.append(s)
            size += n
            i += Character.charCount(cp)
        }
        if (current.isNotEmpty()) parts += current.toString()
        return parts
    }
}

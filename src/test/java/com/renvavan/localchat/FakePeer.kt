/*
 * Plays a second phone over Robolectric's Bluetooth shadows. appear installs a GATT connection
 * interceptor and advertises the app's service. Once the app's own HANDSHAKE is recorded, it
 * completes the key exchange. From then on the app's characteristic writes pass through spy, which
 * decodes each into received before the app's callback sees it, while send injects frames as
 * notifications on the app's callback. gatt and app are set only inside the interceptor, so appear
 * must run before send, sync or befriend.
 */
package com.renvavan.localchat

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.SystemClock
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.BTPacket
import com.renvavan.localchat.bluetooth.OpCode
import com.renvavan.localchat.crypto.CryptoManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/**
 * A second phone for the tests: it shows up in the app's scan, takes the GATT link the app opens
 * (Robolectric's Bluetooth shadows), and speaks the wire protocol with its own keys.
 */
class FakePeer(context: Context, val name: String, val address: String) {
    /** Its own key store, apart from the app's. */
    val crypto = CryptoManager(object : ContextWrapper(context) {
        // Prefixing the file name with the address gives every fake peer its own preferences,
        // apart from each other and from the app.
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("peer_${address}_$file", mode)
    })
    val deviceId = crypto.getLocalDeviceId()

    /** Every frame the app wrote to this peer, decoded. */
    val received = CopyOnWriteArrayList<BTPacket>()
    private lateinit var gatt: BluetoothGatt
    private lateinit var app: BluetoothGattCallback
    private val service = BluetoothGattService(BLEManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val characteristic = BluetoothGattCharacteristic(BLEManager.CHARACTERISTIC_UUID,
        BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_WRITE).also {
        it.addDescriptor(BluetoothGattDescriptor(BLEManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(it)
    }

    /** Shows up in the app's scan; the app connects, and both sides exchange HANDSHAKE. */
    fun appear() {
        // The interceptor runs when the app connects to this address and wires the shadowed GATT
        // to this peer.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setGattConnectionInterceptor { g ->
            gatt = g
            val shadow = shadowOf(g)
            // The app's callback must be captured before it is replaced with spy, or spy would
            // forward to itself.
            app = shadow.gattCallback
            shadow.addDiscoverableService(service)
            shadow.allowCharacteristicNotification(characteristic)
            shadow.setGattCallback(spy)
            shadow.notifyConnection(address)
        }
        advertise()
        waitFor { received.any { it.opCode == OpCode.HANDSHAKE } }
        val appKey = received.first { it.opCode == OpCode.HANDSHAKE }.payloadData
        // The session key comes from the app's public key in its HANDSHAKE payload and the app's
        // sender id.
        crypto.computeSessionKey(received.first { it.opCode == OpCode.HANDSHAKE }.senderId, appKey)
        send(OpCode.HANDSHAKE, 0, 0L, crypto.getPublicKeyBytes())
    }

    /** One advertisement, seen by the app's scan: it keeps advertising. */
    fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(address)
        // Advertising data: the service UUID and, as service data, the short name.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(BLEManager.SERVICE_UUID.leastSignificantBits).putLong(BLEManager.SERVICE_UUID.mostSignificantBits).array()
        // The name is cut at 11 bytes, not characters.
        val short = name.toByteArray().take(11).toByteArray()
        // Each AD structure is a length byte counting its type and data, then the type: 0x07 for a
        // complete list of 128-bit service UUIDs, 0x21 for 128-bit service data. A 5-byte name
        // gives a length of 17 + 5 = 22.
        val record = byteArrayOf(17, 0x07) + uuid + byteArrayOf((17 + short.size).toByte(), 0x21) + uuid + short
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), -55, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Results are delivered only once the app has registered a scan. Callback type 1 is
        // ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
        waitFor { scanner.scanCallbacks.isNotEmpty() }
        scanner.scanCallbacks.forEach { it.onScanResult(1, result) }
    }

    /** Writes one frame to the app, as a GATT notification from this peer. */
    fun send(op: OpCode, msgId: Int, recipient: Long, payload: ByteArray, sender: Long = deviceId, senderName: String = name) {
        // The timestamp is in whole seconds. Sender and name default to this peer but can be set
        // to pose as a relayed device.
        val bytes = BTPacket(op, msgId, System.currentTimeMillis() / 1000, sender, recipient, senderName, payload).encode()
        app.onCharacteristicChanged(gatt, characteristic, bytes)
    }

    fun frames(op: OpCode) = received.filter { it.opCode == op }

    /**
     * Forwards every event to the app's callback. A write is decoded and recorded first, so a
     * frame is in received by the time the app learns its write completed. Writes that do not
     * decode are forwarded unrecorded.
     */
    private val spy = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            BTPacket.decode(c.value)?.let { received += it }
            app.onCharacteristicWrite(g, c, status)
        }
    }

    /** A private text to the app, encrypted with this peer's session key. */
    fun sendText(app: Long, text: String, packetId: Int, replyTo: Int = 0xFFFF) {
        // The plaintext is a zero byte, then the reply-to id high byte first, then the text.
        // 0xFFFF is the default when no message is quoted.
        val plain = byteArrayOf(0, (replyTo shr 8).toByte(), replyTo.toByte()) + text.toByteArray()
        send(OpCode.PRIVATE_ENCRYPTED, packetId, app, crypto.encryptPrivateMessage(plain, app)!!)
    }

    /** The plain bytes of a private frame the app sent to this peer. */
    fun open(packet: BTPacket): ByteArray? = crypto.decryptPrivateMessage(packet.payloadData, packet.senderId)

    private var beat = 0

    /** Returns once the app has handled every frame sent before: frames are handled in order. */
    fun sync(ble: BLEManager) {
        // level runs 1, 2, and so on up to 99, then 0, and repeats, so each call waits for a value
        // different from the previous call's.
        val level = (++beat % 100).toByte()
        send(OpCode.KEEP_ALIVE, 0, 0L, byteArrayOf(level, 0))
        // The battery level the app holds changes only when this keep-alive is handled, and since
        // frames are handled in order, earlier frames were too.
        waitFor { ble.discoveredPeers.value.any { it.deviceId == deviceId && it.batteryLevel == level.toInt() } }
    }

    /** Asks the app for friendship, and the user accepts: from then on each is the other's friend. */
    fun befriend(ble: BLEManager) {
        send(OpCode.FRIEND_REQUEST, 0, ble.localDeviceId, crypto.getPublicKeyBytes())
        // Accepting needs the app's peer entry, so the request must have been handled first.
        waitFor { ble.discoveredPeers.value.any { it.deviceId == deviceId && it.isFriendRequestReceived } }
        ble.acceptFriendRequest(ble.discoveredPeers.value.first { it.deviceId == deviceId })
    }
}

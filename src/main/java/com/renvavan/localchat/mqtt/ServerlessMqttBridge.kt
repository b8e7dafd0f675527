package com.renvavan.localchat.mqtt

import android.content.Context
import android.util.Log
import com.renvavan.localchat.bluetooth.BTPacket
import com.renvavan.localchat.bluetooth.OpCode
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Pasarela MQTT serverless ultra-ligera para extender el Mesh Bluetooth a través de Internet.
 * Se conecta a brokers públicos gratuitos (EMQX, HiveMQ, Mosquitto) usando canales cifrados.
 */
class ServerlessMqttBridge private constructor(private val context: Context) {

    companion object {
        private const val TAG = "ServerlessMqttBridge"

        @Volatile
        private var instance: ServerlessMqttBridge? = null

        /**
         * Double-checked locking. The application context is stored so no Activity is retained.
         */
        fun getInstance(context: Context): ServerlessMqttBridge {
            return instance ?: synchronized(this) {
                instance ?: ServerlessMqttBridge(context.applicationContext).also {
                    instance = it
                }
            }
        }

        // Clave de comunidad de la app, para derivar el canal y el cifrado mientras Ajustes no
        // guarde otra propia
        const val DEFAULT_SECRET_KEY = "CHANGE_ME_SHARED_SECRET"

        // Lista de brokers públicos de alta disponibilidad con soporte MQTT sobre SSL
        val DEFAULT_BROKERS = listOf(
            BrokerConfig("broker.emqx.io", 8883, true),
            BrokerConfig("broker.hivemq.com", 8883, true),
            BrokerConfig("test.mosquitto.org", 8883, true)
        )
    }

    data class BrokerConfig(val host: String, val port: Int = 8883, val useTls: Boolean = true)

    // -Dlocalchat.mqtt.broker=host:puerto (o tcp://host:puerto): un único broker en TCP plano en
    // lugar de los públicos, p. ej. uno en esta máquina para pruebas.
    private val brokers = System.getProperty("localchat.mqtt.broker")?.removePrefix("tcp://")
        ?.let { listOf(BrokerConfig(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt(), false)) }
        ?: DEFAULT_BROKERS
    private var currentBrokerIdx = 0
    private var mqttClient: MqttAsyncClient? = null
    private val isRunning = AtomicBoolean(false)
    private val isConnectedFlag = AtomicBoolean(false)

    // La clave de comunidad de Ajustes ("Clave de la comunidad"), o la de la app si no hay.
    private val prefs = context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)

    @Volatile
    private var crypto = MeshCrypto(getSecretKey())

    fun getSecretKey(): String = prefs.getString("localchat_mqtt_key", null) ?: DEFAULT_SECRET_KEY

    /** Guarda la clave de comunidad; con la pasarela en marcha, vuelve a conectar en su canal. */
    fun setSecretKey(key: String) {
        prefs.edit().putString("localchat_mqtt_key", key).apply()
        bridgeExecutor.execute {
            crypto = MeshCrypto(key)
            connectToCurrentBroker()
        }
    }

    // Estado observable de la pasarela por internet
    private val _status = MutableStateFlow<BridgeStatus>(BridgeStatus.Disconnected)
    val status: StateFlow<BridgeStatus> = _status.asStateFlow()

    sealed class BridgeStatus {
        object Disconnected : BridgeStatus()
        data class Connecting(val broker: String) : BridgeStatus()
        data class Connected(val broker: String, val topic: String) : BridgeStatus()
        data class Retrying(val lastError: String, val nextBroker: String) : BridgeStatus()
    }

    /**
     * A single daemon thread serializes all connect, switch and disconnect work and never keeps
     * the process alive.
     */
    private val bridgeExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "localchat.mqtt.bridge").apply { isDaemon = true }
    }

    // Cache de deduplicación para evitar loop de retransmisión (TTL de 25 segundos)
    private val dedupCache = ConcurrentHashMap<String, Long>()
    private var lastDedupPrune = 0L

    private val keepAliveLimiter = PresencePublishLimiter()

    fun isDuplicate(data: ByteArray): Boolean {
        val now = System.currentTimeMillis()
        // Pruning runs at most once every 5 s, so a lookup does not scan the whole map on every
        // call.
        if (now - lastDedupPrune > 5_000L) { // Limpieza cada 5 segundos (TTL = 25 segundos)
            lastDedupPrune = now
            dedupCache.entries.removeIf { now - it.value > 25_000L }
        }

        // The key is the MD5 hex of the whole byte array (32 chars). Identical bytes from BLE or
        // MQTT map to the same key, so a frame we publish and then receive back from the broker is
        // dropped.
        val digest = MessageDigest.getInstance("MD5").digest(data)
        val hex = digest.joinToString("") { "%02x".format(it) }
        // putIfAbsent keeps the first-seen time, so a repeat inside the window does not extend it.
        // An entry lives 25 s after first sight, plus up to 5 s until the next prune.
        return dedupCache.putIfAbsent(hex, now) != null
    }

    fun isConnected(): Boolean = isConnectedFlag.get()
    fun getCurrentBrokerHost(): String = brokers[currentBrokerIdx].host

    private var onRemotePacketCallback: ((ByteArray) -> Unit)? = null

    /**
     * Inicia la conexión MQTT serverless.
     */
    fun start(onPacketReceived: (ByteArray) -> Unit) {
        this.onRemotePacketCallback = onPacketReceived
        // Only the first start() connects, but the packet callback is replaced on every call.
        if (isRunning.compareAndSet(false, true)) {
            Log.i(TAG, "Iniciando pasarela MQTT serverless...")
            bridgeExecutor.execute {
                connectToCurrentBroker()
            }
        }
    }

    /**
     * Detiene la conexión MQTT y limpia recursos.
     */
    fun stop() {
        if (isRunning.compareAndSet(true, false)) {
            Log.i(TAG, "Deteniendo pasarela MQTT...")
            // This is queued on the same thread as connect and switch tasks, so it runs after any
            // that are pending.
            bridgeExecutor.execute {
                disconnectInternal()
                _status.value = BridgeStatus.Disconnected
            }
        }
    }

    private fun connectToCurrentBroker() {
        if (!isRunning.get()) return

        val brokerConfig = brokers[currentBrokerIdx]
        val serverUri = "${if (brokerConfig.useTls) "ssl" else "tcp"}://${brokerConfig.host}:${brokerConfig.port}"
        // A fresh random 8-hex-char id is used per attempt, so broker-side state is never shared
        // between attempts.
        val clientId = "lc_and_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8)

        _status.value = BridgeStatus.Connecting(brokerConfig.host)
        Log.i(TAG, "Conectando a broker MQTT: $serverUri (Cliente: $clientId)...")

        try {
            // Any previous client is torn down first so two sessions never coexist on one bridge.
            disconnectInternal()

            val client = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
            mqttClient = client

            val options = MqttConnectOptions().apply {
                isCleanSession = true
                connectionTimeout = 10
                keepAliveInterval = 30
                // Reconnection is left to connectionLost/onFailure, which rotate to the next
                // broker instead of retrying the same one.
                isAutomaticReconnect = false // Manejamos la conmutación de broker nosotros mismos
            }

            if (brokerConfig.useTls) {
                val sslContext = SSLContext.getInstance("TLS")
                // Null managers use the platform default key and trust stores.
                sslContext.init(null, null, null)
                options.socketFactory = sslContext.socketFactory
            }

            client.setCallback(object : MqttCallbackExtended {
                override fun connectComplete(reconnect: Boolean, uri: String?) {
                    isConnectedFlag.set(true)
                    _status.value = BridgeStatus.Connected(brokerConfig.host, crypto.topic)
                    Log.i(TAG, "✓ Enlazado con éxito a la nube MQTT (${brokerConfig.host}) en canal ${crypto.topic}")

                    // Suscribirse al canal
                    try {
                        // The session is clean, so the subscription must be renewed on every
                        // connect. QoS 0 gives at-most-once delivery.
                        client.subscribe(crypto.topic, 0, null, object : IMqttActionListener {
                            override fun onSuccess(asyncActionToken: IMqttToken?) {
                                Log.i(TAG, "Suscripción confirmada al canal ${crypto.topic}")
                            }
                            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                                Log.e(TAG, "Error al suscribirse al canal: ${exception?.message}")
                            }
                        })
                    } catch (e: Exception) {
                        Log.e(TAG, "Excepción suscribiendo a canal: ${e.message}")
                    }
                }

                override fun connectionLost(cause: Throwable?) {
                    isConnectedFlag.set(false)
                    Log.w(TAG, "Conexión perdida con broker ${brokerConfig.host}: ${cause?.message}")
                    scheduleNextBrokerSwitch("Conexión perdida: ${cause?.message ?: "desconocido"}")
                }

                override fun messageArrived(topic: String?, message: MqttMessage?) {
                    // Frames on any topic other than the derived one are ignored.
                    if (message == null || topic != crypto.topic) return
                    handleIncomingMqttMessage(message.payload)
                }

                override fun deliveryComplete(token: IMqttDeliveryToken?) {
                    // Publicación final completada
                }
            })

            // Ejecutar conexión asíncrona
            client.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    // Manejado por callback.connectComplete donde confirmamos enlace y nos suscribimos
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    isConnectedFlag.set(false)
                    Log.w(TAG, "Fallo al conectar con ${brokerConfig.host}: ${exception?.message}")
                    scheduleNextBrokerSwitch("Fallo de conexión: ${exception?.message}")
                }
            })

        } catch (e: Exception) {
            isConnectedFlag.set(false)
            Log.w(TAG, "Error iniciando conexión con ${brokerConfig.host}: ${e.message}")
            scheduleNextBrokerSwitch("Error: ${e.message}")
        }
    }

    /**
     * Paho callback threads call this, and it hands the work to the single bridge thread. With 3
     * brokers the index goes 0→1→2→0.
     */
    private fun scheduleNextBrokerSwitch(reason: String) {
        if (!isRunning.get()) return
        
        bridgeExecutor.execute {
            if (!isRunning.get()) return@execute
            
            disconnectInternal()
            
            // Conmuta al siguiente broker circularmente
            currentBrokerIdx = (currentBrokerIdx + 1) % brokers.size
            val nextBroker = brokers[currentBrokerIdx]
            
            _status.value = BridgeStatus.Retrying(reason, nextBroker.host)
            Log.i(TAG, "Cambiando al siguiente broker: ${nextBroker.host} en 2s...")
            
            try {
                // This blocks the only bridge thread, so a queued stop() runs only after the 2 s
                // pause.
                Thread.sleep(2000) // Damos un respiro para no saturar la red
            } catch (e: InterruptedException) {
                return@execute
            }
            
            // Checked again because stop() may have been called during the pause.
            if (isRunning.get()) {
                connectToCurrentBroker()
            }
        }
    }

    /**
     * A connected session quiesces for 1000 ms, then waits 1000 ms; one still connecting is cut at
     * once, without DISCONNECT, since close() refuses a connect in progress. mqttClient is cleared
     * even if closing throws.
     */
    private fun disconnectInternal() {
        try {
            isConnectedFlag.set(false)
            mqttClient?.let {
                try {
                    if (it.isConnected) it.disconnectForcibly(1000, 1000) else it.disconnectForcibly(0, 0, false)
                } catch (_: Exception) {}
                it.close()
            }
        } catch (_: Exception) {
            // Ignorar errores de cierre
        } finally {
            mqttClient = null
        }
    }

    /**
     * A null result from decrypt means the payload is dropped. Deduplication uses the plaintext
     * hash, so it matches what publishPacket recorded.
     */
    private fun handleIncomingMqttMessage(encryptedPayload: ByteArray) {
        // 1. Desencriptar
        val decryptedOctets = crypto.decrypt(encryptedPayload) ?: return

        // 2. Recircular al puente principal (con verificación de duplicado por hash se evitan bucles en caso de co-existencia Bluetooth)
        if (isDuplicate(decryptedOctets)) return

        // Exceptions from the consumer are caught here so they never escape into the MQTT
        // callback.
        try {
            // Entregar el paquete en formato canónico BLE
            onRemotePacketCallback?.invoke(decryptedOctets)
        } catch (e: Exception) {
            Log.e(TAG, "Error procesando trama remota: ${e.message}")
        }
    }

    /**
     * Recibe una trama canónica BLE local y la publica en el canal serverless MQTT encriptado.
     */
    fun publishPacket(rawBleBytes: ByteArray) {
        // While offline, frames are dropped, not queued.
        if (!isRunning.get() || !isConnectedFlag.get()) return
        val client = mqttClient ?: return
        if (rawBleBytes.isNotEmpty()) {
            // The first byte is read unsigned, so values 128–255 do not turn negative.
            when ((rawBleBytes[0].toInt() and 0xFF)) {
                // Tipo 1 nunca se publica; tipo 26 solo si es dirigido, de 53 bytes y empieza por 1;
                // tipo 10 queda limitado por emisor
                OpCode.PUBLIC_TEXT.value.toInt() -> return
                OpCode.LIVE_SPATIAL_SYNC.value.toInt() -> {
                    val packet = BTPacket.decode(rawBleBytes) ?: return
                    // A type 26 frame goes out only if recipientId is non-zero, the payload is
                    // exactly 53 bytes and its first byte is 1. Any frame that fails to decode is
                    // also dropped.
                    if (packet.recipientId == 0L ||
                        packet.payloadData.size != 53 ||
                        packet.payloadData[0] != 1.toByte()
                    ) {
                        return
                    }
                }
                OpCode.KEEP_ALIVE.value.toInt() -> {
                    val packet = BTPacket.decode(rawBleBytes) ?: return
                    // The limit is tracked per senderId, so one chatty node cannot block
                    // keep-alives from others.
                    if (!keepAliveLimiter.allow(packet.senderId, System.currentTimeMillis())) {
                        return
                    }
                }
            }
        }

        // Deduplicar para evitar rebote infinito con BLE
        if (isDuplicate(rawBleBytes)) return

        try {
            // Encriptar
            val encrypted = crypto.encrypt(rawBleBytes)
            val mqttMsg = MqttMessage(encrypted).apply {
                // Not retained, so the broker keeps nothing for later subscribers.
                qos = 0
                isRetained = false
            }
            client.publish(crypto.topic, mqttMsg, null, null)
        } catch (e: Exception) {
            Log.w(TAG, "Error publicando trama en la malla MQTT: ${e.message}")
        }
    }
}

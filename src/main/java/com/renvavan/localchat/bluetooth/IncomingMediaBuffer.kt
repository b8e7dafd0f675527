package com.renvavan.localchat.bluetooth

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Buffer efímero de un envío multimedia EN RECEPCIÓN: chunks binarios indexados y
 * un mapa de chunks ya descifrados.
 */
data class IncomingMediaBuffer(
    val fileId: Int,
    val mediaType: MessageType,
    val totalChunks: Int,
    val senderId: Long,
    val recipientId: Long,
    val senderName: String,
    val timestamp: Long,
    val duration: Double,
    // Dimensiones de la imagen (ancho x alto). 0 cuando no se conocen.
    val imageWidth: Double = 0.0,
    val imageHeight: Double = 0.0,
    val chunks: MutableMap<Int, ByteArray> = ConcurrentHashMap(), // cifrados
    val decryptedChunks: MutableMap<Int, ByteArray> = ConcurrentHashMap(), // planos
    var lastChunkAt: Long = System.currentTimeMillis(),
    var lastNackAt: Long = 0L,
    var nackAttempts: Int = 0,
    // Estado de los NACK: firma del último lote pedido, repeticiones
    // consecutivas, tamaño e índice máximo del lote.
    var lastNackSignature: String = "",
    var repeatedNacks: Int = 0,
    var lastNackBatchSize: Int = 0,
    var lastNackMaxIndex: Int = -1,
    // Índice más alto recibido (-1 si ninguno).
    var maxChunkReceived: Int = -1,
    // Última actualización del progreso en la UI.
    var lastUiUpdate: Long = 0L,
    // Último informe de progreso. 0 = nunca.
    var lastProgressReport: Long = 0L
) {
    // Future del reintento armado; se cancela con cancelarPeticion().
    @Volatile
    var peticionPendiente: ScheduledFuture<*>? = null

    // Marca de cierre: sólo un llamador puede reclamarlo (compareAndSet) y,
    // una vez cerrado, acceptChunk ya no acepta chunks.
    private val cerrada = AtomicBoolean(false)

    /**
     * Returns true at most once, and only after every chunk is decrypted, so an incomplete buffer
     * is never marked closed.
     */
    fun reclamarCierre(): Boolean = isComplete && cerrada.compareAndSet(false, true)

    /** Completa cuando todos los chunks están descifrados. */
    val isComplete: Boolean
        get() = totalChunks > 0 && decryptedChunks.size == totalChunks

    /**
     * Guarda un chunk nuevo. Devuelve false si el buffer está cerrado, si el
     * chunk no es válido o si ya estaba (duplicado por retransmisión).
     * Cifrado y plano entran juntos bajo este lock.
     */
    @Synchronized
    fun acceptChunk(index: Int, wire: ByteArray, plain: ByteArray?): Boolean {
        if (cerrada.get() || !MediaTransferValidation.validChunk(index, totalChunks, plain)) {
            return false
        }
        // The first copy of an index wins; a retransmitted duplicate does not overwrite either
        // map.
        if (chunks.containsKey(index)) return false
        decryptedChunks[index] = plain!!
        chunks[index] = wire
        // Only grows: a late lower index leaves the maximum unchanged.
        maxChunkReceived = maxOf(maxChunkReceived, index)
        return true
    }

    /**
     * Concatena el prefijo contiguo de chunks descifrados desde el 0; se
     * detiene en el primer hueco.
     */
    @Throws(IOException::class)
    fun contiguousData(): ByteArray {
        val salida = ByteArrayOutputStream()
        for (i in 0 until totalChunks) {
            // With chunks 0, 1 and 3 present, only 0 and 1 are written; data after a gap waits
            // until the gap is filled.
            val bytes = decryptedChunks[i] ?: break
            salida.write(bytes)
        }
        return salida.toByteArray()
    }

    /** Cancela el reintento armado, si lo hay. */
    fun cancelarPeticion() {
        // Passing false lets a retry that is already running finish without interruption.
        peticionPendiente?.cancel(false)
        peticionPendiente = null
    }
}

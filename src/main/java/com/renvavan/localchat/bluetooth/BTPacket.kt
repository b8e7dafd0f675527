/*
 * Turns a chat packet into bytes and back. The bytes are a 16-byte big-endian header, a UTF-8
 * sender name whose length is given by the header's last byte, and then the raw payload. encode
 * masks each number to its width on the wire, and decode reads those numbers back as unsigned
 * values. Equality and hashing ignore the timestamp and the sender name.
 */
package com.renvavan.localchat.bluetooth

import java.nio.ByteBuffer
import java.nio.ByteOrder

// Paquete del protocolo binario.
// Formato: | opCode (1b) | msgId (2b) | time (4b) | senderId (4b) | recipientId (4b) | nameLen (1b) | name (nb) | payload (resto)

data class BTPacket(
    val opCode: OpCode,
    val messageId: Int,       // 16-bit en el cable
    val timestamp: Long,      // 32-bit sin signo en el cable, guardado como Long
    val senderId: Long,       // 32-bit sin signo
    val recipientId: Long,    // 32-bit sin signo
    val senderName: String,   // max 32 bytes UTF-8, truncado al codificar
    val payloadData: ByteArray
) {
    fun encode(): ByteArray {
        // The cut is by bytes, not characters, so a 40-byte name keeps only its first 32 bytes,
        // and the length byte never exceeds 32.
        val name = senderName.toByteArray(Charsets.UTF_8).take(32).toByteArray()
        // Header fields take 1+2+4+4+4+1 = 16 bytes; a 3-byte name with a 10-byte payload gives
        // 29.
        val buffer = ByteBuffer.allocate(1 + 2 + 4 + 4 + 4 + 1 + name.size + payloadData.size)
            .order(ByteOrder.BIG_ENDIAN)
        buffer.put(opCode.value)
        // Values wider than 16 bits wrap, so 70000 goes out as 70000 and 0xFFFF = 4464.
        buffer.putShort((messageId and 0xFFFF).toShort())
        buffer.putInt((timestamp and 0xFFFFFFFFL).toInt())
        buffer.putInt((senderId and 0xFFFFFFFFL).toInt())
        buffer.putInt((recipientId and 0xFFFFFFFFL).toInt())
        buffer.put(name.size.toByte())
        buffer.put(name)
        buffer.put(payloadData)
        return buffer.array()
    }

    companion object {
        fun decode(bytes: ByteArray): BTPacket? {
            // 16 is the header alone, which is a valid packet with an empty name and an empty
            // payload.
            if (bytes.size < 16) return null
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
            val opCode = OpCode.fromByte(buffer.get())
            if (opCode == OpCode.UNKNOWN) return null

            val messageId = buffer.short.toInt() and 0xFFFF
            val timestamp = buffer.int.toLong() and 0xFFFFFFFFL
            val senderId = buffer.int.toLong() and 0xFFFFFFFFL
            val recipientId = buffer.int.toLong() and 0xFFFFFFFFL
            val nameLen = buffer.get().toInt() and 0xFF

            // A declared name length longer than the bytes left yields null instead of a buffer
            // underflow.
            if (buffer.remaining() < nameLen) return null
            val nameBytes = ByteArray(nameLen).also { buffer.get(it) }
            val senderName = String(nameBytes, Charsets.UTF_8).ifBlank { "Dispositivo BLE" }

            // Everything after the name is payload, which may be empty.
            val payload = ByteArray(buffer.remaining()).also { buffer.get(it) }
            return BTPacket(opCode, messageId, timestamp, senderId, recipientId, senderName, payload)
        }
    }

    /**
     * Timestamp and senderName are left out, so packets that differ only in those are equal;
     * hashCode uses the same five fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BTPacket
        return opCode == other.opCode &&
            messageId == other.messageId &&
            senderId == other.senderId &&
            recipientId == other.recipientId &&
            payloadData.contentEquals(other.payloadData)
    }

    override fun hashCode(): Int {
        var result = opCode.hashCode()
        result = 31 * result + messageId
        result = 31 * result + senderId.hashCode()
        result = 31 * result + recipientId.hashCode()
        result = 31 * result + payloadData.contentHashCode()
        return result
    }
}

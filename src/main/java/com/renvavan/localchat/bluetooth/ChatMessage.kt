/*
 * Holds one chat entry, whose optional fields carry location, media, voice, transfer and reply
 * data. It also has a list sort that gives a deterministic order and a short text used when
 * quoting a message.
 */
package com.renvavan.localchat.bluetooth

import java.util.UUID

/**
 * id gets a fresh random UUID for each instance unless one is passed, so two messages built from
 * the same packet differ by id.
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val packetId: Int = 0,                 // id del paquete en el cable
    val senderId: Long,
    val recipientId: Long,
    val senderName: String,
    var text: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val isFromMe: Boolean,
    var type: MessageType = MessageType.TEXT,
    var status: DeliveryStatus = DeliveryStatus.SENT,
    var latitude: Double? = null,
    var longitude: Double? = null,
    var mediaData: ByteArray? = null,
    var voiceDuration: Double = 0.0,
    var transferProgress: Float? = null,
    var isSystemAlert: Boolean = false,
    var isEncrypted: Boolean = false,
    var replyToPacketId: Int? = null,      // packet ID de what is replied
    var recipientProgress: Float? = null,
    var imageWidth: Double? = null,
    var imageHeight: Double? = null,
    var recipientCount: Int? = null,
)

/**
 * Ties on timestamp are broken by senderId, then packetId, then the id string, so equal-time
 * messages always sort the same way.
 */
fun List<ChatMessage>.chronological(): List<ChatMessage> = sortedWith(
    compareBy({ it.timestamp }, { it.senderId }, { it.packetId }, { it.id })
)

val ChatMessage.quotePreview: String
    get() = when (type) {
        // Text is trimmed, falls back to "Mensaje" when empty, and is cut at 90 characters plus an
        // ellipsis, so a 100-character text becomes 91 characters.
        MessageType.TEXT -> text.trim().ifEmpty { "Mensaje" }.let { if (it.length > 90) "${it.take(90)}…" else it }
        MessageType.IMAGE -> "📷 Foto"
        MessageType.LOCATION -> "📍 ${text.ifBlank { "Ubicación" }}"
        // toInt truncates, so a duration of 4.7 shows as "(4s)"; zero or negative shows no
        // duration.
        MessageType.VOICE -> if (voiceDuration > 0) "🎤 Nota de voz (${voiceDuration.toInt()}s)" else "🎤 Nota de voz"
    }

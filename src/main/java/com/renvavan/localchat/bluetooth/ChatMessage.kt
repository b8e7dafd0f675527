package com.renvavan.localchat.bluetooth

import java.util.UUID

/**
 * Each default id is a new random UUID, so two messages built with the same arguments are unequal.
 * mediaData is compared by reference, not content.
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

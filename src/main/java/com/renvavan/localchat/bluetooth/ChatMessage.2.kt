package com.renvavan.localchat.bluetooth

/**
 * Ties on timestamp fall back to sender, packet, then id, so equal-time messages keep one stable
 * order.
 */
fun List<ChatMessage>.chronological(): List<ChatMessage> = sortedWith(
    compareBy({ it.timestamp }, { it.senderId }, { it.packetId }, { it.id })
)

val ChatMessage.quotePreview: String
    get() = when (type) {
        // Blank text shows "Mensaje"; text over 90 chars becomes 90 chars plus "…".
        MessageType.TEXT -> text.trim().ifEmpty { "Mensaje" }.let { if (it.length > 90) "${it.take(90)}…" else it }
        MessageType.IMAGE -> "📷 Foto"
        MessageType.LOCATION -> "📍 ${text.ifBlank { "Ubicación" }}"
        MessageType.VOICE -> if (voiceDuration > 0) "🎤 Nota de voz (${voiceDuration.toInt()}s)" else "🎤 Nota de voz"
    }

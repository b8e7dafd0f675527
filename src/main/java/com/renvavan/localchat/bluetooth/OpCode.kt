/*
 * Maps each one-byte packet opcode to a named operation. MediaTransferValidation reads this byte
 * from the first position of a frame.
 */
package com.renvavan.localchat.bluetooth

enum class OpCode(val value: Byte) {
    PUBLIC_TEXT(0x01),
    ACK(0x02),
    HANDSHAKE(0x03),
    TYPING(0x04),
    PRIVATE_ENCRYPTED(0x05),
    SCREENSHOT_ALERT(0x06),
    MEDIA_HEADER(0x07),
    MEDIA_CHUNK(0x08),
    DELETE_MESSAGE(0x09),
    KEEP_ALIVE(0x0A),
    MEDIA_NACK(0x0B),
    MEDIA_PROGRESS(0x0C),
    RADAR_REQUEST(0x0D),
    SOUND_LOCATE(0x0E),
    RADAR_RESPONSE(0x0F),
    LIVE_VOICE_START(0x10),
    LIVE_VOICE_CHUNK(0x11),
    LIVE_VOICE_END(0x12),
    PHOTO_SAVED_ALERT(0x13),
    REACTION(0x14),
    MEDIA_HEADER_REQUEST(0x15),
    AVATAR(0x16),
    GOODBYE(0x17),
    FRIEND_REQUEST(0x18),
    FRIEND_ACCEPT(0x19),
    LIVE_SPATIAL_SYNC(0x1A),
    READ_RECEIPT(0x1B),
    AVATAR_REQUEST(0x1C),
    UNKNOWN(0xFF.toByte());

    companion object {
        /**
         * Linear search. Any byte with no entry, including 0xFF, yields UNKNOWN, so callers never
         * get null.
         */
        fun fromByte(b: Byte) = entries.find { it.value == b } ?: UNKNOWN
    }
}

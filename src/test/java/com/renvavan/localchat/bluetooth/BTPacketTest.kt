/*
 * Round-trip tests of BTPacket's wire format. Encoding truncates the fields to their wire sizes,
 * and decoding refuses malformed frames.
 */
package com.renvavan.localchat.bluetooth

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BTPacketTest {

    @Test
    fun encodeKeepsOnlyWhatFitsTheWireFields() {
        val name = "x".repeat(40)
        val payload = byteArrayOf(1, 2, 3)
        // A 16-byte header plus at most 32 name bytes plus the payload gives 51 bytes here.
        val bytes = BTPacket(OpCode.MEDIA_CHUNK, 70_000, 0x1_0000_0005L, 0xFFFFFFFFL, 7L, name, payload).encode()
        assertEquals(16 + 32 + payload.size, bytes.size)

        val back = BTPacket.decode(bytes)!!
        assertEquals(OpCode.MEDIA_CHUNK, back.opCode)
        // Only the low 16 bits of the message id survive: 70000 - 65536 = 4464.
        assertEquals(4464, back.messageId)
        // The timestamp keeps its low 32 bits, so 0x1_0000_0005 comes back as 5.
        assertEquals(5L, back.timestamp)
        assertEquals(0xFFFFFFFFL, back.senderId)
        assertEquals(7L, back.recipientId)
        assertEquals("x".repeat(32), back.senderName)
        assertArrayEquals(payload, back.payloadData)
        // Timestamp and name take no part in equality.
        assertEquals(back, BTPacket(OpCode.MEDIA_CHUNK, 4464, 9L, 0xFFFFFFFFL, 7L, "otro", payload))
    }

    @Test
    fun decodeRefusesShortUnknownAndOverlongNameFrames() {
        val ok = BTPacket(OpCode.PUBLIC_TEXT, 1, 2L, 3L, 0L, "", ByteArray(0)).encode()
        assertEquals(16, ok.size)
        // An empty name decodes as the default "Dispositivo BLE".
        assertEquals("Dispositivo BLE", BTPacket.decode(ok)!!.senderName)

        // Frames are refused when one byte short of the header, when byte 0 is an unknown op code,
        // and when byte 15 is set to 1 while the frame ends at 16 bytes.
        assertNull(BTPacket.decode(ok.copyOf(15)))
        assertNull(BTPacket.decode(ok.clone().also { it[0] = 0x7F }))
        assertNull(BTPacket.decode(ok.clone().also { it[15] = 1 }))
    }
}

/*
 * Decodes one LZVN block into literal, match and distance triples for LMDBlockDecoder. Each lmd
 * call reads opcodes from the payload until one yields a triple, stores it in l, m and d, and
 * counts it against the expected output size.
 */
package org.garmevo.io.lzfse

import java.nio.ByteBuffer

/**
 * An LZVN block: each opcode gives a literal count, a match length and maybe a distance; its
 * literals follow it in the payload. Output must come to nRawBytes exactly.
 */
internal class LZVNBlockDecoder(
    mb: MatchBuffer,
    private var left: Int,
    private val payload: ByteBuffer,
) : LMDBlockDecoder(mb) {
    // lmd is asked again after it has reported the end.
    private var ended = false

    override fun readLiteral(): Byte = payload.get()

    override fun lmd(): Boolean {
        while (!ended) {
            val op: Int = payload.get().toUByteInt()
            when {
                // End of stream; the 7 padding bytes after it are left unread.
                op == 0x06 -> {
                    if (left != 0) throw LZFSEException("LZVN block ends $left bytes short")
                    ended = true
                    continue
                }

                // These two opcodes carry no data and are skipped without yielding a triple.
                op == 0x0E || op == 0x16 -> continue

                (op < 0x40 && (op and 7) == 6) || op in 0x70..0x7F || op in 0xD0..0xDF ->
                    throw LZFSEException("Undefined LZVN opcode 0x%02x".format(op))

                op == 0xE0 -> next(payload.get().toUByteInt() + 16, 0)

                op in 0xE1..0xEF -> next(op and 15, 0)

                // The match-only opcodes keep the previous distance.
                op == 0xF0 -> next(0, payload.get().toUByteInt() + 16)

                op in 0xF1..0xFF -> next(0, op and 15)

                op in 0xA0..0xBF -> {
                    val w: Int = payload.getShort().toInt() and 0xFFFF
                    d = w ushr 2
                    // Example: op 0xA5 with w 0x0102 gives 0 literals, match (5 shl 2 or 2) + 3 =
                    // 25, and distance 0x0102 ushr 2 = 64.
                    next((op shr 3) and 3, ((op and 7) shl 2 or (w and 3)) + 3)
                }

                else -> {
                    when (op and 7) {
                        7 -> d = payload.getShort().toInt() and 0xFFFF
                        6 -> {} // previous distance
                        else -> d = (op and 7) shl 8 or payload.get().toUByteInt()
                    }
                    // Example: op 0x4A followed by byte 0x10 gives 1 literal, match 1 + 3 = 4, and
                    // distance 2 shl 8 or 0x10 = 528.
                    next(op shr 6, ((op shr 3) and 7) + 3)
                }
            }
            return true
        }
        return false
    }

    private fun next(l: Int, m: Int) {
        // left drops by every output byte announced, so a block whose opcodes promise more than
        // nRawBytes fails here before the triple is returned.
        left -= l + m
        if (left < 0) throw LZFSEException("LZVN block runs past its size")
        this.l = l
        this.m = m
    }
}

/*
 * Decodes one LZFSE block. v1 and v2 read the header through fill, derive counts, initial states,
 * bit paddings and frequencies, then fetch the payload. Construction decodes every literal from
 * the front of the payload. Each lmd() call then decodes one (L, M, D) triple from the rear into
 * inherited fields, rewriting the shared states array, while readLiteral() hands literals out in
 * order.
 */
package org.garmevo.io.lzfse

import java.nio.ByteBuffer

/**
 * An LZFSE block: literals and (L, M, D) triples, each entropy-coded with finite state tables
 * built from the header's symbol frequencies. Both payloads are bit streams read backwards.
 */
internal class LZFSEBlockDecoder(
    mb: MatchBuffer,
    private var left: Int,
    nLiterals: Int,
    private var matches: Int,
    literalBits: Int,
    // Four literal states, then the L, M and D states.
    private val states: IntArray,
    lmdBits: Int,
    // L 20, M 20, D 64, literal 256.
    freq: IntArray,
    payload: ByteBuffer,
    nLiteralPayloadBytes: Int,
) : LMDBlockDecoder(mb) {
    /**
     * Each table reads its own slice of freq at the given offset, so 20 + 20 + 64 + 256 entries
     * end exactly at 360.
     */
    private val lTable = FseTable(64, freq, 0, L_EXTRA_BITS)
    private val mTable = FseTable(64, freq, 20, M_EXTRA_BITS)
    private val dTable = FseTable(256, freq, 40, D_EXTRA_BITS)
    /**
     * Rounded up to a multiple of four so every literal state decodes the same count; for example,
     * 10 literals become 12.
     */
    private val literals = ByteArray((nLiterals + 3) and 3.inv())
    private var nextLiteral: Int = 0
    /**
     * The LMD stream spans from the end of the literal payload to the buffer limit, so its reads
     * stop before the literal bytes.
     */
    private val lmdIn = BackwardBits(payload, nLiteralPayloadBytes, payload.limit(), lmdBits)

    init {
        // All-zero extra bits make every base equal its symbol, so each literal symbol is the byte
        // value itself.
        val table = FseTable(1024, freq, 104, IntArray(256))
        val bits = BackwardBits(payload, 0, nLiteralPayloadBytes, literalBits)
        // The four literal states take turns.
        for (i in literals.indices) {
            literals[i] = decode(table, i and 3, bits).toByte()
        }
    }

    override fun readLiteral(): Byte = literals[nextLiteral++]

    override fun lmd(): Boolean {
        if (matches == 0) {
            // With the matches used up, the block must have produced exactly its raw size.
            if (left != 0) throw LZFSEException("LZFSE block ends $left bytes short")
            return false
        }
        matches--
        val l: Int = decode(lTable, 4, lmdIn)
        val m: Int = decode(mTable, 5, lmdIn)
        // d goes straight into the inherited field, while l and m are stored only after the checks
        // pass.
        d = decode(dTable, 6, lmdIn)
        left -= l + m
        if (left < 0 || l > literals.size - nextLiteral) {
            throw LZFSEException("LZFSE block runs past its size")
        }
        this.l = l
        this.m = m
        return true
    }

    // The state's bits come first in the stream, then the value's extra bits.
    private fun decode(t: FseTable, s: Int, bits: BackwardBits): Int {
        val e: Int = states[s]
        states[s] = t.delta[e] + bits.read(t.nBits[e])
        val symbol: Int = t.symbol[e]
        return t.base[symbol] + bits.read(t.extraBits[symbol])
    }

    companion object {
        /**
         * With these extra bits the L bases run 0..15, then 16, 20, 28 and 60, so symbol 19 covers
         * 60..315.
         */
        private val L_EXTRA_BITS = IntArray(20) { if (it < 16) 0 else intArrayOf(2, 3, 5, 8)[it - 16] }
        private val M_EXTRA_BITS = IntArray(20) { if (it < 16) 0 else intArrayOf(3, 5, 8, 11)[it - 16] }
        private val D_EXTRA_BITS = IntArray(64) { it shr 2 }

        /**
         * "bvx1": the header lies plain, 772 bytes with the magic, frequencies as u16 at 50.
         */
        fun v1(mb: MatchBuffer, fill: (Int, Int) -> ByteBuffer): LZFSEBlockDecoder {
            val h: ByteBuffer = fill(768, 4)
            // getShort is signed, so the mask keeps counts and states in 0..65535.
            val u16 = { at: Int -> h.getShort(at).toInt() and 0xFFFF }
            val nLiteralPayloadBytes: Int = h.getInt(20)
            val nLmdPayloadBytes: Int = h.getInt(24)
            // Literal states come from 32..38, L, M and D states from 44, 46 and 48, and
            // frequencies from 50 through 769.
            return LZFSEBlockDecoder(
                mb, h.getInt(4), h.getInt(12), h.getInt(16), h.getInt(28),
                IntArray(7) { u16(if (it < 4) 32 + 2 * it else 36 + 2 * it) }, h.getInt(40),
                IntArray(360) { u16(50 + 2 * it) },
                fill(nLiteralPayloadBytes + nLmdPayloadBytes, 0), nLiteralPayloadBytes,
            )
        }

        /**
         * "bvx2": the header packs its counts into three u64 and codes the frequencies in
         * variable-length fields up to header_size bytes from the magic.
         */
        fun v2(mb: MatchBuffer, fill: (Int, Int) -> ByteBuffer): LZFSEBlockDecoder {
            val h: ByteBuffer = fill(28, 4)
            val nRawBytes: Int = h.getInt(4)
            val v = LongArray(3) { h.getLong(8 + 8 * it) }
            // field(word, from, n) takes n bits of that word starting at bit from; for example,
            // field(0, 60, 3) is bits 60..62 of the first word.
            val field = { word: Int, from: Int, n: Int -> ((v[word] ushr from) and ((1L shl n) - 1)).toInt() }
            val nLiteralPayloadBytes: Int = field(0, 20, 20)
            val states = IntArray(7) { if (it < 4) field(1, 10 * it, 10) else field(2, 32 + 10 * (it - 4), 10) }
            // h already spans 32 bytes from the magic (its last word ends at byte 31), so the
            // frequency fields take the header size minus 32.
            val freq: IntArray = readFrequencies(fill(field(2, 0, 32) - 32, 0))
            // Bit paddings are stored as 0..7 and shifted to -7..0, the range BackwardBits
            // expects.
            return LZFSEBlockDecoder(
                mb, nRawBytes, field(0, 0, 20), field(0, 40, 20), field(0, 60, 3) - 7,
                states, field(1, 60, 3) - 7, freq,
                fill(nLiteralPayloadBytes + field(1, 40, 20), 0), nLiteralPayloadBytes,
            )
        }

        // Each value is a prefix code read from the low bits: x0 -> 0..1 (2 bits), x01 -> 2..3
        // (3 bits), xx011 -> 4..7 (5 bits), 4 bits + 0111 -> 8..23, 10 bits + 1111 -> 24..1047.
        private fun readFrequencies(bb: ByteBuffer): IntArray {
            var acc: Long = 0
            var n: Int = 0
            return IntArray(360) {
                while (n <= 24 && bb.hasRemaining()) {
                    acc = acc or (bb.get().toUByteInt().toLong() shl n)
                    n += 8
                }
                val b: Int = acc.toInt()
                // Trace: low bits 10011 (b = 19) fail the first two tests and pass the third, so
                // len is 5 and the value is 4 + 2 = 6.
                val len: Int = when {
                    (b and 1) == 0 -> 2
                    (b and 2) == 0 -> 3
                    (b and 4) == 0 -> 5
                    (b and 8) == 0 -> 8
                    else -> 14
                }
                // Past the buffer end the refill stops, so a code longer than the bits still held
                // is rejected.
                if (len > n) throw LZFSEException("Frequency table cut short")
                acc = acc ushr len
                n -= len
                when (len) {
                    2 -> (b shr 1) and 1
                    3 -> 2 + ((b shr 2) and 1)
                    5 -> 4 + ((b shr 3) and 3)
                    8 -> 8 + ((b shr 4) and 15)
                    else -> 24 + ((b shr 4) and 1023)
                }
            }
        }
    }
}

/**
 * Decoding table for nStates states: each symbol holds as many consecutive states as its
 * frequency. From state e, symbol[e] is out and the next state is delta[e] plus nBits[e] bits.
 * A symbol's value is base plus extraBits more bits; bases follow each other without gaps.
 */
private class FseTable(nStates: Int, freq: IntArray, from: Int, val extraBits: IntArray) {
    val symbol = IntArray(nStates)
    val nBits = IntArray(nStates)
    val delta = IntArray(nStates)
    val base = IntArray(extraBits.size)

    init {
        for (s in 1 ..< base.size) {
            base[s] = base[s - 1] + (1 shl extraBits[s - 1])
        }
        var e: Int = 0
        for (s in extraBits.indices) {
            val f: Int = freq[from + s]
            if (f == 0) continue
            if (f > nStates - e) throw LZFSEException("Frequencies exceed $nStates states")
            // k bits lift the lower states f + j back into nStates..2 * nStates - 1, one bit
            // fewer from j0 on.
            val k: Int = Integer.numberOfLeadingZeros(f) - Integer.numberOfLeadingZeros(nStates)
            val j0: Int = (2 * nStates shr k) - f
            for (j in 0 ..< f) {
                symbol[e] = s
                if (j < j0) {
                    nBits[e] = k
                    delta[e] = ((f + j) shl k) - nStates
                } else {
                    nBits[e] = k - 1
                    delta[e] = (j - j0) shl (k - 1)
                }
                e++
            }
        }
    }
}

/**
 * Reads bits from the end of [start, end) towards its start, each byte from its top bit; the
 * last byte's top -bits bits (bits in -7..0) are padding.
 */
private class BackwardBits(private val bb: ByteBuffer, private val start: Int, end: Int, bits: Int) {
    private var pos: Int = end
    private var acc: Long = 0
    private var n: Int = 0

    init {
        // Drops the 0..7 padding bits at the stream's end before any real read.
        read(-bits)
    }

    fun read(k: Int): Int {
        while (n < k) {
            if (pos <= start) throw LZFSEException("LZFSE payload cut short")
            acc = (acc shl 8) or bb.get(--pos).toUByteInt().toLong()
            n += 8
        }
        n -= k
        // Returns the oldest k buffered bits: after byte 10110100 with k = 3, r is 5 and the low
        // five bits stay; k = 0 returns 0 and reads nothing.
        val r: Int = (acc ushr n).toInt() and ((1 shl k) - 1)
        acc = acc and ((1L shl n) - 1)
        return r
    }
}

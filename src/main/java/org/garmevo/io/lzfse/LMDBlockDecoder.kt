/*
 * Decodes a block as a series of steps: l literal bytes, read by the subclass and written into the
 * match buffer, then m bytes taken from mb.match at distance d. When both counts reach zero, lmd()
 * loads the next step or returns false at the block end. Both read methods use up the counts in
 * that order.
 */
package org.garmevo.io.lzfse

internal abstract class LMDBlockDecoder(
    private val mb: MatchBuffer,
) : BlockDecoder {
    // A zero distance keeps the previous match distance.
    var d: Int = 0
        set(value) {
            if (value != 0) {
                field = value
            }
        }
    var l: Int = 0
    var m: Int = 0

    override fun read(): Int {
        while (true) {
            when {
                l > 0 -> {
                    l--
                    return readLiteral()
                        .also { mb.write(it) }
                        .toUByteInt()
                }

                m > 0 -> {
                    m--
                    return mb.match(d).toUByteInt()
                }

                else ->
                    if (!lmd()) {
                        return -1
                    }
            }
        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val end: Int = off + len
        var now: Int = off
        while (true) {
            var n: Int = Math.min(end - now, l)
            if (n > 0) {
                readLiteralBytes(b, now, n)
                mb.write(b, now, n)
                now += n
                l -= n
            }
            n = Math.min(end - now, m)
            if (n > 0) {
                mb.match(d, b, now, n)
                now += n
                m -= n
            }

            // Stops when the request is filled or no step remains, so the result can be less than
            // len, and is 0 rather than -1 at the block end.
            if (now >= end || !lmd()) break
        }
        return now - off
    }

    internal abstract fun readLiteral(): Byte

    internal abstract fun lmd(): Boolean

    internal open fun readLiteralBytes(b: ByteArray, off: Int, len: Int) {
        for (i in off ..< off + len) {
            b[i] = readLiteral()
        }
    }
}

/*
 * Orders outbound writes by level, then sub-order: CONTROL, MESSAGE, fragments, then LOW, with
 * lower values comparing first.
 */
package com.renvavan.localchat.bluetooth

data class OutboundWritePriority(
    val level: Int,
    val subOrder: Int
) : Comparable<OutboundWritePriority> {
    override fun compareTo(other: OutboundWritePriority): Int =
        if (level != other.level) level.compareTo(other.level) else subOrder.compareTo(other.subOrder)

    companion object {
        val CONTROL = OutboundWritePriority(0, 0)
        val MESSAGE = OutboundWritePriority(1, 0)
        fun fragment(totalChunks: Int) =
            OutboundWritePriority(2, totalChunks.coerceIn(1, 0xFFFF))
        val LOW = OutboundWritePriority(3, Int.MAX_VALUE)
    }
}

/*
 * Picks the next mesh neighbour for a packet and derives a repeatable key from packet bytes.
 * choose drops neighbours whose id is zero, the local node or the previous hop. It returns the
 * destination directly when it is a candidate, and otherwise ranks the remaining candidates.
 */
package com.renvavan.localchat.bluetooth

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MeshNextHop {

    data class Neighbor(
        val id: Long,
        val rssi: Int,
        val gatewaySeenAt: Long = 0L
    )

    fun choose(
        destination: Long,
        localId: Long,
        origin: Long,
        previousHop: Long,
        neighbors: List<Neighbor>,
        allowGateway: Boolean = true,
        now: Long = System.currentTimeMillis()
    ): Long? {
        val candidates =
            neighbors.filter {
                it.id != 0L &&
                    it.id != localId &&
                    it.id != previousHop
            }
        /**
         * The destination wins even when it is also the origin, because origin is filtered only
         * afterwards.
         */
        candidates.firstOrNull { it.id == destination }?.let { return it.id }

        return candidates
            .filter { it.id != origin }
            .sortedWith(
                compareByDescending<Neighbor> {
                    allowGateway && it.gatewaySeenAt > 0L &&
                        now - it.gatewaySeenAt in 0L until 10_000L
                }
                    .thenByDescending {
                        // RSSI outside -126..-1 ranks as -127, below any accepted reading.
                        // Remaining ties go to the lowest id.
                        if (it.rssi < 0 && it.rssi >= -126) it.rssi else -127
                    }
                    .thenBy { it.id }
            )
            .firstOrNull()
            ?.id
    }

    @Throws(NoSuchAlgorithmException::class)
    fun transmissionKey(data: ByteArray): String =
        "mesh_attempt_" + MessageDigest.getInstance("SHA-256")
            .digest(data)
            .joinToString("") { "%02x".format(it) }
}

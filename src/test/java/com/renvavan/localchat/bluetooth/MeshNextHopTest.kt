/*
 * Checks how MeshNextHop.choose picks the neighbour id to forward towards a destination, or null
 * when no neighbour qualifies. Every call goes through pick, which fixes destination 50, local id
 * 1 and previous hop 2, so each test varies only the neighbours, the origin and whether gateways
 * count.
 */
package com.renvavan.localchat.bluetooth

import com.renvavan.localchat.bluetooth.MeshNextHop.Neighbor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MeshNextHopTest {
    private val now = 1_000_000L

    private fun pick(vararg n: Neighbor, origin: Long = 9L, allowGateway: Boolean = true) =
        MeshNextHop.choose(destination = 50L, localId = 1L, origin = origin, previousHop = 2L,
            neighbors = n.toList(), allowGateway = allowGateway, now = now)

    @Test
    fun destinationNeighbourWinsEvenWhenItIsTheOrigin() {
        // Neighbour 50 wins over the much stronger 10, even though origin 50 would otherwise rule
        // it out.
        assertEquals(50L, pick(Neighbor(10L, -30), Neighbor(50L, -120), origin = 50L))
        // Local id, previous hop, id 0 and the origin are never relays.
        assertNull(pick(Neighbor(0L, -30), Neighbor(1L, -30), Neighbor(2L, -30), Neighbor(9L, -30)))
    }

    @Test
    fun relaysRankByFreshGatewayThenSignalThenLowestId() {
        val strong = Neighbor(20L, -40)
        // Seen 9,999 ms ago, this is just inside the freshness window. The copies below drop out
        // of it at exactly 10,000 ms, and also when the time is after now.
        val gateway = Neighbor(30L, -90, gatewaySeenAt = now - 9_999L)
        assertEquals(30L, pick(strong, gateway))
        // With allowGateway false the gateway mark is ignored, and -40 beats -90.
        assertEquals(20L, pick(strong, gateway, allowGateway = false))
        assertEquals(20L, pick(strong, gateway.copy(gatewaySeenAt = now - 10_000L)))
        assertEquals(20L, pick(strong, gateway.copy(gatewaySeenAt = now + 1L)))

        // A reading of 0 ranks as -127, below a real -126; equal readings go to the lowest id.
        assertEquals(40L, pick(Neighbor(41L, 0), Neighbor(40L, -126)))
        assertEquals(40L, pick(Neighbor(41L, -60), Neighbor(40L, -60)))
    }
}

/*
 * Checks that SpatialCoordinates encodes to exactly 24 bytes and that decode, not encode, enforces
 * the allowed ranges.
 */
package com.renvavan.localchat.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SpatialCoordinatesTest {

    @Test
    fun roundTripsInTwentyFourBytes() {
        // Latitude and longitude sit on their edges, so ±90 and ±180 are accepted as inclusive
        // bounds.
        val c = SpatialCoordinates(90.0, -180.0, 0f, 725.5f)
        val bytes = c.encode()
        assertEquals(24, bytes.size)
        assertEquals(c, SpatialCoordinates.decode(bytes))
        // Any length other than 24 is refused, whether one byte short or one byte long.
        assertNull(SpatialCoordinates.decode(bytes.copyOf(23)))
        assertNull(SpatialCoordinates.decode(bytes.copyOf(25)))
    }

    @Test
    fun decodeRefusesOutOfRangeOrNonFiniteValues() {
        // Each value here still encodes. decode gives null for latitude beyond 90, longitude
        // beyond 180, a negative third field, and any NaN or infinity.
        listOf(
            SpatialCoordinates(90.01, 0.0, 1f, 0f),
            SpatialCoordinates(Double.NaN, 0.0, 1f, 0f),
            SpatialCoordinates(0.0, 180.01, 1f, 0f),
            SpatialCoordinates(0.0, Double.NEGATIVE_INFINITY, 1f, 0f),
            SpatialCoordinates(0.0, 0.0, -0.1f, 0f),
            SpatialCoordinates(0.0, 0.0, Float.POSITIVE_INFINITY, 0f),
            SpatialCoordinates(0.0, 0.0, 1f, Float.NaN),
        ).forEach { assertNull(it.toString(), SpatialCoordinates.decode(it.encode())) }
    }
}

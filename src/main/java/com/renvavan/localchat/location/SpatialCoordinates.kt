/*
 * Packs a position fix and heading into a fixed 24-byte big-endian record and rebuilds it,
 * rejecting records whose values cannot be a real fix. Fields are written in declaration order,
 * two doubles then two floats, and decode reads them back in the same order, so reordering either
 * side breaks compatibility.
 */
package com.renvavan.localchat.location

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Binary coordinate exchange format payload for real-time spatial metadata packets.
 */
data class SpatialCoordinates(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val heading: Float,
) {
    /**
     * Does not check its fields, so a value encoded here can still be rejected by decode, for
     * example a latitude of 91.
     */
    fun encode(): ByteArray {
        val buffer = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN)
        buffer.putDouble(latitude)
        buffer.putDouble(longitude)
        buffer.putFloat(accuracy)
        buffer.putFloat(heading)
        return buffer.array()
    }

    companion object {
        fun decode(data: ByteArray): SpatialCoordinates? {
            if (data.size != 24) return null
            val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
            val coordinates =
                SpatialCoordinates(
                    latitude = buffer.double,
                    longitude = buffer.double,
                    accuracy = buffer.float,
                    heading = buffer.float,
                )

            if (coordinates.latitude.isInfinite() || coordinates.latitude.isNaN() ||
                coordinates.latitude < -90.0 || coordinates.latitude > 90.0
            ) {
                return null
            }
            if (coordinates.longitude.isInfinite() || coordinates.longitude.isNaN() ||
                coordinates.longitude < -180.0 || coordinates.longitude > 180.0
            ) {
                return null
            }
            if (coordinates.accuracy.isInfinite() || coordinates.accuracy.isNaN() || coordinates.accuracy < 0f) {
                return null
            }
            // Heading only has to be finite; any range, including negative values or values above
            // 360, is accepted.
            if (coordinates.heading.isInfinite() || coordinates.heading.isNaN()) {
                return null
            }

            return coordinates
        }
    }
}

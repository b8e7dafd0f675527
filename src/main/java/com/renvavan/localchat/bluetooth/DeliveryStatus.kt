/*
 * Defines the four delivery states: pending, sent, delivered and failed.
 */
package com.renvavan.localchat.bluetooth

enum class DeliveryStatus {
    PENDING,
    SENT,
    DELIVERED,
    FAILED
}

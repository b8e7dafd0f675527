/*
 * Contact identity read from a QR URI; parseContactUri passes only 32-byte keys.
 */
package com.renvavan.localchat.ui.components

data class QRContact(
    val deviceId: Long,
    val name: String,
    val publicKey: ByteArray
)

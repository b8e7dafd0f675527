/*
 * Decodes raw image bytes and passes the resulting Bitmap to the BLE manager as the local avatar.
 */
package com.renvavan.localchat.ui.screens

import android.graphics.BitmapFactory

import com.renvavan.localchat.bluetooth.BLEManager

import kotlinx.coroutines.CoroutineScope

class UpdateLocalAvatar(private val data: ByteArray, private val bleManager: BLEManager) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        // Bytes that cannot be decoded give null, so no update is made.
        BitmapFactory.decodeByteArray(data, 0, data.size)
            ?.let { bleManager.updateLocalAvatar(it) }
    }
}

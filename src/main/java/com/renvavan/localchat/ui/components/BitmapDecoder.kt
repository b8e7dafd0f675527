package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory

private class BitmapDecoder(
    private val data: ByteArray
) {
    // Any decoding failure yields null instead of throwing.
    suspend fun decode(): Bitmap? =
        runCatching {
            // Bytes that cannot be decoded also give null, because decodeByteArray returns null
            // for them.
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }.getOrNull()
}

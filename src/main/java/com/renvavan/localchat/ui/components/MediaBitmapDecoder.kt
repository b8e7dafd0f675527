/*
 * Decodes image bytes into a bitmap at half the width and height, so 2000x1000 becomes 1000x500,
 * and returns null when decoding fails or throws.
 */
package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal class MediaBitmapDecoder(private val data: ByteArray) {
    fun decode(): Bitmap? = runCatching {
        BitmapFactory.Options()
            .apply { inSampleSize = 2 }
            .let { opts -> BitmapFactory.decodeByteArray(data, 0, data.size, opts) }
    }.getOrNull()
}

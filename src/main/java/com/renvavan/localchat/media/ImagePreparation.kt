/*
 * Turns an image behind a content Uri into JPEG bytes whose longer side is at most maxDimension,
 * working on the IO dispatcher. The stream is read twice: first for the bounds only, then for a
 * decode with a power-of-two sample size, followed by an exact scale and compression. Any
 * exception or unreadable image yields null.
 */
package com.renvavan.localchat.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun prepareChatImage(
    context: Context,
    uri: Uri,
    maxDimension: Int,
    quality: Int
): ByteArray? = withContext(Dispatchers.IO) {
    runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sampleSize = 1
        val largestSide = max(bounds.outWidth, bounds.outHeight)
        // The sample size doubles while the halved side still reaches maxDimension, so the decode
        // never drops below the limit. For example, a 4000 px side with maxDimension 540 stops at
        // 4, because 4000/8 = 500 < 540, and decodes about 1000 px.
        while (largestSide / (sampleSize * 2) >= maxDimension) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val decoded = context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: return@runCatching null
        try {
            val ratio = minOf(1f, maxDimension.toFloat() / max(decoded.width, decoded.height))
            val scaled = Bitmap.createScaledBitmap(
                decoded,
                (decoded.width * ratio).toInt().coerceAtLeast(1),
                (decoded.height * ratio).toInt().coerceAtLeast(1),
                true
            )
            try {
                ByteArrayOutputStream().use { output ->
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
                    output.toByteArray()
                }
            } finally {
                // createScaledBitmap can return the same bitmap, which the outer finally recycles.
                if (scaled !== decoded) scaled.recycle()
            }
        } finally {
            decoded.recycle()
        }
    }.getOrNull()
}

package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

/**
 * Caché LRU de bitmaps que evita decodificar los mismos bytes de avatar en cada recomposición.
 * Se accede desde un dispatcher Default.
 */
internal object AvatarBitmapCache {
    private val cache = LruCache<Int, Bitmap>(MAX_ENTRIES)

    /** Devuelve el bitmap decodificado de [data]; consulta la caché y decodifica si hace falta. */
    fun get(data: ByteArray): Bitmap? {
        // Keyed by content hash, so equal bytes in different arrays share one entry.
        val key = data.contentHashCode()
        cache.get(key)?.let { return it }
        // Cualquier Throwable (incluido OutOfMemoryError con un avatar gigante) se trata como
        // decodificación fallida.
        val decoded = try {
            BitmapFactory.decodeByteArray(data, 0, data.size)
        } catch (_: Throwable) {
            null
        }
        // Failed decodes are not stored, so bad bytes are decoded again on every call.
        decoded?.let { cache.put(key, it) }
        return decoded
    }

    private const val MAX_ENTRIES = 48
}

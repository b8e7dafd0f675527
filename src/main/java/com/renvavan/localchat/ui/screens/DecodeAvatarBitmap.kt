/*
 * Decodes the Base64 avatar string held in shared state into a Bitmap, and returns null when no
 * string is stored.
 */
package com.renvavan.localchat.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class DecodeAvatarBitmap(
    private val avatarBase64: MutableState<String?>
) : (suspend (CoroutineScope) -> android.graphics.Bitmap?) {
    override suspend fun invoke(scope: CoroutineScope): android.graphics.Bitmap? {
        return try {
            avatarBase64.value?.let {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (_: Throwable) {
            null
        }
    }
}

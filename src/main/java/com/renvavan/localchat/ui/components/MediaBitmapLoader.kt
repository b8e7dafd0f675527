/*
 * Decodes a chat message's media bytes into a bitmap on the Default dispatcher and publishes it
 * through a Compose state.
 */
package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import com.renvavan.localchat.bluetooth.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class MediaBitmapLoader(
    private val msg: ChatMessage,
    private val bitmap: androidx.compose.runtime.MutableState<Bitmap?>,
) {
    suspend fun load() {
        // Without media it returns early, leaving the state untouched.
        val mediaData = msg.mediaData ?: return
        bitmap.value = withContext(Dispatchers.Default) { MediaBitmapDecoder(mediaData).decode() }
    }
}

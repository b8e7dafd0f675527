/*
 * Decodes a message's media bytes on Dispatchers.Default, then passes the result and the given
 * state to setFullBitmap.
 */
package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.ChatMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadFullBitmap(msg: ChatMessage, fullBmp: MutableState<Bitmap?>) {
    // A message without media data returns early and leaves the state untouched.
    val data = msg.mediaData ?: return
    setFullBitmap(fullBmp, withContext(Dispatchers.Default) { decodeFullBitmap(data) })
}

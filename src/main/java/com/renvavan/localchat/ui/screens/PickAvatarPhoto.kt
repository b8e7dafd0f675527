/*
 * Turns a picked image into the local avatar: it prepares the image, stores it as Base64 in
 * preferences, publishes it through the shared state holder, then hands the raw bytes to
 * UpdateLocalAvatar on the Default dispatcher.
 */
package com.renvavan.localchat.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64

import androidx.compose.runtime.MutableState

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.media.prepareChatImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PickAvatarPhoto(
    private val context: Context,
    private val uri: Uri,
    private val prefs: SharedPreferences,
    private val avatarBase64: MutableState<String?>,
    private val bleManager: BLEManager
) : (suspend (CoroutineScope) -> Unit) {
    override suspend fun invoke(scope: CoroutineScope) {
        val data = prepareChatImage(context, uri, 200, 70)
        // Nothing is saved, shown or sent if the image could not be prepared.
        data ?: return
        // NO_WRAP keeps line breaks out of the stored string.
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("local_avatar_base64", base64).apply()
        // ProfileScreen keys its avatar decoding on this value, so setting it redraws the photo.
        avatarBase64.value = base64
        // Bitmap decoding is CPU work, so it runs on the Default dispatcher.
        withContext(Dispatchers.Default, UpdateLocalAvatar(data, bleManager))
    }
}

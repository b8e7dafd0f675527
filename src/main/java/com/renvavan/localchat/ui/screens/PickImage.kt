package com.renvavan.localchat.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PickImage(
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val attachments: MutableState<Boolean>
) : () -> Unit {
    /**
     * The attachments flag is cleared first. The chosen image arrives through the launcher's
     * callback, not from this call.
     */
    override fun invoke() {
                    // Abrir el selector de imagenes.
                    attachments.value = false
                    // El picker del sistema no requiere READ_MEDIA_IMAGES.
                    imagePickerLauncher.launch("image/*")
                }
}

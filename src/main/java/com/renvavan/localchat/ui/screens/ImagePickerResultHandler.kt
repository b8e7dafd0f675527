/*
 * Turns a picked image Uri into bytes sized by the stored quality setting and sends them to one
 * peer over BLE, or shows a short toast when the image cannot be prepared.
 */
package com.renvavan.localchat.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.bluetooth.MessageType
import com.renvavan.localchat.media.ImageTransferQuality
import com.renvavan.localchat.media.prepareChatImage

// Prepara la imagen elegida según la calidad configurada y la envía al peer.
internal class ImagePickerResultHandler(
    private val context: Context,
    private val uri: Uri,
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer
) {
    suspend operator fun invoke() {
        val prefs = this.context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
        val quality = ImageTransferQuality.fromId(prefs.getString("image_quality", null))
        // Both size limits come from the chosen ImageTransferQuality; a null result means the
        // image could not be prepared and nothing is sent.
        val data = prepareChatImage(this.context, this.uri,
            quality.maxDimension, quality.compressionQuality)
        if (data != null) {
            // Images carry no duration, so 0.0 fills the duration argument that voice messages
            // use.
            this.bleManager.sendMedia(MessageType.IMAGE, data, 0.0,
                this.peer)
        } else {
            // Informar cuando no se pudo abrir la imagen.
            Toast.makeText(this.context, "No se pudo abrir la imagen",
                Toast.LENGTH_SHORT).show()
        }
    }
}

package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class TextInputChangeHandler(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
    private val textInput: MutableState<String>
) : Function1<String, Unit> {
    override operator fun invoke(text: String) {
        // The field is updated on every change, even when cleared. Typing only spaces or erasing
        // sends no typing notice.
        this.textInput.value = text
        // Enviar notificación "escribiendo..." al peer.
        // Solo cuando el texto no está en blanco.
        if (text.isNotBlank()) {
            bleManager.sendTypingIndicator(peer.deviceId)
        }
    }
}

/*
 * Callback for a finished voice recording that sends the audio to one peer as a VOICE message with
 * its duration.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.bluetooth.MessageType

internal class VoiceRecordingFinished(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer
) : Function2<ByteArray?, Double, Unit> {
    override operator fun invoke(data: ByteArray?, duration: Double) {
        // Se descartan las grabaciones vacías o de menos de 0,25 s.
        if (data != null && duration >= 0.25) {
            // The duration travels with the bytes; a 0.3 s clip passes the check, while a 0.2 s
            // clip is dropped without notice.
            this.bleManager.sendMedia(MessageType.VOICE,
                data, duration, this.peer)
        }
    }
}

/*
 * Stops the recording and hands its result to a VoiceRecordingFinished callback bound to this
 * peer, which decides whether to send it.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.audio.AudioManager
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class StopRecordingAction(
    private val audioManager: AudioManager,
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer
) : Function0<Unit> {
    override operator fun invoke() {
        this.audioManager.stopRecording(VoiceRecordingFinished(this.bleManager,
            this.peer))
    }
}

/*
 * Wraps AudioManager.cancelRecording as a no-argument Unit function, so it can serve as a
 * callback.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.audio.AudioManager

internal class CancelRecordingAction(
    private val audioManager: AudioManager
) : Function0<Unit> {
    override operator fun invoke() {
        this.audioManager.cancelRecording()
    }
}

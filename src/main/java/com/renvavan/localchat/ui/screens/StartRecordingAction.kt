/*
 * Wraps AudioManager.startRecording as a no-argument Unit function for use as a callback.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.audio.AudioManager

internal class StartRecordingAction(
    private val audioManager: AudioManager
) : Function0<Unit> {
    override operator fun invoke() {
        this.audioManager.startRecording()
    }
}

/*
 * Tracks which revision of the audio-quality notice the user has seen. A stored value below
 * CURRENT_REVISION shows it again, and markPresented stores the current revision.
 */
package com.renvavan.localchat.audio

import android.content.SharedPreferences

/**
 * Revisión del aviso de calidad de audio: se muestra mientras la guardada sea anterior.
 */
object AudioSetupPreferences {
    const val KEY_REVISION = "localchat_audio_setup_revision"
    const val CURRENT_REVISION = 1

    fun needsPresentation(revision: Int): Boolean = revision < CURRENT_REVISION

    fun markPresented(prefs: SharedPreferences) {
        prefs.edit().putInt(KEY_REVISION, CURRENT_REVISION).apply()
    }
}

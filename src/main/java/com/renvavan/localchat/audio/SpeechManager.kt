/*
 * Reads incoming chat messages aloud through one shared TextToSpeech engine. speakMessage silently
 * drops messages until the engine's init callback has chosen a language and set ready, and stop
 * interrupts current speech.
 */
package com.renvavan.localchat.audio

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

class SpeechManager private constructor(context: Context) {

    private var tts: TextToSpeech? = null
    @Volatile
    private var ready = false

    init {
        try {
            tts = TextToSpeech(context.applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    val engine = tts
                    if (engine != null) {
                        val locale = Locale.getDefault()
                        val available = tts?.isLanguageAvailable(locale)
                        val chosen = when {
                            // A null result or any non-negative one keeps the device locale;
                            // negative results (language missing or unsupported) fall back to
                            // es-ES.
                            available == null || available >= TextToSpeech.LANG_AVAILABLE -> locale
                            else -> Locale("es", "ES")
                        }
                        engine.language = chosen
                    }
                    ready = true
                }
            }
        } catch (e: Exception) {
            Log.e("SpeechManager", "No se pudo iniciar el lector de voz: ${e.message}")
        }
    }

    fun speakMessage(sender: String, text: String) {
        if (!ready) return
        if (text.isBlank()) return
        try {
            // QUEUE_ADD plays messages in arrival order instead of cutting off the one being
            // spoken.
            tts?.speak("$sender dice: $text", TextToSpeech.QUEUE_ADD, null, "localchat_${System.currentTimeMillis()}")
        } catch (e: Exception) {
            // Debug ignorado
        }
    }

    fun stop() {
        try {
            tts?.stop()
        } catch (e: Exception) {
            // Debug ignorado
        }
    }

    companion object {
        @Volatile private var instance: SpeechManager? = null

        fun getInstance(context: Context): SpeechManager {
            // Only the first caller's context reaches the engine; contexts passed on later calls
            // are ignored.
            return instance ?: synchronized(this) {
                instance ?: SpeechManager(context).also { instance = it }
            }
        }
    }
}

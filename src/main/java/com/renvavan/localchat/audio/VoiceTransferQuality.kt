/*
 * Three voice-note presets, each with a stable id for storage, texts for the UI, a sample rate and
 * a bit rate. fromId maps a stored id back to a preset.
 */
package com.renvavan.localchat.audio

enum class VoiceTransferQuality(
    val id: String,
    val title: String,
    val detail: String,
    val sampleRate: Int,
    val bitRate: Int
) {
    LIGHT("light", "Ligera", "Notas pequeñas que llegan antes; la voz suena algo apagada.", 16000, 16000),
    CLEAR("clear", "Clara", "Un equilibrio entre sonido y tamaño.", 24000, 32000),
    HIGH("high", "Alta", "La voz más fiel; por Bluetooth tarda más en enviarse.", 44100, 64000);

    companion object {
        /**
         * A null or unknown id falls back to CLEAR.
         */
        fun fromId(id: String?): VoiceTransferQuality {
            return entries.firstOrNull { it.id == id } ?: CLEAR
        }
    }
}

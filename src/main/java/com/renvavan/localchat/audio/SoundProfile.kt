/*
 * Lists the transmission tone choices. pitch multiplies the START, END and CANCEL frequencies in
 * SoundEffectsManager.render, square switches those tones to square waves, and SILENT renders no
 * transmission tones at all.
 */
package com.renvavan.localchat.audio

/**
 * Tono de transmisión: cambia la altura y la forma de los tonos de inicio y fin.
 */
enum class SoundProfile(
    val id: String,
    val icon: String,
    val displayName: String,
    val shortName: String,
    internal val pitch: Double,
    internal val square: Boolean
) {
    /**
     * Keeps the base frequencies: pitch 1.0 with sine waves.
     */
    CLASSIC("classic", "📻", "Clásico", "Clásico", 1.0, false),
    MILITARY("military", "🎖️", "Militar", "Militar", 0.75, true),
    SCI_FI("scifi", "🛸", "Ciencia ficción", "Sci-fi", 1.6, false),
    SILENT("silent", "🔇", "Sin tono", "Sin tono", 1.0, false);

    companion object {
        /**
         * A null or unknown id falls back to CLASSIC.
         */
        fun fromId(id: String?): SoundProfile {
            return entries.firstOrNull { it.id == id } ?: CLASSIC
        }
    }
}

/*
 * Picks a container for a voice note from its leading bytes. An ADTS sync word means raw AAC, RIFF
 * at offset 0 plus WAVE at offset 8 means WAV, and anything else is treated as m4a.
 */
package com.renvavan.localchat.audio

/**
 * Reconoce el formato de una nota de voz por sus primeros bytes.
 */
object AudioFormatSniffer {
    /** Extensión sin punto para el archivo temporal; lo desconocido se trata como m4a. */
    fun extensionFor(data: ByteArray): String = when {
        esAdts(data) -> "aac"
        ascii(data, 0, "RIFF") && ascii(data, 8, "WAVE") -> "wav"
        else -> "m4a"
    }

    /** Escuchar la nota a medias solo sirve con AAC_ADTS: cada trama se decodifica sola. */
    fun admitePorPartes(data: ByteArray): Boolean = esAdts(data)

    // ADTS sync word 0xFFF with layer 00.
    private fun esAdts(d: ByteArray) =
        d.size >= 2 && d[0] == 0xFF.toByte() && (d[1].toInt() and 0xF6) == 0xF0

    /**
     * Compares byte by byte. Data shorter than the tag returns false instead of throwing.
     */
    private fun ascii(d: ByteArray, at: Int, s: String) =
        d.size >= at + s.length && s.indices.all { d[at + it] == s[it].code.toByte() }
}

package com.renvavan.localchat.ui.components

import android.content.Context
import com.renvavan.localchat.audio.WaveformExtractor
import com.renvavan.localchat.bluetooth.ChatMessage

/**
 * Extrai a waveform (28 barras) de um áudio a partir dos bytes da mensagem, usando o cache do app.
 */
private class WaveformLoader(
    private val context: Context,
    private val msg: ChatMessage,
    private val data: ByteArray,
) {
    /**
     * Suspends in the caller's coroutine. The bar count 28 is fixed here, not taken from the
     * message.
     */
    suspend fun extract(): FloatArray = WaveformExtractor.extract(
        context.cacheDir, msg.id, data, 28,
    )
}

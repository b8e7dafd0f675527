package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenLocationPicker(
    private val attachments: MutableState<Boolean>,
    private val showLocationPicker: MutableState<Boolean>
) : () -> Unit {
    /**
     * Clears the attachments flag, then sets the location picker flag. No other state is touched.
     */
    override fun invoke() {
                    // Cerrar los adjuntos y abrir el selector de ubicacion.
                    attachments.value = false
                    showLocationPicker.value = true
                }
}

package com.renvavan.localchat.ui.components

import androidx.compose.ui.graphics.Color

/**
 * File-private, so pieces can only be built and read by code in this file.
 */
private data class ConfettiPiece(
    val x: Float,            // posición horizontal
    val color: Color,
    val size: Float,         // tamaño
    val isCircle: Boolean,
    val speed: Float,        // velocidad relativa
    val delay: Float,        // desfase de inicio
    val rotation: Float
)

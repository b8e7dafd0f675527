package com.renvavan.localchat.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Internal, so the confetti overlay in EasterEggs.kt can build and read pieces.
 */
internal data class ConfettiPiece(
    val x: Float,            // posición horizontal
    val color: Color,
    val size: Float,         // tamaño
    val isCircle: Boolean,
    val speed: Float,        // velocidad relativa
    val delay: Float,        // desfase de inicio
    val rotation: Float
)

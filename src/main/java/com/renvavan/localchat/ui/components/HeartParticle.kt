package com.renvavan.localchat.ui.components

/**
 * Internal, so the heart overlay in EasterEggs.kt can create and read it.
 */
internal data class HeartParticle(val x: Float, val size: Float, val speed: Float, val delay: Float, val xOffset: Float)

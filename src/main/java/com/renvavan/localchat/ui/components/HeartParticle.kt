package com.renvavan.localchat.ui.components

/**
 * Private, so only code in this file can create or read it.
 */
private data class HeartParticle(val x: Float, val size: Float, val speed: Float, val delay: Float, val xOffset: Float)

/*
 * Loudness helpers used by VoicePlaybackNormalizer.
 */
package com.renvavan.localchat.audio

import kotlin.math.abs
import kotlin.math.pow

object VoicePlaybackDSP {
    fun gain(rms: Float, peak: Float, boostDb: Float): Float {
        if (!rms.isFinite() || !peak.isFinite() || rms <= 0f || peak <= 0f) return 1f
        val target = 0.16f
        val maxGain = 8f
        val peakGuard = 0.95f
        // Aims for RMS 0.16 while holding peak × gain to 0.95, clamped to 1..8. For example, rms
        // 0.04 and peak 0.5 give min(4, 1.9) = 1.9 before the boost.
        var g = if (rms > 0.001f) minOf(target / rms, peakGuard / peak).coerceIn(1f, maxGain) else 1f
        val safeBoost = if (boostDb.isFinite()) boostDb.coerceIn(0f, 18f) else 0f
        g *= 10.0.pow(safeBoost / 20.0).toFloat()
        return g
    }

    fun amplify(sample: Float, gain: Float): Float {
        if (!sample.isFinite() || !gain.isFinite()) return 0f
        val value = sample * gain
        val knee = 0.75f
        val abs = abs(value)
        if (abs <= knee) return value
        // Magnitudes above 0.75 are bent by tanh, so the output never exceeds 0.95.
        val softened = knee + 0.2 * kotlin.math.tanh((abs - knee) / 0.2)
        return softened.toFloat() * kotlin.math.sign(value)
    }
}

package com.renvavan.localchat.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Seeks to the tapped position as a fraction of the waveform width.
internal class SeekOnTap(private val scope: PointerInputScope, private val seek: State<((Double) -> Unit)?>) : (Offset) -> Unit {
    override fun invoke(tap: Offset) {
        // Width is floored at 1 to avoid dividing by zero. For example, x=150 on width 100 clamps
        // to 1.0.
        voiceWaveformSeek(seek)?.invoke((tap.x / scope.size.width.coerceAtLeast(1)).toDouble().coerceIn(0.0, 1.0))
    }
}

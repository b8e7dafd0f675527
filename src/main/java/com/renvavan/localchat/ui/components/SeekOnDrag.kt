package com.renvavan.localchat.ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

// Seeks to the dragged position as a fraction of the waveform width, consuming the drag only when seeking is possible.
internal class SeekOnDrag(private val scope: PointerInputScope, private val seek: State<((Double) -> Unit)?>) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        if (voiceWaveformSeek(seek) != null) {
            // The drag is consumed only when a seek callback exists; otherwise it stays
            // unconsumed.
            change.consume()
            // Seeks by absolute pointer position rather than dragAmount. The fraction is clamped
            // to 0..1.
            voiceWaveformSeek(seek)?.invoke((change.position.x / scope.size.width.coerceAtLeast(1)).toDouble().coerceIn(0.0, 1.0))
        }
    }
}

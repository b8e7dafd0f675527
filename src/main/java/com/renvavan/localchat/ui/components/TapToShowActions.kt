/*
 * Installs a gesture detector where only a long press, not a plain tap, opens the actions by
 * setting the shared flag.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private class TapToShowActions(private val showActions: androidx.compose.runtime.MutableState<Boolean>) {
    suspend fun PointerInputScope.detectTaps() {
        detectTapGestures(onLongPress = ShowActionsOnTap(showActions))
    }
}

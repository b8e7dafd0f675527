/*
 * Callback that sets the shared scan feedback text to null, clearing whatever message it held.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

class ClearScanFeedback(
    private val scanFeedback: MutableState<String?>
) : (() -> Unit) {
    override fun invoke() {
        scanFeedback.value = null
    }
}

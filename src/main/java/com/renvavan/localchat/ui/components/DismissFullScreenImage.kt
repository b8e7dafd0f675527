/*
 * Callback object that hides the full-screen image by passing its shared state and false to
 * setShowFullScreenImage.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.runtime.MutableState

internal class DismissFullScreenImage(
    private val showFullScreenImage: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowFullScreenImage(showFullScreenImage, false)
    }
}

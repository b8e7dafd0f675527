/*
 * Invoking this callable passes the held MutableState and false to setShowFullScreenImage.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.runtime.MutableState

private class HideFullScreenImageAction(
    private val showFullScreenImage: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowFullScreenImage(showFullScreenImage, false)
    }
}

/*
 * Click handler that raises the shared flag requesting the full-screen image view.
 */
package com.renvavan.localchat.ui.components

private class OpenFullScreenImage(
    private val showFullScreenImage: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showFullScreenImage.value = true
    }
}

/*
 * Progress supplier that reports 0 whenever no progress value exists.
 */
package com.renvavan.localchat.ui.components

private class VisibleProgressValue(private val visibleProgress: Float?) : () -> Float {
    override fun invoke(): Float = visibleProgress ?: 0f
}

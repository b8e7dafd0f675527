/*
 * A reusable no-argument callback that sets the shared attachments flag to true when invoked.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenAttachments(
    private val attachments: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        attachments.value = true
    }
}

/*
 * A reusable no-argument callback that sets the shared attachments flag to false when invoked.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseAttachments(
    private val attachments: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        attachments.value = false
    }
}

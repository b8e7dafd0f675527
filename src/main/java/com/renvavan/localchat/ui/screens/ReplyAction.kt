/*
 * Starts a reply to one message: it stores that message in the shared replyingTo state, then
 * requests focus through focusRequester and shows the keyboard, skipping the keyboard step when no
 * controller was given.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.renvavan.localchat.bluetooth.ChatMessage

internal class ReplyAction(
    private val msg: ChatMessage,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val replyingTo: MutableState<ChatMessage?>
) : Function0<Unit> {
    override fun invoke() {
        replyingTo.value = msg
        focusRequester.requestFocus()
        keyboardController?.show()
    }
}

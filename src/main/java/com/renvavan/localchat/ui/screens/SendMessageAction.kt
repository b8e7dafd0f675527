/*
 * Sends the trimmed draft text to one peer, optionally as a reply, then clears the draft and the
 * reply target.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.ChatMessage
import com.renvavan.localchat.bluetooth.DiscoveredPeer

internal class SendMessageAction(
    private val bleManager: BLEManager,
    private val peer: DiscoveredPeer,
    private val textInput: MutableState<String>,
    private val replyingTo: MutableState<ChatMessage?>
) : Function0<Unit> {
    override operator fun invoke() {
        // The reply reference is the quoted message's packetId, or null when not replying.
        this.bleManager.sendPrivateMessage(this.textInput.value.trim(),
            this.peer,
            (this@SendMessageAction.replyingTo.value)?.packetId)
        // Resetting comes after the send, so the text and reply target are read before they are
        // cleared.
        this.textInput.value = ""
        this.replyingTo.value = null
    }
}

/*
 * Function object that maps a chat message to its id, returned as Any.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.ChatMessage

internal object MessageIdSelector : Function1<ChatMessage, Any> {
    override fun invoke(message: ChatMessage): Any {
        return message.id
    }
}

/*
 * Turns a per-message content-type function into an index-based one, looking up items[index] on
 * each call.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.ChatMessage

internal class LazyItemContentType(
    private val contentType: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

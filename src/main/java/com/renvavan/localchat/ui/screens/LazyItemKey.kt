/*
 * Turns a per-message key function into an index-based one, reading the message at items[index]
 * each call.
 */
package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.ChatMessage

internal class LazyItemKey(
    private val key: (ChatMessage) -> Any,
    private val items: List<ChatMessage>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

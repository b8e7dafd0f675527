/*
 * A no-argument callback that launches a coroutine in the given scope to animate the list to its
 * last message.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import com.renvavan.localchat.bluetooth.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToLatest(
    private val scope: CoroutineScope,
    private val messages: List<ChatMessage>,
    private val listState: LazyListState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
                    // Without this check an empty list would give messages.size - 1 = -1 as the
                    // target index.
                    if (messages.isNotEmpty()) {
                        listState.animateScrollToItem(messages.size - 1)
                    }
                }
    }
}

/*
 * Draws a message's text unchanged in the caller-supplied bubbleText color, at 16sp with a 22sp
 * line height. There is 14dp of horizontal and 9dp of vertical padding, so an empty text still
 * takes up that padded space.
 */
package com.renvavan.localchat.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvavan.localchat.bluetooth.ChatMessage

private class MediaMessageBubbleTextLabel(
    private val msg: ChatMessage,
    private val bubbleText: Color
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = msg.text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
            color = bubbleText,
            fontSize = 16.sp,
            lineHeight = 22.sp
        )
    }
}

/*
 * Builds a column of action buttons for one chat message. Which buttons appear depends on whether
 * their callbacks are non-null and on the message's type and sender (isMe). Each button runs its
 * own action first and then passes the shared showActions state and false to setShowActions, so
 * the action always runs before that call. Copying uses the clipboard taken from the composition,
 * and saving passes the held Context to saveImageToGallery.
 */
package com.renvavan.localchat.ui.components

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.renvavan.localchat.bluetooth.ChatMessage
import com.renvavan.localchat.bluetooth.MessageType

internal class MediaMessageBubbleActions(
    private val onReply: (() -> Unit)?,
    private val msg: ChatMessage,
    private val isMe: Boolean,
    private val onRepair: (() -> Unit)?,
    private val onPhotoSaved: (() -> Unit)?,
    private val onDeleteForMe: (() -> Unit)?,
    private val onDeleteForEveryone: (() -> Unit)?,
    private val showActions: MutableState<Boolean>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            if (onReply != null) {
                TextButton(
                    onClick = {
                        onReply()
                        setShowActions(showActions, false)
                    },
                    content = replyLabel
                )
            }
            // Copy is offered only for TEXT messages whose text has at least one non-whitespace
            // character, so a text of "  " shows no copy button.
            if (msg.text.isNotBlank() && msg.type == MessageType.TEXT) {
                // The clipboard is read during composition because a CompositionLocal's current
                // value can only be read from composable code, not from inside the onClick lambda.
                val clipboard = LocalClipboardManager.current
                TextButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(msg.text))
                        setShowActions(showActions, false)
                    },
                    content = copyLabel
                )
            }
            // Repair is offered only for received messages (isMe false) of type VOICE or IMAGE,
            // and only when a repair callback is supplied.
            if (!isMe && onRepair != null && (msg.type == MessageType.VOICE || msg.type == MessageType.IMAGE)) {
                TextButton(
                    onClick = {
                        onRepair()
                        setShowActions(showActions, false)
                    },
                    content = repairLabel
                )
            }
            // The image is written to the gallery before the caller is notified, and only once it
            // is written.
            if (msg.type == MessageType.IMAGE && msg.mediaData != null && onPhotoSaved != null) {
                TextButton(
                    onClick = {
                        if (saveImageToGallery(context, msg.mediaData!!)) onPhotoSaved()
                        setShowActions(showActions, false)
                    },
                    content = photoLabel
                )
            }
            // Delete-for-me depends only on its callback, not on the sender or the message type.
            if (onDeleteForMe != null) {
                TextButton(
                    onClick = {
                        onDeleteForMe()
                        setShowActions(showActions, false)
                    },
                    content = deleteForMeLabel
                )
            }
            // Delete-for-everyone also requires the message to be the user's own.
            if (isMe && onDeleteForEveryone != null) {
                TextButton(
                    onClick = {
                        onDeleteForEveryone()
                        setShowActions(showActions, false)
                    },
                    content = deleteForEveryoneLabel
                )
            }
        }
    }
}

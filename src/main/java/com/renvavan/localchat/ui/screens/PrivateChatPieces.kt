package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color

// Nombres con los que los fragmentos del chat privado llaman a piezas que existen con otro nombre.
internal typealias ReplyMessageAction = ReplyAction
internal typealias NavigateLocationData = Triple<Double, Double, String>
internal typealias PickImageClick = PickImage
internal typealias ShowLocationClick = OpenLocationPicker

/** Iconos y textos del menú del chat privado (DropdownMenuContent). */
@Suppress("KotlinClassName")
internal object `ComposableSingletons$PrivateChatScreenKt` {
    val `lambda-3`: @Composable () -> Unit = { CustomizationLabel(currentComposer, 0) }
    val `lambda-4`: @Composable () -> Unit = { CustomizationIcon(currentComposer, 0) }
    val `lambda-5`: @Composable () -> Unit = { SoundLocateLabel(currentComposer, 0) }
    val `lambda-6`: @Composable () -> Unit = { SoundLocateIcon(currentComposer, 0) }
    val `lambda-7`: @Composable () -> Unit = { OpenRadarLabel(currentComposer, 0) }
    val `lambda-8`: @Composable () -> Unit = { OpenRadarIcon(currentComposer, 0) }
    val `lambda-9`: @Composable () -> Unit = { ClearConversationLabel(currentComposer, 0) }
    val `lambda-10`: @Composable () -> Unit = { ClearConversationIcon(currentComposer, 0) }
    val `lambda-11`: @Composable () -> Unit = { RemoveFriendLabel(currentComposer, 0) }
    val `lambda-12`: @Composable () -> Unit = { Icon(Icons.Default.PersonRemove, contentDescription = null, tint = Color(0xFFFF9500)) }
    val `lambda-13`: @Composable () -> Unit = { Icon(Icons.Default.Block, contentDescription = null, tint = Color(0xFFFF3B30)) }
}

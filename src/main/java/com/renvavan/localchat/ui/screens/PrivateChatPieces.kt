/*
 * Holds small shared pieces for the private chat: a Triple alias for location state and an object
 * of slot lambdas for the chat's dropdown menu. Each slot is one lambda instance kept by the
 * object, so the menu passes the same instance on every recomposition.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color

/**
 * Same shape as the three parameters of the screen's onOpenLocationRadar callback.
 */
internal typealias NavigateLocationData = Triple<Double, Double, String>

/** Iconos y textos del menú del chat privado (DropdownMenuContent). */
internal object PrivateChatMenuSlots {
    val customizationLabel: @Composable () -> Unit = { CustomizationLabel(currentComposer, 0) }
    val customizationIcon: @Composable () -> Unit = { CustomizationIcon(currentComposer, 0) }
    val soundLocateLabel: @Composable () -> Unit = { SoundLocateLabel(currentComposer, 0) }
    val soundLocateIcon: @Composable () -> Unit = { SoundLocateIcon(currentComposer, 0) }
    val openRadarLabel: @Composable () -> Unit = { OpenRadarLabel(currentComposer, 0) }
    val openRadarIcon: @Composable () -> Unit = { OpenRadarIcon(currentComposer, 0) }
    val clearConversationLabel: @Composable () -> Unit = { ClearConversationLabel(currentComposer, 0) }
    val clearConversationIcon: @Composable () -> Unit = { ClearConversationIcon(currentComposer, 0) }
    val removeFriendLabel: @Composable () -> Unit = { RemoveFriendLabel(currentComposer, 0) }
    // The remove and block icons are decorative, with a null description, and carry fixed orange
    // and red tints; block has an icon slot but no label slot here.
    val removeFriendIcon: @Composable () -> Unit = { Icon(Icons.Default.PersonRemove, contentDescription = null, tint = Color(0xFFFF9500)) }
    val blockIcon: @Composable () -> Unit = { Icon(Icons.Default.Block, contentDescription = null, tint = Color(0xFFFF3B30)) }
}

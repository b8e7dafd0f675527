/*
 * Fills the private chat's overflow menu with six items, each pairing a label and icon from
 * PrivateChatMenuSlots with a click action object. All six actions take the shared showMenu state
 * so they can close the menu before doing their work. Five of them call into BLEManager with the
 * current peer. The remove and block actions also receive onBack so they can leave the chat, and
 * the radar action receives onOpenRadar.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

@Composable
internal fun ColumnScope.DropdownMenuContent(
    showMenu: MutableState<Boolean>,
    showCustomization: MutableState<Boolean>,
    bleManager: BLEManager,
    peer: DiscoveredPeer,
    onOpenRadar: () -> Unit,
    onBack: () -> Unit,
    isBlocked: Boolean
) {
    // This handler is remembered without keys, so it keeps the state objects from the first
    // composition; the other handlers are rebuilt on every recomposition and pick up new peer,
    // manager and isBlocked values.
    DropdownMenuItem(
        text = PrivateChatMenuSlots.customizationLabel,
        onClick = remember { ShowCustomizationAction(showMenu, showCustomization) },
        leadingIcon = PrivateChatMenuSlots.customizationIcon
    )
    DropdownMenuItem(
        text = PrivateChatMenuSlots.soundLocateLabel,
        onClick = SendSoundLocateAction(
            bleManager,
            peer,
            showMenu
        ),
        leadingIcon = PrivateChatMenuSlots.soundLocateIcon
    )
    DropdownMenuItem(
        text = PrivateChatMenuSlots.openRadarLabel,
        onClick = RequestRadarAction(
            bleManager,
            peer,
            onOpenRadar,
            showMenu
        ),
        leadingIcon = PrivateChatMenuSlots.openRadarIcon
    )
    DropdownMenuItem(
        text = PrivateChatMenuSlots.clearConversationLabel,
        onClick = ClearConversationAction(
            bleManager,
            peer,
            showMenu
        ),
        leadingIcon = PrivateChatMenuSlots.clearConversationIcon
    )
    DropdownMenuItem(
        text = PrivateChatMenuSlots.removeFriendLabel,
        onClick = RemoveFriendAction(
            bleManager,
            peer,
            onBack,
            showMenu
        ),
        leadingIcon = PrivateChatMenuSlots.removeFriendIcon
    )
    // The label is composed inline because its wording depends on isBlocked.
    DropdownMenuItem(
        text = { BlockLabel(isBlocked) },
        onClick = BlockToggleAction(
            isBlocked,
            bleManager,
            peer,
            onBack,
            showMenu
        ),
        leadingIcon = PrivateChatMenuSlots.blockIcon
    )
}

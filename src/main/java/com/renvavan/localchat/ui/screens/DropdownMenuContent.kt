package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer

/**
 * Menu items for a private chat. Every action except customization is rebuilt on each
 * recomposition, so each captures the current peer and isBlocked.
 */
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
    // remember has no keys: this action keeps the first showMenu and showCustomization it
    // received.
    DropdownMenuItem(
        text = `ComposableSingletons$PrivateChatScreenKt`.`lambda-3`,
        onClick = remember { ShowCustomizationAction(showMenu, showCustomization) },
        leadingIcon = `ComposableSingletons$PrivateChatScreenKt`.`lambda-4`
    )
    DropdownMenuItem(
        text = `ComposableSingletons$PrivateChatScreenKt`.`lambda-5`,
        onClick = SendSoundLocateAction(
            bleManager,
            peer,
            showMenu
        ),
        leadingIcon = `ComposableSingletons$PrivateChatScreenKt`.`lambda-6`
    )
    DropdownMenuItem(
        text = `ComposableSingletons$PrivateChatScreenKt`.`lambda-7`,
        onClick = RequestRadarAction(
            bleManager,
            peer,
            onOpenRadar,
            showMenu
        ),
        leadingIcon = `ComposableSingletons$PrivateChatScreenKt`.`lambda-8`
    )
    DropdownMenuItem(
        text = `ComposableSingletons$PrivateChatScreenKt`.`lambda-9`,
        onClick = ClearConversationAction(
            bleManager,
            peer,
            showMenu
        ),
        leadingIcon = `ComposableSingletons$PrivateChatScreenKt`.`lambda-10`
    )
    DropdownMenuItem(
        text = `ComposableSingletons$PrivateChatScreenKt`.`lambda-11`,
        onClick = RemoveFriendAction(
            bleManager,
            peer,
            onBack,
            showMenu
        ),
        leadingIcon = `ComposableSingletons$PrivateChatScreenKt`.`lambda-12`
    )
    // Label and action read the same isBlocked, so the text always matches what a click does.
    DropdownMenuItem(
        text = { BlockLabel(isBlocked) },
        onClick = BlockToggleAction(
            isBlocked,
            bleManager,
            peer,
            onBack,
            showMenu
        ),
        leadingIcon = `ComposableSingletons$PrivateChatScreenKt`.`lambda-13`
    )
}

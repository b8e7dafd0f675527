/*
 * Shows the grey 13sp hint telling the user they have no friends yet and should send requests to
 * nearby devices.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One shared lambda held in an object val. The 16dp padding gives the text its inset inside the
 * card, because the card's Surface adds none.
 */
object NoFriendsYetMessage {

    /**
     * Empty-friends message. It has no receiver, so it can serve as Surface content, and
     * NoFriendsYetCard uses it that way.
     */
    val content: @Composable () -> Unit = {
        Text(
            modifier = Modifier.Companion.padding(16.dp),
            text = "Aún no tienes amigos. Envía solicitudes a los dispositivos cercanos para chatear.",
            color = Color.Companion.Gray,
            fontSize = 13.sp
        )
    }
}

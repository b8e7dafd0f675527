/*
 * Holds the gray 13sp scanning text as a shared composable lambda, which ScanningCard passes
 * straight in as its Surface content.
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
 * As a val on an object, the lambda is created once and shared rather than rebuilt on each
 * composition.
 */
object ScanningMessage {

    /**
     * Scanning message used as the content of ScanningCard. The 16dp padding keeps the text away
     * from the card's rounded edges.
     */
    val content: @Composable () -> Unit = {
        Text(
            modifier = Modifier.Companion.padding(16.dp),
            text = "Buscando otros iPhones o Androids en el rango Bluetooth...",
            color = Color.Companion.Gray,
            fontSize = 13.sp
        )
    }
}

package com.renvavan.localchat.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Entradas del menú de adjuntos: elegir imagen y compartir ubicación.
@Composable
internal fun ColumnScope.AttachmentMenuItems(
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    attachments: MutableState<Boolean>,
    showLocationPicker: MutableState<Boolean>
) {
    // Unlike the location item, this handler is not remembered, so a new instance is built on
    // every recomposition.
    DropdownMenuItem(
        text = { Text("Imagen") },
        onClick = PickImage(imagePickerLauncher,
            attachments),
        leadingIcon = { Icon(Icons.Default.Image, contentDescription = null) }
    )
    // remember keeps one OpenLocationPicker for the composable's lifetime. It holds the state
    // objects themselves, so value changes stay visible.
    DropdownMenuItem(
        text = { Text("Ubicación") },
        onClick = remember { OpenLocationPicker(attachments, showLocationPicker) },
        leadingIcon = { Icon(Icons.Default.LocationOn, contentDescription = null) }
    )
}

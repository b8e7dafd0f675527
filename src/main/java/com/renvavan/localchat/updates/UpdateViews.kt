/*
 * Compose UI for app updates, driven by `StateFlow`s on a shared `AppUpdateManager` that each
 * screen gets from `AppUpdateManager.get(context)` and keeps with `remember`. The settings section
 * shows the installed version, an automatic-check switch, a manual check row and, when an update
 * is available, a row that opens the details dialog. The automatic notice shows the same dialog
 * without a tap. Closing the dialog from either place calls `manager.dismiss(update)` before
 * clearing its local flag.
 */
package com.renvavan.localchat.updates

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvavan.localchat.ui.theme.IOSSwitch
import com.renvavan.localchat.ui.theme.InsetRow
import com.renvavan.localchat.ui.theme.InsetSection
import com.renvavan.localchat.ui.theme.RowSeparator

@Composable
fun UpdateAvailableDialog(manager: AppUpdateManager, update: AppUpdate, onClose: () -> Unit) {
    val context = LocalContext.current
    // The dialog is closed only when `openDownload` returns true; on false a toast appears and the
    // dialog stays open. Tapping outside and "Ahora no" both go to `onClose`.
    AlertDialog(
        onDismissRequest = onClose,
        icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null) },
        title = { Text("LocalChat ${update.versionName} disponible") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                update.notes.forEach { Text("• $it") }
                // Integer division by 1,048,576 (2^20) rounds down to whole MiB, so 5,500,000
                // bytes shows as 5 MB.
                Text(
                    "APK · ${update.sizeBytes / 1_048_576} MB. Se abrirá la descarga HTTPS; después podrás confirmar la instalación en Android.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                if (manager.openDownload(update)) onClose()
                else Toast.makeText(
                    context, "No se ha podido abrir la descarga.", Toast.LENGTH_LONG
                ).show()
            }) { Text("Descargar") }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Ahora no") }
        },
    )
}

@Composable
fun AppUpdateSettings() {
    val context = LocalContext.current
    // `remember` keeps one manager reference across recompositions instead of calling `get` on
    // every pass.
    val manager = remember { AppUpdateManager.get(context) }
    val automatic by manager.automatic.collectAsState()
    val status by manager.status.collectAsState()
    val busy by manager.busy.collectAsState()
    val available by manager.available.collectAsState()
    // This uses plain `remember`, not saveable, so the flag resets when the activity is recreated.
    var showDetails by remember { mutableStateOf(false) }

    InsetSection(
        header = "Actualizaciones",
        footer = "Consulta updates.example por Wi-Fi o datos, incluso con MQTT apagado. Solo descarga el APK cuando lo eliges.",
    ) {
        InsetRow(
            "Versión instalada",
            value = "${manager.installedName} (${manager.installedCode})",
        )
        RowSeparator()
        InsetRow(
            "Avisar de nuevas versiones",
            subtitle = "Consulta periódica por HTTPS",
            trailing = {
                IOSSwitch(automatic, { manager.setAutomatic(it) })
            },
        )
        RowSeparator()
        // While `busy` is true, the label switches to "Buscando…" and taps are ignored, so this
        // row cannot start a second forced check during one in progress.
        InsetRow(
            if (busy) "Buscando…" else "Buscar actualizaciones",
            subtitle = status.takeIf { it.isNotBlank() },
            iconVector = Icons.Default.SystemUpdate,
            onClick = { if (!busy) manager.checkInBackground(force = true) },
        )
        // The update row and its separator appear only while `available` is non-null.
        available?.let { update ->
            RowSeparator()
            InsetRow(
                "LocalChat ${update.versionName}",
                subtitle = "Ver novedades y descargar",
                showChevron = true,
                onClick = { showDetails = true },
            )
        }
    }

    if (showDetails) {
        // `available` is read again here, so the dialog is drawn only while an update exists.
        // `showDetails` itself is cleared only by the close callback.
        available?.let { update ->
            UpdateAvailableDialog(manager, update) {
                // The dismissal is recorded in the manager, which `AutomaticUpdateNotice` compares
                // against through `dismissed`.
                manager.dismiss(update)
                showDetails = false
            }
        }
    }
}

@Composable
fun AutomaticUpdateNotice(enabled: Boolean, fromNotification: Boolean = false) {
    val context = LocalContext.current
    val manager = remember { AppUpdateManager.get(context) }
    val available by manager.available.collectAsState()
    val automatic by manager.automatic.collectAsState()
    val dismissed by manager.dismissed.collectAsState()
    // `rememberSaveable` keeps the notification flag across recreation, so the dialog stays up
    // until it is closed. `fromNotification` is read only on first composition.
    var notificationOpened by rememberSaveable { mutableStateOf(fromNotification) }
    if (!enabled) return
    val update = available ?: return
    // Either the notification flag alone, or automatic mode with a newer code. For example,
    // `dismissed` 41 and `versionCode` 42 shows the dialog, while `dismissed` 42 with the same
    // update does not.
    if (notificationOpened || (automatic && update.versionCode > dismissed)) {
        UpdateAvailableDialog(manager, update) {
            manager.dismiss(update)
            // Clearing the flag leaves the automatic/`dismissed` rule as the only way the dialog
            // reappears.
            notificationOpened = false
        }
    }
}

/*
 * Shows the first-run welcome: an icon, a title and pitch, a link that opens a use-cases dialog, a
 * name field and a Continue button. The name lives in saveable state seeded from defaultName, and
 * the dialog flag lives in plain remembered state. The Column paints its background before the
 * status-bar and IME padding, so the fill reaches under the status bar while the content stays
 * below it and lifts above the keyboard. Only Continue leaves the screen, handing the trimmed
 * name, or defaultName when blank, to onComplete; nothing here stores it.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Primera pantalla: presenta la app y pide el nombre con el que te verán los demás. El nombre
 * sugerido es el del dispositivo; si se deja en blanco se usa ese.
 */
@Composable
fun WelcomeOnboardingScreen(defaultName: String, onComplete: (String) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // rememberSaveable keeps typed text across configuration changes and process recreation;
    // defaultName only seeds the first composition, so a later defaultName never overwrites the
    // field.
    val name = rememberSaveable { mutableStateOf(defaultName) }
    // Plain remember, so an open dialog closes again when the activity is recreated.
    val showUseCases = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // The controller may be null, hence the ?. call when hiding; the tap handler is installed with
    // pointerInput(Unit), so it keeps the focus manager and controller from the first composition.
    val keyboardController = LocalSoftwareKeyboardController.current

    // A tap anywhere outside the field closes the keyboard.
    Column(
        Modifier.fillMaxSize().background(scheme.background).statusBarsPadding().imePadding()
            .pointerInput(Unit) { detectTapGestures(onTap = ClearFocusAction(focusManager, keyboardController)) }
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 24dp of padding around a 48dp icon gives a 96dp rounded square; the null description
        // leaves the icon decorative.
        Surface(shape = RoundedCornerShape(28.dp), color = scheme.primaryContainer) {
            Icon(Icons.Default.Podcasts, null, Modifier.padding(24.dp).size(48.dp), tint = scheme.onPrimaryContainer)
        }
        Spacer(Modifier.height(24.dp))
        Text("Te damos la bienvenida", color = scheme.onBackground, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text(
            "Chatea con la gente que tienes cerca sin internet ni cobertura: los mensajes viajan por Bluetooth de un móvil a otro.",
            color = scheme.onSurfaceVariant, textAlign = TextAlign.Center, lineHeight = 22.sp
        )
        // The handler from OpenUseCases gets the same state object that the dialog block at the
        // end reads.
        TextButton(onClick = OpenUseCases(showUseCases)) { Text("¿Para qué sirve?") }
        Spacer(Modifier.height(16.dp))
        // Single line with the Done action; Done clears focus and hides the keyboard, the same end
        // state as tapping outside, without submitting the name.
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Tu nombre") },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus(); keyboardController?.hide() })
        )
        Spacer(Modifier.height(20.dp))
        // Trims before the blank check: "  Ana " gives "Ana", while "   " or an emptied field
        // gives defaultName, which is passed on untrimmed.
        Button(
            onClick = { onComplete(name.value.trim().ifBlank { defaultName }) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp)
        ) { Text("Continuar", fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
    }

    // Closing by the button or by tapping outside the dialog has the same effect.
    if (showUseCases.value) {
        // AlertDialog opens its own window over the screen, so it is declared after the Column
        // rather than inside it, and is composed only while the flag is true.
        AlertDialog(
            onDismissRequest = CloseWelcomeUseCases(showUseCases),
            confirmButton = { TextButton(onClick = CloseUseCases(showUseCases)) { Text("Entendido") } },
            title = { Text("¿Para qué sirve?") },
            text = {
                Text(
                    "• Festivales y conciertos, donde la red se satura.\n" +
                        "• Excursiones, montaña o camping sin cobertura.\n" +
                        "• Aviones, metro y viajes sin datos.\n" +
                        "• Emergencias o apagones, cuando no hay otra forma de avisar.\n\n" +
                        "Cuantos más móviles con la app haya cerca, más lejos llegan los mensajes."
                )
            }
        )
    }
}

/*
 * Shows the user's own profile: photo, display name, a QR code others can scan, a camera-based
 * scanner that adds contacts, and privacy switches. Avatar and QR bitmaps are produced off the
 * main thread with produceState and start as null, so placeholders show until they are ready. The
 * avatar travels as a Base64 string kept both in preferences and in a state holder that
 * PickAvatarPhoto writes and the decoder reads. Scanning takes a camera preview picture,
 * decodeQrText reads it with ZXing, and the result either adds a contact or asks for a retry in an
 * alert.
 */
package com.renvavan.localchat.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.renvavan.localchat.MainActivity
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.components.AvatarView
import com.renvavan.localchat.ui.components.CancelTextContent
import com.renvavan.localchat.ui.components.QRCodeHelper
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.IOSPrimaryButton
import com.renvavan.localchat.ui.theme.IOSSwitch
import com.renvavan.localchat.ui.theme.InsetRow
import com.renvavan.localchat.ui.theme.InsetSection
import com.renvavan.localchat.ui.theme.LargeTitle
import com.renvavan.localchat.ui.theme.LocalIsDarkTheme
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme
import com.renvavan.localchat.ui.theme.RowSeparator
import com.renvavan.localchat.ui.theme.SheetContainer
import com.renvavan.localchat.ui.theme.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Text of the first QR code found in the picture, or null when there is none. */
internal fun decodeQrText(bitmap: Bitmap): String? {
    // One int per pixel, e.g. a 640 by 480 picture needs 307200 entries.
    val pixels = IntArray(bitmap.width * bitmap.height)
    // Stride equals the width, so rows are packed back to back, as RGBLuminanceSource expects.
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return try {
        // The hints limit decoding to QR codes and ask for ZXing's slower, more thorough search.
        MultiFormatReader().decode(
            BinaryBitmap(HybridBinarizer(source)),
            mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
        ).text
    } catch (_: ReaderException) {
        // ReaderException covers the not-found, checksum and format failures; any other exception
        // still reaches the caller.
        null
    }
}

// ==================== PROFILE SCREEN ====================
@Composable
fun ProfileScreen(bleManager: BLEManager, themeManager: ThemeManager, bottomInset: Dp = 0.dp) {
    val context = LocalContext.current
    val theme = LocalMilitaryTheme.current
    val dark = LocalIsDarkTheme.current
    val focusManager = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    // Remembered so the lookup runs once; the same instance is passed to PickAvatarPhoto, which
    // writes the avatar into it.
    val prefs = remember { context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE) }

    // name is the live draft and savedName the last committed value; both take the manager's name
    // only at first composition.
    var name by remember { mutableStateOf(bleManager.userName) }
    var savedName by remember { mutableStateOf(bleManager.userName) }
    val avatarBase64 = remember { mutableStateOf(prefs.getString("local_avatar_base64", null)) }
    // Restarts whenever the Base64 string changes and starts at null, so the placeholder avatar
    // shows until decoding finishes; DecodeAvatarBitmap gets the holder rather than the string.
    val avatar by produceState<Bitmap?>(null, avatarBase64.value) {
        value = withContext(Dispatchers.Default, DecodeAvatarBitmap(avatarBase64))
    }
    // A null uri means the picker was cancelled; the work runs in the remembered scope, so leaving
    // the screen cancels it.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { scope.launch(block = PickAvatarPhoto(context, it, prefs, avatarBase64, bleManager)) }
    }

    // The QR follows the saved name, so a renamed profile shares its new name.
    val qrPayload = remember(savedName) { QRCodeHelper.buildContactUri(bleManager.localDeviceId, bleManager.userName, bleManager.publicKeyBytes) }
    // qrPayload changes only with savedName, and because onDone calls setUserName before updating
    // savedName, the rebuild reads the new name. The bitmap is then drawn on the Default
    // dispatcher, and the box stays empty until it arrives.
    val qr by produceState<Bitmap?>(null, qrPayload) { value = withContext(Dispatchers.Default, GenerateQrBitmap(qrPayload)) }

    // Shows the scan instructions; the camera result closes it whatever the outcome.
    var showScanner by remember { mutableStateOf(false) }
    // Non-null text opens the result alert.
    val scanFeedback = remember { mutableStateOf<String?>(null) }
    // The system camera returns a small preview bitmap; no camera permission is needed for it.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        showScanner = false
        // A null bitmap means the camera was cancelled: the dialog is already closed and no alert
        // appears.
        if (bitmap == null) return@rememberLauncherForActivityResult
        // Null when no QR is found or when its text does not parse as a contact; both cases get
        // the same retry message.
        val contact = decodeQrText(bitmap)?.let { QRCodeHelper.parseContactUri(it) }
        scanFeedback.value = if (contact != null) {
            // The contact is added before the message is built; the success text uses the parsed
            // name.
            bleManager.addContactFromQr(contact)
            "${contact.name} se ha añadido a tus contactos."
        } else {
            "No se ha encontrado un código de contacto en la foto. Prueba de nuevo, más cerca y con buena luz."
        }
    }

    // Both switches are seeded from the manager once, and the switch composables receive the
    // holder and the manager.
    val blockRequests = remember { mutableStateOf(bleManager.isBlockAllChatRequests()) }
    val onlyContacts = remember { mutableStateOf(bleManager.isOnlyContactsMode()) }
    // Stored under prevent_screenshots in the same preferences, and off when never set.
    var preventScreenshots by remember { mutableStateOf(prefs.getBoolean("prevent_screenshots", false)) }

    Column(
        Modifier.fillMaxSize().background(IOSDesign.groupedBackground(theme, dark)).statusBarsPadding().verticalScroll(rememberScrollState())
    ) {
        LargeTitle(title = "Perfil", subtitle = "Así te ven los demás")
        Spacer(Modifier.height(6.dp))

        // ── Foto y nombre ──
        Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Clipped before the border so the border follows the circle; its color comes from the
            // theme manager's current accent, not the composition-local theme. Tapping here or on
            // the button below opens the same image picker.
            Box(Modifier.size(104.dp).clip(CircleShape).border(2.dp, themeManager.currentTheme.accentColor, CircleShape).clickable { photoPicker.launch("image/*") }, contentAlignment = Alignment.Center) {
                // Without a decoded photo the fallback draws from the current draft name, so it
                // follows edits before they are saved.
                avatar?.let { Image(it.asImageBitmap(), "Tu foto", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    ?: AvatarView(name, null, 100.dp, false)
            }
            TextButton(onClick = { photoPicker.launch("image/*") }) { Text("Cambiar foto") }
        }
        InsetSection(header = "Nombre", footer = "Es el nombre que ven las personas cercanas.") {
            // Only Done commits. The name is trimmed first, e.g. "  Ana " becomes "Ana", and an
            // all-space entry falls back to savedName; setUserName runs before savedName changes,
            // which the QR rebuild depends on.
            TextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                // A blank name keeps the current one.
                keyboardActions = KeyboardActions(onDone = {
                    name = name.trim().ifBlank { savedName }
                    bleManager.setUserName(name)
                    savedName = name
                    focusManager.clearFocus()
                }),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent, unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent
                )
            )
        }

        Spacer(Modifier.height(22.dp))
        // ── Código QR ──
        InsetSection(header = "Mi código", footer = "Quien escanee tu código te añade como contacto sin tener que estar en la lista de cercanos.") {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                // The white background and inner padding leave a light margin around the code
                // whatever the theme.
                Box(Modifier.size(220.dp).clip(RoundedCornerShape(16.dp)).background(Color.White).padding(10.dp)) {
                    qr?.let { Image(it.asImageBitmap(), "Tu código de contacto", Modifier.fillMaxSize()) }
                }
            }
            RowSeparator()
            // Opens the instruction dialog; the camera itself starts only from that dialog's
            // button.
            InsetRow(title = "Escanear código", iconVector = Icons.Default.QrCodeScanner, iconTint = Color(0xFF007AFF), showChevron = true, onClick = { showScanner = true })
        }

        Spacer(Modifier.height(22.dp))
        // ── Privacidad ──
        InsetSection(header = "Privacidad") {
            InsetRow(
                title = "Bloquear solicitudes de chat",
                subtitle = "Nadie nuevo podrá escribirte.",
                iconVector = Icons.Default.Block,
                iconTint = Color(0xFFFF3B30),
                trailing = { BlockRequestsSwitch(blockRequests, bleManager) }
            )
            RowSeparator(inset = 57.dp)
            InsetRow(
                title = "Solo contactos",
                subtitle = "Solo te escriben tus contactos.",
                iconVector = Icons.Default.Contacts,
                iconTint = Color(0xFF34C759),
                trailing = { OnlyContactsSwitch(onlyContacts, bleManager) }
            )
            RowSeparator(inset = 57.dp)
            InsetRow(
                title = "Impedir capturas de pantalla",
                iconVector = Icons.Default.Screenshot,
                iconTint = Color(0xFF8E8E93),
                trailing = {
                    IOSSwitch(preventScreenshots) { v ->
                        preventScreenshots = v
                        // apply() writes in the background; the flag then reaches the activity
                        // only when the context is MainActivity, otherwise only the stored value
                        // changes.
                        prefs.edit().putBoolean("prevent_screenshots", v).apply()
                        (context as? MainActivity)?.applyScreenshotProtection(v)
                    }
                }
            )
        }
        // bottomInset is added so the last section can scroll clear of whatever the caller places
        // over the bottom edge.
        Spacer(Modifier.height(24.dp + bottomInset))
    }

    if (showScanner) {
        Dialog(onDismissRequest = { showScanner = false }) {
            SheetContainer {
                Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Escanear código", color = IOSDesign.label(dark), fontSize = 17.sp)
                    Spacer(Modifier.height(8.dp))
                    Text("Haz una foto al código QR de tu contacto, de cerca y que ocupe casi toda la imagen.", color = IOSDesign.secondaryLabel(dark), fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    // TakePicturePreview takes no input, so null is passed; the dialog stays open
                    // until the camera result arrives.
                    IOSPrimaryButton("Hacer foto") { camera.launch(null) }
                    TextButton(onClick = { showScanner = false }, content = CancelTextContent)
                }
            }
        }
    }
    // The dismiss request and the OK button both use a ClearScanFeedback built on the same holder.
    scanFeedback.value?.let { text ->
        AlertDialog(
            onDismissRequest = ClearScanFeedback(scanFeedback),
            confirmButton = { TextButton(onClick = ClearScanFeedback(scanFeedback)) { Text("OK") } },
            text = { Text(text) }
        )
    }
}

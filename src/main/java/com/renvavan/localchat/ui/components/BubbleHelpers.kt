/*
 * Small helpers for the media message bubble. The setters write into Compose MutableState holders.
 * decodeFullBitmap decodes image bytes at full size; runCatching turns any decoding exception into
 * null. The other reader returns the latest waveform seek callback. The white action-menu labels
 * are typed as RowScope content, so they fit Row-scoped slots such as a button's content.
 */
package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

// Accesos al estado delegado que usan las piezas de la burbuja multimedia.
internal fun setShowActions(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Like the other setters it only assigns value, and Compose recomposes whatever reads this state.
 */
internal fun setShowFullScreenImage(s: MutableState<Boolean>, v: Boolean) { s.value = v }

/**
 * Passing null clears the held bitmap, so readers see no full-size image.
 */
internal fun setFullBitmap(s: MutableState<Bitmap?>, v: Bitmap?) { s.value = v }

/** Decodifica la imagen a tamaño completo (la vista previa usa inSampleSize = 2). */
internal fun decodeFullBitmap(data: ByteArray): Bitmap? =
    runCatching { BitmapFactory.decodeByteArray(data, 0, data.size) }.getOrNull()

/** El onSeek más reciente de la forma de onda (rememberUpdatedState). */
internal fun voiceWaveformSeek(seek: State<((Double) -> Unit)?>): ((Double) -> Unit)? = seek.value

// Textos de los botones del menú de acciones de un mensaje.
internal val replyLabel: @Composable RowScope.() -> Unit = { Text("Responder", color = Color.White) }
internal val copyLabel: @Composable RowScope.() -> Unit = { Text("Copiar", color = Color.White) }
internal val repairLabel: @Composable RowScope.() -> Unit = { Text("Reparar", color = Color.White) }
internal val photoLabel: @Composable RowScope.() -> Unit = { Text("Guardar foto", color = Color.White) }
internal val deleteForMeLabel: @Composable RowScope.() -> Unit = { Text("Eliminar para mí", color = Color.White) }
/**
 * Each label is a top-level value, so the same lambda instance is reused on every recomposition.
 */
internal val deleteForEveryoneLabel: @Composable RowScope.() -> Unit = { Text("Eliminar para todos", color = Color.White) }

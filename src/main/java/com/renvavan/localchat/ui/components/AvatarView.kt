package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.ui.screens.OnlineGreen
import com.renvavan.localchat.ui.theme.LocalMilitaryTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Avatar circular: muestra la foto si existe; en caso contrario, mostramos la inicial del nombre
 * con un fondo del color de acento del tema. [isOnline] pinta un punto verde.
 *
 * Los bytes de la foto se decodifican UNA vez por [avatarData] (fuera de la composición) y el
 * bitmap resultante se cachea con una caché LRU: así, aunque la lista recomponga, no se vuelve a
 * decodificar en cada frame. La decodificación ocurre en un dispatcher Default.
 */
@Composable
fun AvatarView(
    name: String,
    avatarData: ByteArray?,
    size: Dp = 44.dp,
    isOnline: Boolean = false
) {
    val theme = LocalMilitaryTheme.current

    // Decodificar fuera de la composición y reutilizar el bitmap mediante caché LRU. Si [avatarData]
    // no cambia entre recomposiciones, el efecto no se relanza ni vuelve a decodificar.
    val bitmap: Bitmap? by produceState<Bitmap?>(initialValue = null, key1 = avatarData) {
        // Empty data skips the decoder and falls back to the initial.
        value = if (avatarData != null && avatarData.isNotEmpty()) {
            withContext(Dispatchers.Default) { AvatarBitmapCache.get(avatarData) }
        } else {
            null
        }
    }

    // Children after the avatar draw on top of it, aligned to the bottom-end corner.
    Box(contentAlignment = Alignment.BottomEnd) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(theme.accentColor.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            // The local copy lets the delegated state be smart-cast to non-null.
            val loaded = bitmap
            if (loaded != null) {
                Image(
                    bitmap = loaded.asImageBitmap(),
                    contentDescription = "Foto de $name",
                    modifier = Modifier.size(size),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Inicial soportando emoji/surrogate pairs: toma el primer code point completo.
                val initial = name.trim().let { trimmed ->
                    if (trimmed.isEmpty()) {
                        "?"
                    } else {
                        // codePointAt keeps a surrogate pair whole, so an emoji yields both chars,
                        // not half of one.
                        val codePoint = trimmed.codePointAt(0)
                        val first = String(Character.toChars(codePoint))
                        // Only letters and digits are uppercased; symbols and emoji pass through
                        // unchanged.
                        if (Character.isLetterOrDigit(codePoint)) first.uppercase() else first
                    }
                }
                // The font scales with the avatar: 44.dp gives 44 × 0.42 = 18.48.sp.
                Text(
                    text = initial,
                    fontSize = (size.value * 0.42f).sp,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
        if (isOnline) {
            // Punto verde de conexión sobre un círculo del color de superficie.
            val dot = size * 0.26f
            // With the default 44.dp the dot is 11.44.dp, placed at the bottom-end corner by the
            // outer Box.
            Box(
                modifier = Modifier
                    .size(dot)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface),
                contentAlignment = Alignment.Center
            ) {
                // Smaller than the surface circle, which shows as a ring around it.
                Box(
                    modifier = Modifier
                        .size(dot * 0.7f)
                        .clip(CircleShape)
                        .background(OnlineGreen)
                )
            }
        }
    }
}

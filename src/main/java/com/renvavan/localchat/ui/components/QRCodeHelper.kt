package com.renvavan.localchat.ui.components

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeHelper {
    /**
     * Builds a localchat:// URI containing the contact's identity.
     * Public key is Base64-encoded without line wraps.
     */
    fun buildContactUri(deviceId: Long, name: String, publicKey: ByteArray): String {
        val keyBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP)
        return Uri.Builder()
            .scheme("localchat")
            .authority("contact")
            .appendQueryParameter("id", deviceId.toString())
            .appendQueryParameter("name", name)
            .appendQueryParameter("key", keyBase64)
            .build()
            .toString()
    }

    /**
     * Parses a localchat:// URI into a [QRContact].
     * Returns null if the URI is not a valid localchat contact URI.
     */
    fun parseContactUri(raw: String): QRContact? {
        val trimmed = raw.trim()
        return try {
            // The prefix check is case-sensitive and runs before parsing, so other schemes never
            // reach Uri.parse.
            if (!trimmed.startsWith("localchat://")) return null
            val uri = Uri.parse(trimmed)
            if (uri.host != "contact") return null
            val id = uri.getQueryParameter("id")?.toLongOrNull() ?: return null
            val name = uri.getQueryParameter("name") ?: return null
            val keyBase64 = uri.getQueryParameter("key") ?: return null
            // DEFAULT decoding also accepts NO_WRAP output; malformed Base64 throws and is caught
            // below.
            val keyBytes = Base64.decode(keyBase64, Base64.DEFAULT)
            // The builder encodes keys of any length, but only 32-byte keys parse back.
            if (keyBytes.size != 32) return null
            QRContact(id, name, keyBytes)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Generates a QR code bitmap from the given content string.
     * Size is in pixels. Returns null if generation fails.
     */
    fun generateQRCode(content: String, size: Int = 512): Bitmap? {
        return try {
            val writer = QRCodeWriter()
            val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size)
            // RGB_565 has no alpha; pure black and white need none, and it uses half the memory of
            // ARGB_8888.
            val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // One setPixel call per pixel: 512 × 512 means 262,144 calls.
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
                }
            }
            bmp
        } catch (_: Exception) {
            null
        }
    }
}

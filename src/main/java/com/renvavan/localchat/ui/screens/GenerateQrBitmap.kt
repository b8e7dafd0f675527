/*
 * Builds a QR code Bitmap for a fixed payload through QRCodeHelper, requesting a size of 512, as a
 * suspend callable.
 */
package com.renvavan.localchat.ui.screens

import android.graphics.Bitmap

import com.renvavan.localchat.ui.components.QRCodeHelper

import kotlinx.coroutines.CoroutineScope

class GenerateQrBitmap(private val qrPayload: String) : (suspend (CoroutineScope) -> Bitmap?) {
    override suspend fun invoke(scope: CoroutineScope): Bitmap? {
        return QRCodeHelper.generateQRCode(qrPayload, 512)
    }
}

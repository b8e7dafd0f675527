package com.renvavan.localchat.bluetooth

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log

/**
 * Callback minimal para la publicación BLE; registra si el anuncio se inició o falló.
 */
class AdvertiseCallbackListener : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        Log.w("LocalChatBLE", "Advertising iniciado correctamente.")
    }

    /**
     * errorCode is one of the AdvertiseCallback ADVERTISE_FAILED_* constants; it is only logged
     * here.
     */
    override fun onStartFailure(errorCode: Int) {
        Log.e("LocalChatBLE", "Fallo al iniciar advertising: $errorCode")
    }
}

/*
 * Keeps the Bluetooth mesh running as a foreground service. start asks the system to start it.
 * onCreate creates a silent, low-importance notification channel, promotes the service to the
 * foreground with the connected-device type, and only then starts the BLEManager singleton.
 * onDestroy stops the radio. START_STICKY lets the system recreate the service after it is killed,
 * and that runs onCreate and the radio start again. Tapping the notification opens MainActivity
 * with tab 0.
 */
package com.renvavan.localchat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.renvavan.localchat.bluetooth.BLEManager

/**
 * Servicio en primer plano que mantiene viva la red mesh mientras la interfaz no está.
 * Arranca la radio de BLEManager al crearse y la detiene (GOODBYE + guardado) al destruirse.
 */
class MeshService : Service() {

    companion object {
        private const val CHANNEL_ID = "localchat_mesh"
        /**
         * Also serves as the PendingIntent request code, so every rebuild with FLAG_UPDATE_CURRENT
         * reuses the same PendingIntent.
         */
        private const val NOTIFICATION_ID = 41000

        /**
         * Safe to call on every activity creation: a running service only gets another
         * onStartCommand.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, MeshService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Red mesh de LocalChat", NotificationManager.IMPORTANCE_LOW)
                .apply { setSound(null, null); enableVibration(false) }
        )
        val open = PendingIntent.getActivity(
            this, NOTIFICATION_ID,
            Intent(this, MainActivity::class.java).putExtra("tab", 0),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("LocalChat activo")
            .setContentText("Red mesh Bluetooth en marcha")
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .build()
        // startForeground must follow startForegroundService promptly, so it runs before the radio
        // is started.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )
        BLEManager.getInstance(this).start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // Runs before super.onDestroy. BLEManager.stop only posts its GOODBYE and schedules
        // teardown on its own thread, so both finish after this returns.
        BLEManager.getInstance(this).stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}

/*
 * Launches the app under Robolectric as the launcher would, lets it run in real time, then draws
 * its window into a PNG. Permissions and Bluetooth are set before the activity is built. The
 * service the activity asks for is run by hand afterwards, since Robolectric only records that it
 * was started.
 */
package com.renvavan.localchat

import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): launches MainActivity as Android's launcher would, with the runtime
 * permissions granted, keeps it running a few seconds and saves the screen to a PNG
 * (-Dlocalchat.shot, default target/localchat.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // Grants every permission the manifest requests; orEmpty covers a package that requests
        // none.
        shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
        // Bluetooth on, as on the user's phone.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The activity starts the mesh service; run it as the system would.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(MeshService::class.java, it).create().startCommand(0, 1) }
        val seconds = System.getProperty("localchat.seconds", "5").toLong()
        val end = System.currentTimeMillis() + seconds * 1000
        // Each round moves the main looper's clock 100 ms and sleeps 100 ms of real time for
        // worker threads, so the default 5 s makes at most 50 rounds.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        // Sized from the decor view as laid out by setup, so drawing it captures the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File(System.getProperty("localchat.shot", "target/localchat.png"))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("LocalChat screen saved to ${out.absolutePath}")
    }
}

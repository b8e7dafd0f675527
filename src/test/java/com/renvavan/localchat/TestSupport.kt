package com.renvavan.localchat

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Polls [condition], running the main looper meanwhile, until it holds or [timeoutMs] passes. */
fun waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * The app's singletons keep the Application they were made with; each test gets a new one, as a
 * restarted process would.
 */
fun resetSingletons() {
    listOf(
        "bluetooth.BLEManager", "ui.theme.ThemeManager", "audio.AudioManager", "audio.SoundEffectsManager",
        "audio.SpeechManager", "mqtt.ServerlessMqttBridge", "updates.AppUpdateManager",
    ).forEach { name ->
        val field = Class.forName("com.renvavan.localchat.$name").getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
    }
}

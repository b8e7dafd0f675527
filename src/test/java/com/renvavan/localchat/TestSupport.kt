/*
 * Shared Robolectric helpers for the UI tests. They put the emulated phone in a fresh state,
 * launch MainActivity (optionally with MeshService and a befriended FakePeer), wait on the main
 * looper, and find Compose controls. prepareDevice, and then skipIntro, must run before any
 * launch. Every scenario launchApp opens is remembered in launched, so closeApp can close them all
 * between tests.
 */
package com.renvavan.localchat

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.robolectric.Shadows.shadowOf

/** Polls [condition], running the main looper meanwhile, until it holds or [timeoutMs] passes. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // The condition is checked before each idle, so one that already holds returns without running
    // the looper.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // check throws an IllegalStateException with this message once the deadline passes, which
        // fails the test.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Runs the work posted to the main thread. The short sleep after it lets background
        // threads move forward before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/**
 * The app's singletons keep the Application they were made with; each test gets a new one, as a
 * restarted process would.
 */
fun resetSingletons() {
    // Each listed class must declare a static field named instance. Class.forName or
    // getDeclaredField throw if one does not, so a renamed class breaks every test. Nulling the
    // field makes the next getInstance build the singleton on the current Application.
    listOf(
        "bluetooth.BLEManager", "ui.theme.ThemeManager", "audio.AudioManager", "audio.SoundEffectsManager",
        "audio.SpeechManager", "mqtt.ServerlessMqttBridge", "audio.LiveWalkieManager", "updates.AppUpdateManager",
    ).forEach { name ->
        val field = Class.forName("com.renvavan.localchat.$name").getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
    }
}

/**
 * Filled by launchApp and emptied by closeApp.
 */
private val launched = ArrayList<androidx.test.core.app.ActivityScenario<MainActivity>>()

/** Closes the app the test launched: a screen left open would keep the next test's Compose busy. */
fun closeApp() {
    // runCatching keeps one failing close from leaving the other scenarios open.
    launched.forEach { runCatching { it.close() } }
    launched.clear()
}

/** A user's phone: a fresh process, the runtime permissions granted at the prompt, Bluetooth on. */
fun prepareDevice(app: android.app.Application) {
    // Earlier apps are closed before the singletons they hold are dropped.
    closeApp()
    resetSingletons()
    val info = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
    // Grants every permission the manifest requests; orEmpty covers a package that requests none.
    shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
    @Suppress("DEPRECATION")
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
}

/** Onboarding and the audio setup already done. */
fun skipIntro(app: android.app.Application) {
    // apply writes asynchronously, but the values are visible in memory at once to the app
    // launched next.
    app.getSharedPreferences("localchat_prefs", 0).edit()
        .putBoolean("has_seen_onboarding", true).putInt("localchat_audio_setup_revision", 1).apply()
}

/** Opens the app from the launcher, as the user does. */
fun launchApp(app: android.app.Application): androidx.test.core.app.ActivityScenario<MainActivity> =
    androidx.test.core.app.ActivityScenario.launch<MainActivity>(
        app.packageManager.getLaunchIntentForPackage(app.packageName) as android.content.Intent).also { launched += it }

/** Opens the app, then runs the mesh service it asks for, as the system would. */
fun launchWithMesh(app: android.app.Application): androidx.test.core.app.ActivityScenario<MainActivity> {
    val scenario = launchApp(app)
    // nextStartedService is the intent the activity passed to startService; create runs only the
    // service's onCreate.
    org.robolectric.Robolectric.buildService(MeshService::class.java, shadowOf(app).nextStartedService).create()
    return scenario
}

/** A fresh phone running the app with its radio on, and Lucía's phone next to it, already a friend. */
fun launchWithFriendLucia(app: android.app.Application): Pair<androidx.test.core.app.ActivityScenario<MainActivity>, FakePeer> {
    prepareDevice(app)
    skipIntro(app)
    val scenario = launchWithMesh(app)
    val lucia = FakePeer(app, "Lucía", "AA:BB:CC:00:00:01").apply { appear() }
    // Befriending happens after appear, once the peer is known to the running BLEManager.
    lucia.befriend(com.renvavan.localchat.bluetooth.BLEManager.getInstance(app))
    return scenario to lucia
}

/** The switch on the same row as [title] (the nearest by height). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.switchOf(title: String): androidx.compose.ui.test.SemanticsNodeInteraction {
    // After scrolling, the title is fetched again, so its bounds are the ones now on screen.
    onNodeWithText(title).performScrollTo()
    val y = onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center.y
    val switches = onAllNodes(androidx.compose.ui.test.isToggleable())
    // Picks the toggleable node whose centre is closest in height to the title's. With the title
    // at y=400 and switches at 120, 410 and 700, the switch at 410 wins. minBy throws if no switch
    // is on screen.
    val i = switches.fetchSemanticsNodes().withIndex().minBy { kotlin.math.abs(it.value.boundsInRoot.center.y - y) }.index
    return switches[i]
}

/** A tap by semantics: it reaches controls under the floating tab bar too. */
fun androidx.compose.ui.test.SemanticsNodeInteraction.tap() =
    performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.OnClick)

/** Waits until [text] is on screen. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

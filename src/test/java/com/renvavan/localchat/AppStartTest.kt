package com.renvavan.localchat

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.bluetooth.BLEManager
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as a user starts it: onboarding, the audio setup, the tabs, Ajustes, and a peer nearby. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs = app.getSharedPreferences("localchat_prefs", 0)

    @Before
    fun grantPermissions() {
        resetSingletons()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions.orEmpty())
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName) as Intent)
            .also { compose.waitForIdle() }

    /** The activity goes, and with it the process: its singletons start again from disk. */
    private fun restart(scenario: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        scenario.close()
        resetSingletons()
        return launch()
    }

    private fun skipIntro() {
        prefs.edit().putBoolean("has_seen_onboarding", true).putInt("localchat_audio_setup_revision", 1).apply()
    }

    /** The switch on the same row as [title] (nearest by height). */
    private fun switchOf(title: String): SemanticsNodeInteraction {
        compose.onNodeWithText(title).performScrollTo()
        val y = compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.center.y
        val switches = compose.onAllNodes(isToggleable())
        val i = switches.fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - y) }.index
        return switches[i]
    }

    @Test
    fun firstStartAsksForTheNameAndThenShowsTheTabs() {
        launch()
        compose.onNodeWithText(Build.MODEL).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ana")
        compose.onNodeWithText("Continuar").performClick()
        compose.waitForIdle()
        assertEquals("Ana", BLEManager.getInstance(app).userName)
        compose.onNodeWithText("Guardar y continuar").performClick()
        compose.onNodeWithText("Entendido").performClick()
        listOf("Chats", "Cercanos", "Perfil", "Ajustes").forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
    }

    @Test
    fun audioSetupShowsOnceAndNotAfterARestart() {
        prefs.edit().putBoolean("has_seen_onboarding", true).apply()
        var scenario = launch()
        compose.onNodeWithText("Nueva calidad de sonido").assertExists()
        compose.onNodeWithText("Guardar y continuar").performClick()
        compose.onNodeWithText("Entendido").performClick()
        compose.onNodeWithText("Nueva calidad de sonido").assertDoesNotExist()
        scenario = restart(scenario)
        compose.onNodeWithText("Nueva calidad de sonido").assertDoesNotExist()
        // The choice reaches the key the recorder reads.
        assertEquals("clear", prefs.getString("localchat_voice_quality", null))
        scenario.close()
    }

    @Test
    fun tabBarSwitchesScreensAndBackReturnsToChats() {
        skipIntro()
        val scenario = launch()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("LocalChat, a tu manera").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("LocalChat, a tu manera").assertDoesNotExist()
        mapOf("Cercanos" to "Encuentra a tu gente y conecta", "Perfil" to "Así te ven los demás").forEach { (tab, subtitle) ->
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(subtitle).assertExists()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText(subtitle).assertDoesNotExist()
        }
        // On Chats, Back leaves the app.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }

    @Test
    fun settingsSwitchesKeepTheirValuesAfterARestart() {
        skipIntro()
        var scenario = launch()
        compose.onNodeWithText("Ajustes").performClick()
        val rows = listOf("Sonar siempre en silencio", "Auto-reproducir notas de voz", "Leer mensajes en voz alta", "Reintentos automáticos")
        val before = rows.map { switchOf(it).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.ToggleableState] }
        rows.forEach { switchOf(it).performSemanticsAction(SemanticsActions.OnClick) }
        scenario = restart(scenario)
        compose.onNodeWithText("Ajustes").performClick()
        rows.zip(before).forEach { (row, was) ->
            if (was == androidx.compose.ui.state.ToggleableState.On) switchOf(row).assertIsOff() else switchOf(row).assertIsOn()
        }
        scenario.close()
    }

    @Test
    fun aPeerOnTheAirShowsInCercanosWithItsNameAndEncryptionReady() {
        skipIntro()
        launch()
        // The activity asked for the mesh service; it runs as the system would run it.
        Robolectric.buildService(MeshService::class.java, shadowOf(app).nextStartedService).create()
        val peer = FakePeer(app, "Lucía", "AA:BB:CC:00:00:01")
        peer.appear()
        compose.onNodeWithText("Cercanos").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Lucía").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Cifrado de extremo a extremo").assertExists()
        assertTrue(BLEManager.getInstance(app).discoveredPeers.value.single { it.deviceId == peer.deviceId }.isE2EEReady)
    }
}

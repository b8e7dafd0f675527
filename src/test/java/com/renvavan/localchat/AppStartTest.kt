/*
 * Runs the app under Robolectric and drives its Compose screens by their visible text. The tests
 * check both what shows and the state left behind in BLEManager and the app's SharedPreferences.
 * Device setup, launching, closing and singleton resets come from shared test helpers. Each test
 * launches MainActivity itself through launch, and restart stands in for a new process so
 * persisted settings can be checked. Tests that skip the intro start straight on the tabs; the
 * others pass through onboarding and the audio setup first.
 */
package com.renvavan.localchat

import android.app.Application
import android.os.Build
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.bluetooth.BLEManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as a user starts it: onboarding, the audio setup, the tabs, Ajustes, and a peer nearby. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The empty rule starts no activity of its own; it finds the Compose content of whatever
     * activity launch has started.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Mode 0 is Context.MODE_PRIVATE. Tests seed and read the app's keys in this file directly.
     */
    private val prefs = app.getSharedPreferences("localchat_prefs", 0)

    @Before
    fun grantPermissions() = prepareDevice(app)

    @After
    fun closeTheApp() = closeApp()

    /**
     * Waiting for idle lets the first composition settle before any node is looked up.
     */
    private fun launch(): ActivityScenario<MainActivity> = launchApp(app).also { compose.waitForIdle() }

    /** The activity goes, and with it the process: its singletons start again from disk. */
    private fun restart(scenario: ActivityScenario<MainActivity>): ActivityScenario<MainActivity> {
        scenario.close()
        // The reset comes after the old activity is closed and before the new launch, so the new
        // activity gets singletons rebuilt from saved state.
        resetSingletons()
        return launch()
    }


    @Test
    fun firstStartAsksForTheNameAndThenShowsTheTabs() {
        launch()
        // The device model shown on first start is replaced by typed text, so the stored name must
        // be the typed one.
        compose.onNodeWithText(Build.MODEL).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Ana")
        compose.onNodeWithText("Continuar").performClick()
        compose.waitForIdle()
        assertEquals("Ana", BLEManager.getInstance(app).userName)
        compose.onNodeWithText("Guardar y continuar").performClick()
        compose.onNodeWithText("Entendido").performClick()
        // onFirst tolerates a label that appears in several nodes.
        listOf("Chats", "Cercanos", "Perfil", "Ajustes").forEach { compose.onAllNodesWithText(it).onFirst().assertExists() }
    }

    @Test
    fun audioSetupShowsOnceAndNotAfterARestart() {
        // Marking onboarding as seen makes the launch open on the audio setup instead.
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
        skipIntro(app)
        val scenario = launch()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("LocalChat, a tu manera").assertExists()
        // Back is dispatched on the activity's thread through onActivity, as a system Back press
        // would be.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("LocalChat, a tu manera").assertDoesNotExist()
        // Each other tab must show its subtitle and hand Back over to Chats.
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
        skipIntro(app)
        var scenario = launch()
        compose.onNodeWithText("Ajustes").performClick()
        val rows = listOf("Sonar siempre en silencio", "Auto-reproducir notas de voz", "Leer mensajes en voz alta", "Reintentos automáticos")
        // Each switch's state is read before tapping, so the check after the restart works
        // whatever the defaults are.
        val before = rows.map { compose.switchOf(it).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.ToggleableState] }
        rows.forEach { compose.switchOf(it).tap() }
        scenario = restart(scenario)
        compose.onNodeWithText("Ajustes").performClick()
        rows.zip(before).forEach { (row, was) ->
            if (was == androidx.compose.ui.state.ToggleableState.On) compose.switchOf(row).assertIsOff() else compose.switchOf(row).assertIsOn()
        }
        scenario.close()
    }

    @Test
    fun aPeerOnTheAirShowsInCercanosWithItsNameAndEncryptionReady() {
        skipIntro(app)
        launchWithMesh(app)
        val peer = FakePeer(app, "Lucía", "AA:BB:CC:00:00:01")
        peer.appear()
        compose.onNodeWithText("Cercanos").performClick()
        // Discovery arrives asynchronously, so the test polls for up to 10 seconds for the peer's
        // name.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Lucía").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Cifrado de extremo a extremo").assertExists()
        // single also fails if the peer is listed twice.
        assertTrue(BLEManager.getInstance(app).discoveredPeers.value.single { it.deviceId == peer.deviceId }.isE2EEReady)
    }
}

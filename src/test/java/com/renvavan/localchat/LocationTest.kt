/*
 * Drives the chat screen against a scripted second phone, Lucía, to check location sharing, the
 * live radar and remote ringing. Each test starts from an app that is already friends with her. A
 * GPS fix is injected through the shadow location manager and then awaited in the manager's
 * location flow. Frames she receives are read back and decrypted with her keys. Frames she sends
 * are encrypted for this device's id, so `me` is both the recipient and the key partner.
 */
package com.renvavan.localchat

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.OpCode
import com.renvavan.localchat.location.SpatialCoordinates
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToneGenerator

/** Sharing a location, the live radar between two friends, and making the other phone ring. */
@RunWith(RobolectricTestRunner::class)
class LocationTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var lucia: FakePeer
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * Re-read on every use, so each access goes to whatever instance BLEManager.getInstance
     * returns at that moment.
     */
    private val ble get() = BLEManager.getInstance(app)
    private val me get() = ble.localDeviceId

    @After
    fun closeTheApp() = closeApp()

    @Before
    fun befriendLucia() {
        // The helper returns the launched scenario and the peer as a pair, split here into the two
        // fields.
        launchWithFriendLucia(app).let { (s, l) -> scenario = s; lucia = l }
        compose.waitForText("Lucía")
    }

    /** The phone's own GPS fix a second after the last, as the location service reports it to the app. */
    private fun standAt(lat: Double, lon: Double) {
        // Moving the clock a second first gives every fix a newer timestamp than the one before,
        // so consecutive fixes never share one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        scenario.onActivity {
            val gps = shadowOf(it.getSystemService(LocationManager::class.java))
            gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = lon; accuracy = 5f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
        // Returns only once the app has taken the fix in, matched by its longitude.
        waitFor { ble.lastKnownLocationFlow.value?.longitude == lon }
    }

    private fun openChat() {
        compose.onAllNodesWithText("Lucía").onFirst().performClick()
        compose.waitForText("Mensaje")
    }

    private fun chatMenu(item: String) {
        compose.onNodeWithContentDescription("Opciones").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /**
     * A live position as Lucía sends it: a leading 1, then the coordinates encrypted for this
     * device.
     */
    private fun spatial(lat: Double, lon: Double) =
        byteArrayOf(1) + lucia.crypto.encryptPrivateMessage(SpatialCoordinates(lat, lon, 4f, 0f).encode(), me)!!

    @Test
    fun fixesStopWhileTheAppIsInTheBackgroundAndComeBackWithIt() {
        scenario.moveToState(Lifecycle.State.CREATED)
        // With the activity stopped, no location listener may remain registered; resuming and
        // standAt then prove that fixes flow again.
        scenario.onActivity { assertTrue(shadowOf(it.getSystemService(LocationManager::class.java)).locationUpdateListeners.isEmpty()) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        standAt(40.4168, -3.7038)
    }

    @Test
    fun sharedLocationReachesThePeer() {
        standAt(40.4168, -3.7038)
        openChat()
        compose.onNodeWithContentDescription("Adjuntar").performClick()
        compose.onNodeWithText("Ubicación").performClick()
        compose.onNodeWithText("Enviar").performClick()
        // Her copy of the message decrypts to the body the app built.
        waitFor { lucia.frames(OpCode.PRIVATE_ENCRYPTED).isNotEmpty() }
        val plain = lucia.open(lucia.frames(OpCode.PRIVATE_ENCRYPTED).single())!!
        // The plain body is a 1, then two more bytes, then latitude and longitude as 8-byte
        // doubles at offsets 3 to 18, then the place name from offset 19.
        assertEquals(1, plain[0].toInt())
        val pos = ByteBuffer.wrap(plain, 3, 16)
        assertEquals(40.4168, pos.double, 0.0)
        assertEquals(-3.7038, pos.double, 0.0)
        assertEquals("Punto de encuentro", String(plain, 19, plain.size - 19))
    }

    @Test
    fun receivedLocationShowsDistanceAndBearingAndOpensTheRadar() {
        standAt(40.4168, -3.7038)
        // A point 0.01° due south: about 1.1 km behind us (heading north, no compass).
        val body = byteArrayOf(1, -1, -1) + ByteBuffer.allocate(16).putDouble(40.4068).putDouble(-3.7038).array() + "Fuente".toByteArray()
        lucia.send(OpCode.PRIVATE_ENCRYPTED, 12, me, lucia.crypto.encryptPrivateMessage(body, me)!!)
        openChat()
        // 0.01° of latitude is about 1.11 km, shown rounded as 1.1 km, at bearing 180° because the
        // point is due south.
        compose.waitForText("A 1.1 km • 180°")
        compose.onAllNodesWithText("Fuente").onFirst().tap()
        compose.waitForText("Gira 180° a la derecha")
        compose.onNodeWithText("40.4068, -3.7038").assertExists()
    }

    @Test
    fun radarRequestIsSentAndThePeersLivePositionMovesTheRadar() {
        standAt(40.4168, -3.7038)
        openChat()
        chatMenu("Abrir radar")
        // The request must be addressed to Lucía, not just broadcast.
        waitFor { lucia.frames(OpCode.RADAR_REQUEST).any { it.recipientId == lucia.deviceId } }
        compose.waitForText("Sin posición en vivo")
        lucia.send(OpCode.RADAR_RESPONSE, 1, me, byteArrayOf(1))
        lucia.send(OpCode.LIVE_SPATIAL_SYNC, 2, me, spatial(40.4186, -3.7038))
        // 40.4186 is 0.0018° north of the fix at 40.4168, about 200 m.
        compose.waitForText("200 m")
        lucia.send(OpCode.LIVE_SPATIAL_SYNC, 3, me, spatial(40.4195, -3.7038))
        // Now 0.0027° north, about 300 m.
        compose.waitForText("300 m")
        // Coordinates out of range are dropped: the last good position stays.
        lucia.send(OpCode.LIVE_SPATIAL_SYNC, 4, me, spatial(95.0, -3.7038))
        // Syncs with Lucía before the check, so the 95° frame has been handled.
        lucia.sync(ble)
        assertEquals(40.4195, ble.discoveredPeers.value.first { it.deviceId == lucia.deviceId }.liveLatitude!!, 0.0)
    }

    @Test
    fun anIncomingRadarRequestIsDeniedOrAuthorised() {
        lucia.send(OpCode.RADAR_REQUEST, 1, me, ByteArray(0))
        compose.waitForText("Solicitud de Telemetría")
        compose.onNodeWithText("Denegar").performClick()
        waitFor { lucia.frames(OpCode.RADAR_RESPONSE).isNotEmpty() }
        // A denial is a single byte, 0; the authorisation below is 1.
        assertEquals(0, lucia.frames(OpCode.RADAR_RESPONSE).single().payloadData.single().toInt())
        standAt(40.4168, -3.7038)
        lucia.sync(ble)
        // After a denial, a new fix sends her no live position.
        assertTrue(lucia.frames(OpCode.LIVE_SPATIAL_SYNC).isEmpty())

        lucia.send(OpCode.RADAR_REQUEST, 2, me, ByteArray(0))
        compose.waitForText("Solicitud de Telemetría")
        compose.onNodeWithText("Autorizar").performClick()
        waitFor { lucia.frames(OpCode.LIVE_SPATIAL_SYNC).isNotEmpty() }
        assertEquals(1, lucia.frames(OpCode.RADAR_RESPONSE).last().payloadData.single().toInt())
        // One position a second at most: the next fix after that goes out too.
        Thread.sleep(1_100)
        standAt(40.4200, -3.7000)
        waitFor { lucia.frames(OpCode.LIVE_SPATIAL_SYNC).size == 2 }
        val seen = lucia.frames(OpCode.LIVE_SPATIAL_SYNC).map {
            // Each live sync is 53 bytes: one leading byte and 52 encrypted ones, decrypted here
            // from offset 1.
            assertEquals(53, it.payloadData.size)
            SpatialCoordinates.decode(lucia.crypto.decryptPrivateMessage(it.payloadData.copyOfRange(1, 53), me)!!)!!.latitude
        }
        // The first position is the fix already held when she was authorised; the second is the
        // new one.
        assertEquals(listOf(40.4168, 40.4200), seen)
    }

    @Test
    fun ringingThePeerAndBeingRung() {
        openChat()
        chatMenu("Hacer sonar su móvil")
        waitFor { lucia.frames(OpCode.SOUND_LOCATE).any { it.recipientId == lucia.deviceId } }
        lucia.send(OpCode.SOUND_LOCATE, 1, me, ByteArray(0))
        compose.waitForText("🔔 Lucía está buscando tu móvil")
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The first ring, with the ringer on, both plays a tone and vibrates.
        waitFor { ShadowToneGenerator.getPlayedTones().size == 1 && vibrator.milliseconds > 0 }
        // In silent mode it only sounds with "Sonar siempre en silencio" on.
        app.getSystemService(android.media.AudioManager::class.java).ringerMode = android.media.AudioManager.RINGER_MODE_SILENT
        lucia.send(OpCode.SOUND_LOCATE, 2, me, ByteArray(0))
        lucia.sync(ble)
        // In silent mode without the setting, there is still just one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        // Writes the sound_in_silent flag into localchat_prefs; with it on, the third request
        // rings even in silent mode.
        app.getSharedPreferences("localchat_prefs", 0).edit().putBoolean("sound_in_silent", true).apply()
        lucia.send(OpCode.SOUND_LOCATE, 3, me, ByteArray(0))
        waitFor { ShadowToneGenerator.getPlayedTones().size == 2 }
    }
}

/*
 * Robolectric UI tests that drive MainActivity through Compose the way a user would, covering the
 * profile, chat themes, sounds, easter eggs and updates. Each test starts from a fresh device
 * state: setUp resets the singletons, grants permissions and skips the intro before anything
 * launches. The test then opens the app, either alone or with the mesh service and a FakePeer next
 * to it, and acts on screens by their visible text. Results are checked on the peer's captured
 * frames, on the app's singletons, on shadows of system services or on the window. After each
 * test, closeApp closes every launched scenario so the next test's Compose rule is not kept busy.
 */
package com.renvavan.localchat

import android.app.Activity
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renvavan.localchat.audio.SoundEffectsManager
import com.renvavan.localchat.audio.SoundProfile
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.OpCode
import com.renvavan.localchat.ui.components.QRCodeHelper
import com.renvavan.localchat.ui.components.QRContact
import com.renvavan.localchat.ui.theme.MilitaryTheme
import com.renvavan.localchat.ui.theme.ThemeManager
import com.renvavan.localchat.updates.UpdateCheckJob
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

/** Perfil, chat themes, sounds, easter eggs and updates, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * An empty rule, because ActivityScenario launches the activity inside each test; the rule
     * only finds the composition once a launch has happened.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Set by launch or launchWithPeer. answer and the screenshot test read it, so a test must
     * launch before it calls them.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun setUp() {
        // Order matters here. The singletons are reset and the permissions granted before
        // skipIntro writes the preferences, and both happen before any launch, so the first
        // composition sees them.
        prepareDevice(app)
        skipIntro(app)
    }

    @After
    fun closeTheApp() = closeApp()

    private fun launch() {
        scenario = launchApp(app)
        // Lets the first composition settle, so node lookups right after launch find the start
        // screen.
        compose.waitForIdle()
    }

    /** The app with its radio on and Lucía's phone next to it. */
    private fun launchWithPeer(): FakePeer {
        // The mesh service runs before Lucía appears, so her advertisement reaches a radio that is
        // already on.
        scenario = launchWithMesh(app)
        return FakePeer(app, "Lucía", "AA:BB:CC:00:00:01").also { it.appear() }
    }

    /** Hands [result] in as the answer of the screen the app last opened for a result (gallery, camera). */
    private fun answer(result: Intent) {
        // receiveResult pairs RESULT_OK and the given data with the intent of the last
        // startActivityForResult, so the activity's result callback runs as if the gallery or
        // camera had returned.
        scenario.onActivity { val shadow = shadowOf(it); shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, result) }
        compose.waitForIdle()
    }

    /**
     * Polls for up to 10 s. Text is matched as a substring, while content descriptions must match
     * in full.
     */
    private fun until(text: String, description: Boolean = false) = compose.waitUntil(10_000) {
        (if (description) compose.onAllNodesWithContentDescription(text) else compose.onAllNodesWithText(text, substring = true))
            .fetchSemanticsNodes().isNotEmpty()
    }

    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        // A real 64x64 RGB JPEG with a filled oval, so the app's image decoder accepts it. The
        // split into two avatar parts below needs at least 300 bytes, because copyOfRange throws
        // past the end.
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { graphics.fillOval(8, 8, 48, 48) }, "jpg", it)
    }.toByteArray()

    @Test
    fun aNewNameGoesOutInTheNextHandshake() {
        val peer = launchWithPeer()
        compose.onNodeWithText("Perfil").performClick()
        // onNode requires exactly one match, so this relies on the Perfil screen having a single
        // editable field.
        compose.onNode(hasSetTextAction()).performTextReplacement("Marta")
        // The IME action commits the name. The test then checks only what goes out on the radio,
        // not the field itself.
        compose.onNode(hasSetTextAction()).performImeAction()
        // any, because handshakes sent before the change still carry the old name.
        waitFor { peer.frames(OpCode.HANDSHAKE).any { it.senderName == "Marta" } }
    }

    @Test
    fun aPickedPhotoGoesOutAsAvatarAndAPeersPhotoShowsInCercanos() {
        val peer = launchWithPeer()
        // The app has no photo of Lucía, so it asks; hers comes in two parts.
        waitFor { peer.frames(OpCode.AVATAR_REQUEST).isNotEmpty() }
        val photo = jpeg()
        // Each part is a 6-byte header followed by its bytes: a 4-byte hash of the whole photo
        // that ties the parts together, the part index, and the part count 2. The first part of
        // 300 bytes therefore fills a 306-byte buffer, written big-endian by ByteBuffer's default.
        listOf(photo.copyOfRange(0, 300), photo.copyOfRange(300, photo.size)).forEachIndexed { i, part ->
            peer.send(OpCode.AVATAR, 0, 0L, ByteBuffer.allocate(6 + part.size).putInt(photo.contentHashCode()).put(i.toByte()).put(2).put(part).array())
        }
        compose.onNodeWithText("Cercanos").performClick()
        // The description "Foto de Lucía" appears only once both parts are joined and shown.
        until("Foto de Lucía", description = true)

        compose.onNodeWithText("Perfil").performClick()
        val uri = Uri.parse("content://media/external/images/media/7")
        // Serves the JPEG for the content URI the gallery answers with, so the app can read the
        // picked photo.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { photo.inputStream() }
        compose.onNodeWithText("Cambiar foto").performClick()
        answer(Intent().setData(uri))
        waitFor { peer.frames(OpCode.AVATAR).isNotEmpty() }
        until("Tu foto", description = true)
    }

    @Test
    fun theQrShowsAndScanningOneAddsTheContact() {
        launch()
        compose.onNodeWithText("Perfil").performClick()
        until("Tu código de contacto", description = true)
        val pablo = FakePeer(app, "Pablo", "AA:BB:CC:00:00:02")
        // Opens the scanner and takes a photo, then hands the bitmap back in the "data" extra,
        // where a camera thumbnail arrives. The scroll and the semantic click reach the button
        // even when it sits below the fold.
        val scan = { picture: Bitmap? ->
            compose.onNodeWithText("Escanear código").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            compose.onNodeWithText("Hacer foto").performSemanticsAction(SemanticsActions.OnClick)
            answer(Intent().putExtra("data", picture))
        }
        // A 300 px code holding Pablo's id, name and public key, built with the same helper the
        // app uses to show its own code.
        scan(QRCodeHelper.generateQRCode(QRCodeHelper.buildContactUri(pablo.deviceId, "Pablo", pablo.crypto.getPublicKeyBytes()), 300))
        compose.onNodeWithText("Pablo se ha añadido a tus contactos.").assertExists()
        // Checks that BLEManager stores the contact, not just that the dialog says so.
        waitFor { pablo.deviceId in BLEManager.getInstance(app).acceptedContactIds }
        // The confirmation must be dismissed before the second scan can open the scanner.
        compose.onNodeWithText("OK").performClick()
        // A picture without a contact code is refused, and the user is told.
        scan(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))
        compose.onNodeWithText("No se ha encontrado un código de contacto", substring = true).assertExists()
    }

    @Test
    @Config(qualifiers = "night")
    fun aChatThemeRecoloursThatChat() {
        val peer = launchWithPeer()
        // Makes Lucía a contact so her chat appears in the list to be opened.
        BLEManager.getInstance(app).addContactFromQr(QRContact(peer.deviceId, peer.name, peer.crypto.getPublicKeyBytes()))
        until("Lucía")
        compose.onNodeWithText("Lucía").performClick()
        compose.onNodeWithContentDescription("Opciones").performClick()
        compose.onNodeWithText("Tema y sonido de este chat").performClick()
        compose.onNodeWithText(MilitaryTheme.DEEP_OCEAN.displayName, substring = true).performScrollTo().performClick()
        compose.waitForIdle()
        // The theme is stored per peer device id, so only this chat changes.
        assertEquals(MilitaryTheme.DEEP_OCEAN, ThemeManager.getInstance(app).theme(peer.deviceId))
        // While the chat is open, the status bar takes the theme's dark card colour.
        scenario.onActivity { assertEquals(MilitaryTheme.DEEP_OCEAN.cardBackgroundColor(true).toArgb(), it.window.statusBarColor) }
    }

    @Test
    fun aSoundProfileIsKeptAndPreviewed() {
        // Audio data is written from the player's own thread, so the list must allow concurrent
        // appends.
        val played = CopyOnWriteArrayList<Int>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played += data.size }
        // ShadowAudioTrack keeps its listeners statically, hence the explicit removal once the
        // preview is heard.
        ShadowAudioTrack.addAudioDataListener(listener)
        launch()
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Tono de transmisión").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Militar", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        // Any write at all counts as the preview having played.
        waitFor { played.isNotEmpty() }
        ShadowAudioTrack.removeAudioDataListener(listener)
        // The selected profile is also kept by the sound manager, beyond the preview.
        assertEquals(SoundProfile.MILITARY, SoundEffectsManager.getInstance(app).getCurrentProfile())
    }

    @Test
    fun aReceivedEasterEggTextShowsItsOverlay() {
        val peer = launchWithPeer()
        val me = BLEManager.getInstance(app).localDeviceId
        // The overlay lives about two seconds: the clock moves a frame at a time to see it.
        compose.mainClock.autoAdvance = false
        // Message id 7, addressed to this device and encrypted for it. The plaintext is the bytes
        // 0, -1, -1 followed by the UTF-8 emoji.
        peer.send(OpCode.PRIVATE_ENCRYPTED, 7, me, peer.crypto.encryptPrivateMessage(byteArrayOf(0, -1, -1) + "📞".toByteArray(), me)!!)
        // Each poll moves the frozen clock one frame while the looper runs, so the short-lived
        // overlay is caught while it is showing.
        waitFor { compose.mainClock.advanceTimeByFrame(); compose.onAllNodesWithText("Llamada Walkie-Talkie").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun readAloudSpeaksTheFirstTextAfterAStart() {
        // "Leer mensajes en voz alta" was turned on before this start.
        app.getSharedPreferences("localchat_prefs", 0).edit().putBoolean("read_aloud", true).apply()
        val peer = launchWithPeer()
        // The app creates its engine at start-up; the test waits until the shadow has recorded it.
        waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The system's engine reports ready a moment after it is made.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        // A text with message id 9, addressed to this device.
        peer.sendText(BLEManager.getInstance(app).localDeviceId, "¿Bajas?", 9)
        // The spoken line puts the sender's name and " dice: " before the text.
        waitFor { engine.lastSpokenText == "Lucía dice: ¿Bajas?" }
    }

    @Test
    fun screenshotProtectionHoldsNowAndAtTheNextStart() {
        // Reads FLAG_SECURE from the live window on the main thread and returns the value captured
        // in on.
        val secure = { var on = false; scenario.onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }; on }
        launch()
        compose.onNodeWithText("Perfil").performClick()
        compose.switchOf("Impedir capturas de pantalla").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(secure())
        // Closing, resetting the singletons and launching again stands in for a process restart;
        // the preferences survive because the Application is the same. launch also replaces
        // scenario, so secure reads the new window.
        scenario.close()
        resetSingletons()
        launch()
        assertTrue(secure())
        compose.onNodeWithText("Perfil").performClick()
        compose.switchOf("Impedir capturas de pantalla").performSemanticsAction(SemanticsActions.OnClick)
        // A second toggle clears the flag, showing the switch works both ways.
        assertFalse(secure())
    }

    @Test
    fun automaticUpdatesScheduleTheJobAndACheckShowsItsStatus() {
        launch()
        compose.onNodeWithText("Ajustes").performClick()
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        // On by default, so the start scheduled it; off cancels it, on schedules it again.
        assertEquals(UpdateCheckJob::class.java.name, jobs.allPendingJobs.single().service.className)
        compose.switchOf("Avisar de nuevas versiones").tap()
        assertTrue(jobs.allPendingJobs.isEmpty())
        compose.switchOf("Avisar de nuevas versiones").tap()
        assertEquals(UpdateCheckJob::class.java.name, jobs.allPendingJobs.single().service.className)
        // The test JVM sends HTTPS to this machine (pom.xml), where nothing answers: the check fails and says so.
        compose.onNodeWithText("Buscar actualizaciones").performScrollTo().tap()
        until("No se pudo comprobar la actualización")
    }
}

/*
 * Hosts the app's single Compose screen and ties it to the shared BLEManager singleton. Runtime
 * permissions are checked in onCreate, and the mesh service and location updates start only when
 * every requested permission is granted, either at once or from the permission result callback.
 * While the activity is visible, GPS and network fixes flow through onLocationChanged into
 * BLEManager and its compass; onPause stops both and onResume starts them again. The UI shows
 * onboarding until the "has_seen_onboarding" preference is set. After that, MainAppContent layers
 * a location radar, a peer radar or a private chat over a four-tab bar, depending on which of its
 * state values is non-null.
 */
package com.renvavan.localchat

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.bluetooth.DiscoveredPeer
import com.renvavan.localchat.ui.components.shakeOnNudge
import com.renvavan.localchat.ui.screens.ChatsScreen
import com.renvavan.localchat.ui.screens.LocationRadarScreen
import com.renvavan.localchat.ui.screens.NearbyScreen
import com.renvavan.localchat.ui.screens.PeerRadarScreen
import com.renvavan.localchat.ui.screens.PrivateChatScreen
import com.renvavan.localchat.ui.screens.ProfileScreen
import com.renvavan.localchat.ui.screens.SettingsScreen
import com.renvavan.localchat.ui.screens.WelcomeOnboardingScreen
import com.renvavan.localchat.ui.theme.GlassBottomBar
import com.renvavan.localchat.ui.theme.GlassTabItem
import com.renvavan.localchat.ui.theme.IOSDesign
import com.renvavan.localchat.ui.theme.LocalChatTheme
import com.renvavan.localchat.ui.theme.SystemBars
import com.renvavan.localchat.ui.theme.ThemeManager

/**
 * Acts as its own location listener, so one removeUpdates(this) call in onPause cancels the GPS
 * and network requests together.
 */
class MainActivity : ComponentActivity(), SensorEventListener, LocationListener {
    
    /**
     * Assigned in onCreate before anything reads it; touching it earlier throws
     * UninitializedPropertyAccessException, because it is lateinit.
     */
    lateinit var bleManager: BLEManager
    lateinit var themeManager: ThemeManager
    private lateinit var sensorManager: SensorManager
    private lateinit var locationManager: LocationManager
    private var rotationSensor: Sensor? = null
    
    /**
     * Registered in a property initializer because the Activity Result API must be registered
     * before the activity reaches STARTED. The callback starts the mesh service and location only
     * if every permission in this request was granted; a single denial leaves the service off,
     * although onResume can still start location if fine location alone was granted.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        if (allGranted) {
            startMeshService()
            startSensorsAndLocation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash screen before super.onCreate
        installSplashScreen()
        
        super.onCreate(savedInstanceState)
        
        // Must come before checkAndRequestPermissions, because that call can synchronously run
        // startMeshService and startSensorsAndLocation, which both use bleManager.
        bleManager = BLEManager.getInstance(this)
        
        // Initialize Radar Systems
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Both managers must be set before the permission check, since startSensorsAndLocation
        // calls locationManager straight away when permissions are already held.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        
        // Either starts everything right away or shows the system permission dialog; the result
        // then arrives through permissionLauncher.
        checkAndRequestPermissions()
        
        themeManager = ThemeManager.getInstance(this)
        // The periodic update check, when automatic updates are on (a pending job is kept).
        com.renvavan.localchat.updates.AppUpdateManager.get(this).schedule()
        // The same preferences file is read again in askToIgnoreBatteryOptimizations and written
        // by the onboarding and audio dialog callbacks below.
        val prefs = getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
        
        // Initialize screenshot protection state
        applyScreenshotProtection(prefs.getBoolean("prevent_screenshots", false))
        
        setContent {
            // Track onboarding status via mutable state so we can recompose when it changes
            val hasOnboarded = remember { mutableStateOf(prefs.getBoolean("has_seen_onboarding", false)) }
            
            // Whether the audio setup dialog still has to be shown for the stored revision
            val needsAudioSetup = remember {
                // A revision that was never stored reads as 0 and is passed to needsPresentation
                // as is.
                mutableStateOf(com.renvavan.localchat.audio.AudioSetupPreferences.needsPresentation(
                    prefs.getInt("localchat_audio_setup_revision", 0)
                ))
            }

            LocalChatTheme(
                theme = themeManager.currentTheme,
                darkTheme = isSystemInDarkTheme()
            ) {
                // The outer box paints the global theme background and holds EasterEggOverlay as a
                // sibling, so the overlay is drawn above the content but is not moved by the inner
                // box's shake modifier.
                Box(modifier = Modifier.fillMaxSize().background(themeManager.currentTheme.chatBackgroundColor(isSystemInDarkTheme())), contentAlignment = Alignment.TopStart) {
                    // shakeOnNudge applies only to this inner box, so the onboarding or main
                    // content shakes while the background stays still.
                    Box(modifier = Modifier.fillMaxSize().shakeOnNudge(), contentAlignment = Alignment.TopStart) {
                        if (!hasOnboarded.value) {
                            SystemBars(
                                statusColor = MaterialTheme.colorScheme.background,
                                navigationColor = MaterialTheme.colorScheme.background
                            )
                            // The callback saves the name, then persists the flag, then flips the
                            // state. Setting the flag makes onboarding skip on later launches, and
                            // flipping the state recomposes this branch into MainAppContent
                            // without restarting the activity.
                            WelcomeOnboardingScreen(
                                defaultName = android.os.Build.MODEL ?: "Android Node",
                                onComplete = { chosenName ->
                                    bleManager.setUserName(chosenName)
                                    prefs.edit().putBoolean("has_seen_onboarding", true).apply()
                                    hasOnboarded.value = true
                                }
                            )
                        } else {
                            // Reads the launch intent's "tab" extra, defaulting to 0 (Chats). For
                            // example, an intent with tab=1 opens on Nearby.
                            val targetTab = intent?.getIntExtra("tab", 0) ?: 0
                            MainAppContent(
                                bleManager = bleManager,
                                themeManager = themeManager,
                                initialTab = targetTab,
                                openLocationPicker = intent?.getBooleanExtra("loc", false) ?: false
                            )
                            
                            // Audio setup dialog, until the user closes it
                            if (needsAudioSetup.value) {
                                // Drawn over MainAppContent. onSaved records the presentation in
                                // prefs, so needsPresentation is false on later launches, and it
                                // clears the state to hide the dialog now.
                                com.renvavan.localchat.ui.screens.AudioUpdateSetupDialog(
                                    bleManager = bleManager,
                                    onSaved = {
                                        com.renvavan.localchat.audio.AudioSetupPreferences.markPresented(prefs)
                                        needsAudioSetup.value = false
                                    }
                                )
                            }
                            
                            // Non-blocking update advisory: active only when
                            // the audio dialog isn't on screen
                            com.renvavan.localchat.updates.AutomaticUpdateNotice(
                                enabled = !needsAudioSetup.value,
                                fromNotification = intent?.getBooleanExtra("show_updates", false) ?: false
                            )
                        }
                    }
                    com.renvavan.localchat.ui.components.EasterEggOverlay()
                }
            }
        }
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of this window. onCreate applies the
     * stored "prevent_screenshots" value, which defaults to off.
     */
    fun applyScreenshotProtection(enabled: Boolean) {
        if (enabled) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * isFinishing separates a real exit from a destroy caused by a configuration change. Live
     * spatial broadcasting is stopped only on a real exit, while saveAllToDisk runs on every
     * destroy and any exception it throws is discarded so super.onDestroy still runs.
     */
    override fun onDestroy() {
        if (isFinishing) {
            bleManager.stopLiveSpatialBroadcasting()
        }
        try {
            bleManager.saveAllToDisk()
        } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Pairs with onPause. Compass and location are started on every return to the foreground, so
     * they run only while the activity is visible.
     */
    override fun onResume() {
        super.onResume()
        com.renvavan.localchat.ui.components.EasterEggManager.setForeground(true)
        // Buscar actualizaciones al volver a la app
        com.renvavan.localchat.updates.AppUpdateManager.get(this)
            .checkInBackground()
        // Reactivar los sensores del compás
        bleManager.compassManager.start()
        // Safe to repeat after onCreate's call: requesting updates again with the same listener
        // replaces the earlier request rather than adding a second one.
        startSensorsAndLocation()
    }

    /**
     * Sets the foreground flag to false before super.onPause, which is the reverse of onResume's
     * order.
     */
    override fun onPause() {
        com.renvavan.localchat.ui.components.EasterEggManager.setForeground(false)
        super.onPause()
        // Ahorro de batería: apagar los sensores del compás y el GPS cuando la app no es visible
        bleManager.compassManager.stop()
        locationManager.removeUpdates(this)
    }

    override fun onSensorChanged(event: SensorEvent?) {
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Called for fixes from both GPS and network providers, each at most about once a second.
     * Every fix is passed on unfiltered, so the last one to arrive wins, whichever provider sent
     * it.
     */
    override fun onLocationChanged(location: Location) {
        bleManager.setLastKnownLocation(location)
        // Forward the location to CompassManager
        bleManager.compassManager.onLocationUpdate(location)
    }

    /**
     * Reached from onCreate when permissions are already held, or from the permission callback
     * after a grant.
     */
    private fun startMeshService() {
        MeshService.start(this)
        askToIgnoreBatteryOptimizations()
    }

    /**
     * Pide la exención de optimización de batería.
     * Se pide una sola vez y sólo si aún no está concedida.
     */
    private fun askToIgnoreBatteryOptimizations() {
        val prefs = getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
        // One-time guard: once the system screen has been launched, it is never shown again, even
        // if the user declined it.
        if (prefs.getBoolean("battery_prompt_shown", false)) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // When the app is already exempt, the flag stays unset, so this cheap check simply
            // repeats on later starts.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                // Marcar ANTES de lanzar la pantalla de sistema para que
                // no vuelva a aparecer.
                prefs.edit().putBoolean("battery_prompt_shown", true).apply()
                // Any failure, such as no activity handling this intent, is caught below; the flag
                // has already been written by then.
                startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName")
                    )
                )
            }
        } catch (e: Exception) {
            // No es crítico.
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked here, because this method also runs from onResume
     * regardless of the permission callback. A 1000 ms minimum interval with 0 m minimum distance
     * asks for updates even when the device is still.
     */
    private fun startSensorsAndLocation() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
                // If the GPS request throws, for example on a device without that provider, the
                // catch skips this network request and the seeding below.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, this)
                
                // Seeds BLEManager and the compass with a cached fix, trying GPS first and then
                // network, so they have a position before the first live update. Both may be null
                // on a device that has no cached fix.
                val loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (loc != null) {
                    bleManager.setLastKnownLocation(loc)
                    bleManager.compassManager.onLocationUpdate(loc)
                }
            }
        } catch (e: Exception) {
            // Ignorar
        }
    }

    /**
     * Builds the list by API level: Bluetooth scan, advertise and connect are runtime permissions
     * only from Android 12 (S), and notifications only from Android 13. For example, on Android 11
     * with location granted but RECORD_AUDIO missing, only RECORD_AUDIO is requested, and the
     * service starts only if it is granted.
     */
    private fun checkAndRequestPermissions() {
        val requiredPermissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // Necesario en Android 13+ para mostrar notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        // The launcher only ever receives a non-empty array, so its callback never sees the
        // empty-map case.
        if (missing.isEmpty()) {
            startMeshService()
            startSensorsAndLocation()
        } else {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    companion object {
        private fun isBeforeUptime(deadline: Long): Boolean = SystemClock.uptimeMillis() < deadline

        private fun sendTestMedia(sizeBytes: Int, activity: MainActivity) {
            // Genera un bloque determinista del tamaño pedido.
            val data = ByteArray(sizeBytes) { i -> (i % 251).toByte() }
            android.util.Log.w("LocalChatBLE", "PRUEBA: emitiendo multimedia de $sizeBytes B")
            activity.bleManager.sendMedia(com.renvavan.localchat.bluetooth.MessageType.IMAGE, data, 0.0)
        }

        private fun deleteTestMessages(csv: String, activity: MainActivity) {
            csv.split(",").mapNotNull { it.trim().toIntOrNull() }.forEach { id ->
                android.util.Log.w("LocalChatBLE", "Borrando prueba $id para todos")
                activity.bleManager.deleteMessageRemotely(id, 0L)
            }
        }

        private fun sendPrivateTestMessage(text: String, activity: MainActivity) {
            val match = activity.intent?.getStringExtra("testpeer")
            val peer = activity.bleManager.discoveredPeers.value
                .firstOrNull {
                    it.deviceId != 0L && it.isE2EEReady &&
                        (match == null || it.name.contains(match, ignoreCase = true))
                }
            if (peer != null) {
                android.util.Log.w("LocalChatBLE", "PRUEBA: privado a ${peer.name} (0x${peer.deviceId.toString(16)})")
                activity.bleManager.sendPrivateMessage(text, peer)
            } else {
                android.util.Log.w("LocalChatBLE", "PRUEBA: no hay ningún contacto con cifrado listo")
            }
        }

        private fun triggerTestEasterEgg(text: String, activity: MainActivity) {
            android.util.Log.w("LocalChatBLE", "PRUEBA: efecto especial para '$text'")
            com.renvavan.localchat.ui.components.EasterEggManager.triggerIfApplicable(activity, text)
        }
    }
}

/**
 * Navigation is plain state with no nav library, and overlays take priority in this order:
 * location radar, then peer radar, then private chat, then the tab bar. Opening a layer sets its
 * variable and leaves the lower ones set, so closing a layer reveals whatever lies beneath.
 */
@Composable
fun MainAppContent(bleManager: BLEManager, themeManager: ThemeManager, initialTab: Int = 0, openLocationPicker: Boolean = false) {
    // Tab indices: 0 Chats, 1 Nearby, 2 Profile, 3 Settings. rememberSaveable keeps the tab across
    // activity recreation, but the three overlay states below use plain remember, so after
    // recreation they start empty and the tabs show.
    var selectedTab by rememberSaveable { mutableIntStateOf(initialTab) } // 0: Chats, 1: Cercanos, 2: Perfil, 3: Ajustes
    var activePrivatePeer by remember { mutableStateOf<DiscoveredPeer?>(null) }
    var activeRadarPeer by remember { mutableStateOf<DiscoveredPeer?>(null) }
    // Holds the latitude, longitude and display name passed from PrivateChatScreen's
    // onOpenLocationRadar.
    var activeLocationTarget by remember { mutableStateOf<Triple<Double, Double, String>?>(null) }

    // Cuando se abre un chat privado, las barras del sistema adoptan el tema elegido para ESE
    // contacto; fuera del chat vuelven al tema global.
    // `peerThemeRevision` hace que reaccione si se cambia en caliente.
    themeManager.peerThemeRevision
    // True only when the chat is the top layer. When a radar is open above a chat, the system bars
    // fall back to the global theme.
    val inPrivateChat = activePrivatePeer != null && activeRadarPeer == null && activeLocationTarget == null
    val currentTheme = if (inPrivateChat) {
        // checkNotNull is needed because Kotlin cannot smart-cast a delegated state property, even
        // right after the null test.
        checkNotNull(activePrivatePeer).let { themeManager.theme(it.deviceId) }
    } else {
        themeManager.currentTheme
    }
    val systemDark = isSystemInDarkTheme()
    // Inside a chat, the status bar takes the peer theme's card color; elsewhere it matches the
    // chat background. The navigation bar always uses the card color.
    SystemBars(
        statusColor = if (inPrivateChat) currentTheme.cardBackgroundColor(systemDark)
                   else currentTheme.chatBackgroundColor(systemDark),
        navigationColor = currentTheme.cardBackgroundColor(systemDark)
    )

    val incomingRadarRequest by bleManager.incomingRadarRequest.collectAsState()

    // Avisos del sistema: se muestran como Toast y luego se consumen.
    val systemNotice by bleManager.systemNotice.collectAsState()
    val appContext = LocalContext.current
    // Keyed on the notice value, so the toast is shown once each time the value changes, and
    // consumeSystemNotice then releases it in BLEManager.
    LaunchedEffect(systemNotice) {
        systemNotice?.let {
            Toast.makeText(appContext, it, Toast.LENGTH_LONG).show()
            bleManager.consumeSystemNotice()
        }
    }

    // Popup modal de solicitud de radar
    incomingRadarRequest?.let { peer ->
        AlertDialog(
            onDismissRequest = { bleManager.clearIncomingRadarRequest() },
            confirmButton = {
                TextButton(onClick = { bleManager.respondToRadarRequest(peer, true) }) { Text("Autorizar") }
            },
            dismissButton = {
                TextButton(onClick = { bleManager.respondToRadarRequest(peer, false) }) { Text("Denegar") }
            },
            title = { Text("Solicitud de Telemetría") },
            text = { Text("${peer.name} quiere ver tu posición en vivo. ¿Le das acceso?") }
        )
    }

    // Pantalla Fullscreen de Trayectoria Continua (Location Radar)
    if (activeLocationTarget != null) {
        // Each BackHandler exists only while its branch is composed, so Back closes the top layer
        // first. For example, from chat to peer radar, Back clears activeRadarPeer and the chat
        // shows again.
        BackHandler { activeLocationTarget = null }
        // Read through checkNotNull for the same reason as above, since the delegated state cannot
        // be smart-cast.
        val target = checkNotNull(activeLocationTarget)
        LocationRadarScreen(
            targetLat = target.first,
            targetLon = target.second,
            targetName = target.third,
            bleManager = bleManager,
            onClose = { activeLocationTarget = null }
        )
    }
    // Pantalla Fullscreen de Radar de Proximidad
    else if (activeRadarPeer != null) {
        // Closing the peer radar only clears activeRadarPeer, so a chat that opened it comes back.
        BackHandler { activeRadarPeer = null }
        val peer = checkNotNull(activeRadarPeer)
        PeerRadarScreen(
            peer = peer,
            bleManager = bleManager,
            onClose = { activeRadarPeer = null }
        )
    }
    // Pantalla Fullscreen de Chat Privado
    else if (activePrivatePeer != null) {
        // Closing the chat clears activePrivatePeer, which returns to the tab bar on the tab that
        // was last selected.
        BackHandler { activePrivatePeer = null }
        // Tema propio del contacto; se recompone con `peerThemeRevision` cuando se cambia.
        themeManager.peerThemeRevision
        // The per-peer theme wraps only the chat screen, not the radar screens stacked above it.
        LocalChatTheme(
            theme = themeManager.theme(checkNotNull(activePrivatePeer).deviceId),
            darkTheme = isSystemInDarkTheme()
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                PrivateChatScreen(
                    peer = checkNotNull(activePrivatePeer),
                    bleManager = bleManager,
                    onBack = { activePrivatePeer = null },
                    onOpenRadar = { activeRadarPeer = activePrivatePeer },
                    onOpenLocationRadar = { lat, lon, name ->
                        activeLocationTarget = Triple(lat, lon, name)
                    }
                )
            }
        }
    }
    // Vistas de Navegación Principal
    else {
        // From any tab other than Chats, Back returns to Chats. On Chats, no handler is
        // registered, so Back goes to the system.
        if (selectedTab != 0) {
            BackHandler { selectedTab = 0 }
        }
        val discoveredPeers by bleManager.discoveredPeers.collectAsState()
        // "Pendientes" = solicitudes recibidas que aún no son amistad ni contacto aceptado.
        val pendingCount = remember(discoveredPeers) {
            bleManager.validPeers(discoveredPeers).count { peer ->
                peer.isFriendRequestReceived && !peer.isFriend && !bleManager.acceptedContactIds.contains(peer.deviceId)
            }
        }

        // Ítems del menú inferior.
        // El contador de "Cercanos" muestra las solicitudes de amistad recibidas pendientes.
        val glassItems = listOf(
            GlassTabItem("Chats", Icons.AutoMirrored.Filled.Chat),
            GlassTabItem("Cercanos", Icons.Default.Podcasts, badge = pendingCount),
            GlassTabItem("Perfil", Icons.Default.AccountCircle),
            GlassTabItem("Ajustes", Icons.Default.Settings)
        )

        Box(modifier = Modifier.fillMaxSize()) {
            // El contenido de cada pestaña deja espacio abajo para la tab bar + zona del gesto del sistema,
            // para que el último elemento no quede tapado por los controles.
            val contentBottomSpace = IOSDesign.tabBarHeight +
                WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            // Contenido del Panel Principal
            when (selectedTab) {
                // "New chat" switches to the Nearby tab, where peers can be opened.
                0 -> ChatsScreen(
                    bleManager = bleManager,
                    onOpenChat = { peer -> activePrivatePeer = peer },
                    onNewChat = { selectedTab = 1 },
                    bottomInset = contentBottomSpace
                )
                1 -> NearbyScreen(
                    bleManager = bleManager,
                    onOpenChat = { peer -> activePrivatePeer = peer },
                    onOpenRadar = { peer -> activeRadarPeer = peer },
                    bottomInset = contentBottomSpace
                )
                // Only indices 0 to 3 render content; any other value, such as an out-of-range
                // "tab" extra, leaves the area above the bar empty.
                2 -> ProfileScreen(bleManager = bleManager, themeManager = themeManager, bottomInset = contentBottomSpace)
                // Both Profile and Settings receive themeManager; only these tabs take it.
                3 -> SettingsScreen(bleManager = bleManager, themeManager = themeManager, bottomInset = contentBottomSpace)
            }

            // Barra de pestañas inferior flotante, superpuesta al contenido.
            GlassBottomBar(
                items = glassItems,
                selectedIndex = selectedTab,
                onItemSelected = { selectedTab = it },
                modifier = Modifier.align(Alignment.BottomCenter)
            )
        }
    }
}

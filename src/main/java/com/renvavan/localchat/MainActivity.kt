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
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.renvavan.localchat.bluetooth.BLEManager
import com.renvavan.localchat.ui.components.shakeOnNudge
import com.renvavan.localchat.ui.screens.WelcomeOnboardingScreen
import com.renvavan.localchat.ui.theme.LocalChatTheme
import com.renvavan.localchat.ui.theme.SystemBars
import com.renvavan.localchat.ui.theme.ThemeManager

class MainActivity : ComponentActivity(), SensorEventListener, LocationListener {
    
    lateinit var bleManager: BLEManager
    lateinit var themeManager: ThemeManager
    private lateinit var sensorManager: SensorManager
    private lateinit var locationManager: LocationManager
    private var rotationSensor: Sensor? = null
    
    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which the result API requires. An empty result map counts as all granted, because all() on
     * an empty collection is true.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        // All or nothing: a single denied permission means neither the mesh service nor location
        // starts.
        if (allGranted) {
            startMeshService()
            startSensorsAndLocation()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Install the splash screen before super.onCreate
        installSplashScreen()
        
        super.onCreate(savedInstanceState)
        
        bleManager = BLEManager.getInstance(this)
        
        // Initialize Radar Systems
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        
        checkAndRequestPermissions()
        
        themeManager = ThemeManager.getInstance(this)
        val prefs = getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
        
        // Initialize screenshot protection state
        applyScreenshotProtection(prefs.getBoolean("prevent_screenshots", false))
        
        setContent {
            // Track onboarding status via mutable state so we can recompose when it changes
            val hasOnboarded = remember { mutableStateOf(prefs.getBoolean("has_seen_onboarding", false)) }
            
            // Whether the audio setup dialog still has to be shown for the stored revision
            val needsFolio = remember {
                // A revision that was never stored reads as 0.
                mutableStateOf(com.renvavan.localchat.audio.AudioSetupPreferences.needsPresentation(
                    prefs.getInt("localchat_audio_setup_revision", 0)
                ))
            }

            LocalChatTheme(
                themeMode = themeManager.getCurrentTheme(),
                isDarkTheme = isSystemInDarkTheme()
            ) {
                Box(modifier = Modifier.fillMaxSize().background(themeManager.getCurrentTheme().chatBackgroundColor(isSystemInDarkTheme())), contentAlignment = Alignment.TopStart) {
                    // Only the app content shakes; the overlay at the end sits outside this box,
                    // so it is drawn on top and stays still.
                    Box(modifier = Modifier.fillMaxSize().shakeOnNudge(), contentAlignment = Alignment.TopStart) {
                        if (!hasOnboarded.value) {
                            SystemBars(
                                statusBarColor = MaterialTheme.colorScheme.background,
                                navigationBarColor = MaterialTheme.colorScheme.background
                            )
                            // Offered as the suggested name; the fallback covers a null model
                            // string.
                            WelcomeOnboardingScreen(
                                defaultName = android.os.Build.MODEL ?: "Android Node",
                                onComplete = { chosenName ->
                                    bleManager.setUserName(chosenName)
                                    prefs.edit().putBoolean("has_seen_onboarding", true).apply()
                                    hasOnboarded.value = true
                                }
                            )
                        } else {
                            // Launch extras choose the starting screen. Tab 0 and no map are the
                            // defaults when the extras are absent.
                            val targetTab = intent?.getIntExtra("tab", 0) ?: 0
                            MainAppContent(
                                bleManager = bleManager,
                                themeManager = themeManager,
                                startTabIndex = targetTab,
                                startInShowMap = intent?.getBooleanExtra("loc", false) ?: false
                            )
                            
                            // Audio setup dialog, until the user closes it
                            if (needsFolio.value) {
                                com.renvavan.localchat.ui.screens.AudioUpdateSetupDialog(
                                    bleManager = bleManager,
                                    onClose = { needsFolio.value = false }
                                )
                            }
                            
                            // Non-blocking update advisory: active only when
                            // the audio dialog isn't on screen
                            com.renvavan.localchat.updates.AutomaticUpdateNotice(
                                activationReady = !needsFolio.value,
                                highlightRequested = intent?.getBooleanExtra("show_updates", false) ?: false
                            )
                        }
                    }
                    com.renvavan.localchat.ui.components.EasterEggOverlay()
                }
            }
        }
    }

    /**
     * FLAG_SECURE blocks screenshots and hides the window in the recents preview. It can be
     * toggled on the live window without recreating the activity.
     */
    fun applyScreenshotProtection(enabled: Boolean) {
        if (enabled) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    override fun onDestroy() {
        // Only a real exit stops spatial broadcasting; recreation for a configuration change keeps
        // it running.
        if (isFinishing) {
            bleManager.stopLiveSpatialBroadcasting()
        }
        // The save runs on every destroy, and failures are swallowed so super.onDestroy still
        // runs.
        try {
            bleManager.saveAllToDisk()
        } catch (e: Exception) {}
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        com.renvavan.localchat.ui.components.EasterEggManager.setForeground(true)
        // Buscar actualizaciones al volver a la app
        com.renvavan.localchat.updates.AppUpdateManager.get(this)
            .checkInBackground()
        // Reactivar los sensores del compás
        bleManager.compassManager.start()
        // Runs on every resume, and also after onCreate when permissions are already held.
        // Requesting again with the same listener replaces the earlier request instead of adding a
        // second one.
        startSensorsAndLocation()
    }

    override fun onPause() {
        com.renvavan.localchat.ui.components.EasterEggManager.setForeground(false)
        super.onPause()
        // Ahorro de batería: apagar los sensores del compás cuando la app no es visible
        bleManager.compassManager.stop()
    }

    override fun onSensorChanged(event: SensorEvent?) {
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onLocationChanged(location: Location) {
        bleManager.setLastKnownLocation(location)
        // Forward the location to CompassManager
        bleManager.compassManager.onLocationUpdate(location)
    }

    private fun startMeshService() {
        MeshService.start(this)
        askToIgnoreBatteryOptimizations()
    }

    /**
     * Pide la exención de optimización de batería.
     * Se pide una sola vez y sólo si aún no está concedida.
     */
    private fun askToIgnoreBatteryOptimizations() {
        // Marked before the settings screen opens, so the prompt appears at most once. If
        // startActivity throws, the flag is already set and the prompt is never retried.
        val prefs = getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)
        if (prefs.getBoolean("battery_prompt_shown", false)) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                // Marcar ANTES de lanzar la pantalla de sistema para que
                // no vuelva a aparecer.
                prefs.edit().putBoolean("battery_prompt_shown", true).apply()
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

    private fun startSensorsAndLocation() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Both providers report every 1000 ms with a minimum distance of 0, and each fix
                // arrives in onLocationChanged. The calls share one try block, so if the GPS
                // request throws, the network request is skipped too.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, this)
                
                // Seeds a position before the first live fix, preferring GPS over network. On a
                // device with no cached fix both are null and nothing is pushed.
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

    private fun checkAndRequestPermissions() {
        val requiredPermissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO
        )
        // The Bluetooth runtime permissions exist only from API 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requiredPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
            requiredPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        // Necesario en Android 13+ para mostrar notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requiredPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Only missing permissions are requested. When none are missing, startup proceeds directly
        // with no dialog.
        val missing = requiredPermissions.filter {
            ContextCompat.checkSelfPermission(this, it) != android.content.pm.PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            startMeshService()
            startSensorsAndLocation()
        } else {
            permissionLauncher.launch(missing.toTypedArray())
        }
    }

    companion object {
        /**
         * uptimeMillis does not advance during deep sleep, so the deadline is measured in awake
         * time.
         */
        private fun isBeforeUptime(deadline: Long): Boolean = SystemClock.uptimeMillis() < deadline

        private fun sendTestMedia(sizeBytes: Int, activity: MainActivity) {
            // Genera un bloque determinista del tamaño pedido.
            val data = ByteArray(sizeBytes) { i -> (i % 251).toByte() }
            android.util.Log.w("LocalChatBLE", "PRUEBA: emitiendo multimedia de $sizeBytes B")
            activity.bleManager.sendMedia(com.renvavan.localchat.bluetooth.MessageType.IMAGE, data, 0.0)
        }

        private fun deleteTestMessages(csv: String, activity: MainActivity) {
            // "3, x,7" sends deletions for 3 and 7; entries that are not integers are dropped.
            csv.split(",").mapNotNull { it.trim().toIntOrNull() }.forEach { id ->
                android.util.Log.w("LocalChatBLE", "Borrando prueba $id para todos")
                activity.bleManager.deleteMessageRemotely(id, 0L)
            }
        }

        private fun sendPrivateTestMessage(text: String, activity: MainActivity) {
            val match = activity.intent?.getStringExtra("testpeer")
            val peer = activity.bleManager.discoveredPeers.value
                .firstOrNull {
                    // Takes the first peer with a nonzero id and encryption ready. With no
                    // "testpeer" extra any such peer matches; otherwise the name must contain it,
                    // ignoring case.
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

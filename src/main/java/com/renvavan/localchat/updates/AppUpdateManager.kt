/*
 * Finds out whether a newer build of the app is published by fetching a JSON catalog over HTTPS,
 * keeps the result in SharedPreferences, and exposes the available update, a status text, a busy
 * flag, the automatic setting and the dismissed version as StateFlows. A persisted periodic
 * JobScheduler job and direct callers both reach check, either on the single worker thread through
 * checkInBackground or on the caller's thread, and the atomic checking flag lets only one run at a
 * time. Each accepted catalog raises a stored floor of version codes, so older catalogs are
 * refused later. The cached catalog restores the available update at construction. A notification
 * is posted at most once per version and is cancelled on dismissal, when automatic checks are
 * turned off, or when no update remains.
 */
package com.renvavan.localchat.updates

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.pm.PackageInfoCompat
import com.renvavan.localchat.MainActivity
import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class AppUpdateManager private constructor(private val context: Context) {
    private val prefs = context.getSharedPreferences("localchat_updates", Context.MODE_PRIVATE)
    private val worker = Executors.newSingleThreadExecutor()
    private val checking = AtomicBoolean(false)
    /**
     * Read once at construction, so installedCode and installedName describe the running build for
     * the life of this instance.
     */
    private val installed: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    val installedCode: Long = PackageInfoCompat.getLongVersionCode(installed)
    /**
     * A null versionName falls back to the numeric code, for example "57".
     */
    val installedName: String = installed.versionName ?: installedCode.toString()
    private val _automatic = MutableStateFlow(prefs.getBoolean(KEY_AUTO, true))
    val automatic = _automatic.asStateFlow()
    /**
     * Declared after prefs and installedCode because cachedUpdate reads both during
     * initialization.
     */
    private val _available = MutableStateFlow<AppUpdate?>(cachedUpdate())
    val available = _available.asStateFlow()
    private val _status = MutableStateFlow("")
    val status = _status.asStateFlow()
    private val _busy = MutableStateFlow(false)
    val busy = _busy.asStateFlow()
    /**
     * Zero means nothing dismissed; notifyOnce compares it with >=, so it suppresses no positive
     * version code.
     */
    private val _dismissed = MutableStateFlow(prefs.getLong(KEY_DISMISSED, 0L))
    val dismissed = _dismissed.asStateFlow()

    fun setAutomatic(enabled: Boolean) {
        // The flow is updated before schedule runs because schedule reads _automatic.value to
        // choose between cancelling and scheduling.
        _automatic.value = enabled
        prefs.edit().putBoolean(KEY_AUTO, enabled).apply()
        schedule()
        if (enabled) checkInBackground() else NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    fun dismiss(update: AppUpdate) {
        _dismissed.value = update.versionCode
        prefs.edit().putLong(KEY_DISMISSED, update.versionCode).apply()
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * A job is scheduled only when none with JOB_ID is pending, so repeated calls do not restart
     * the period.
     */
    fun schedule() {
        val scheduler = context.getSystemService(JobScheduler::class.java)
        if (!_automatic.value) scheduler.cancel(JOB_ID)
        else if (scheduler.getPendingJob(JOB_ID) == null) scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, UpdateCheckJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(INTERVAL_MS).setPersisted(true).build()
        )
    }

    /**
     * The single-thread executor queues calls, and any call reaching check while another check
     * runs returns at the compareAndSet.
     */
    fun checkInBackground(force: Boolean = false) { worker.execute { check(force) } }

    /**
     * force=true bypasses both the automatic-off check and the interval throttle.
     */
    fun check(force: Boolean = false) {
        if (!force && !_automatic.value) return
        if (!checking.compareAndSet(false, true)) return
        try {
            val now = System.currentTimeMillis()
            val last = prefs.getLong(KEY_LAST, 0L)
            // A last attempt 3 hours ago gives 10,800,000, which is inside 0 until 43,200,000, so
            // it returns. A negative difference (clock moved back) falls outside the range and the
            // check proceeds. Returning here still runs the finally block.
            if (!force && now - last in 0 until INTERVAL_MS) return
            // Written before the request, so a failed attempt also starts a new interval.
            prefs.edit().putLong(KEY_LAST, now).apply()
            _busy.value = true; _status.value = "Buscando actualizaciones…"
            val connection = URL(CATALOG_URL).openConnection() as HttpsURLConnection
            val body = try {
                connection.connectTimeout = 8_000; connection.readTimeout = 8_000
                // With redirects disabled, a 3xx answer fails the HTTP_OK test below.
                connection.instanceFollowRedirects = false; connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("User-Agent", "LocalChat-Updates/1")
                if (connection.responseCode != HttpsURLConnection.HTTP_OK) throw IllegalStateException("Respuesta inesperada")
                connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream(); val buffer = ByteArray(4096)
                    // The catalog body is capped at 64 KiB.
                    while (true) { val read = input.read(buffer); if (read < 0) break
                        // Throws as soon as the running total would pass MAX_BYTES, so an
                        // oversized body is rejected before it is fully buffered.
                        require(output.size() + read <= UpdateManifest.MAX_BYTES); output.write(buffer, 0, read) }
                    output.toByteArray()
                }
            } finally { connection.disconnect() }
            val json = String(body, Charsets.UTF_8); val manifest = UpdateManifest.parse(json)
            // Defaults to the installed code, so the first catalog may not be older than the
            // running build.
            val highest = prefs.getLong(KEY_HIGHEST, installedCode)
            // Refuse catalogs older than the newest one already seen.
            require(manifest.versionCode >= highest) { "Catálogo antiguo" }
            // An equal versionCode passes the check above, so fetching the same catalog again is
            // accepted.
            prefs.edit().putString(KEY_CATALOG, json).putLong(KEY_HIGHEST, manifest.versionCode).apply()
            _available.value = manifest.takeIf { it.isNewerThan(installedCode, Build.VERSION.SDK_INT) }
            // The installed-version branch is tested first, so an old catalog reports up to date
            // even when its minSdk is too high.
            _status.value = when {
                manifest.versionCode <= installedCode -> "Tienes la última versión disponible."
                manifest.minSdk > Build.VERSION.SDK_INT -> "La nueva versión necesita una versión de Android más reciente."
                else -> "Disponible LocalChat ${manifest.versionName}"
            }
            // A forced check while automatic checks are off updates state but posts nothing.
            if (_automatic.value) _available.value?.let { notifyOnce(it) }
            if (_available.value == null) NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            // Network errors, the size cap, parse errors and the old-catalog check all end here
            // with one message, and available keeps its previous value.
            _status.value = "No se pudo comprobar la actualización. Revisa la conexión e inténtalo de nuevo."
        } finally { _busy.value = false; checking.set(false) }
    }

    /**
     * Any failure while parsing the cached JSON yields null instead of failing construction.
     */
    private fun cachedUpdate() = try { prefs.getString(KEY_CATALOG, null)?.let { UpdateManifest.parse(it) }
        ?.takeIf { it.isNewerThan(installedCode, Build.VERSION.SDK_INT) } } catch (e: Throwable) { null }

    private fun notifyOnce(update: AppUpdate) {
        // Skips a version already notified or dismissed, and any lower one.
        if (prefs.getLong(KEY_NOTIFIED, 0L) >= update.versionCode || _dismissed.value >= update.versionCode) return
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Actualizaciones de LocalChat", NotificationManager.IMPORTANCE_DEFAULT).apply {
            // Returns without recording the version when notifications are off or the channel is
            // blocked, so a later check can still notify.
            description = "Avisos de nuevas versiones disponibles"; setSound(null, null); enableVibration(false) }); val compatManager=NotificationManagerCompat.from(context); if(!compatManager.areNotificationsEnabled()||manager.getNotificationChannel(CHANNEL_ID).importance == NotificationManager.IMPORTANCE_NONE) return
        val intent = PendingIntent.getActivity(context, NOTIFICATION_ID, Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("show_updates", true), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // KEY_NOTIFIED is stored only after notify succeeds, and a SecurityException leaves it
        // unset.
        try { compatManager.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL_ID).setSilent(true).setOnlyAlertOnce(true)
            .setSmallIcon(android.R.drawable.stat_sys_download_done).setContentTitle("LocalChat ${update.versionName} disponible")
            .setContentText("Ver novedades y descargar la actualización").setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(true).build()); prefs.edit().putLong(KEY_NOTIFIED, update.versionCode).apply() }
        catch (e: SecurityException) {}
    }

    /**
     * Returns false when the URL is rejected or no activity can open it. On success it also
     * dismisses the version.
     */
    fun openDownload(update: AppUpdate): Boolean {
        if (!UpdateManifest.isAllowedDownload(update.apkUrl)) return false
        return try { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); dismiss(update); true }
        catch (e: Throwable) { false }
    }

    companion object {
        @Volatile private var instance: AppUpdateManager? = null
        /**
         * Double-checked locking on the volatile field creates one instance, built from the
         * application context.
         */
        fun get(context: Context) = instance ?: synchronized(this) { instance ?: AppUpdateManager(context.applicationContext).also { instance = it } }
        /**
         * INTERVAL_MS is 43,200,000 ms and serves as both the job period and the throttle in
         * check.
         */
        private const val KEY_AUTO = "automatic"; private const val KEY_LAST = "last_attempt"; private const val KEY_HIGHEST = "highest_seen"; private const val KEY_CATALOG = "catalog"; private const val KEY_NOTIFIED = "notified_version"; private const val KEY_DISMISSED = "dismissed_version"; private const val CHANNEL_ID = "localchat_updates"; private const val NOTIFICATION_ID = 41002; private const val JOB_ID = 41001; private val INTERVAL_MS = TimeUnit.HOURS.toMillis(12)
        private const val CATALOG_URL = "https://downloads.example/updates/android/latest.json"
    }
}

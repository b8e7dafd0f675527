/*
 * Holds one app-wide theme choice plus optional per-peer overrides, both loaded from and written
 * back to the same SharedPreferences file. Callers get the single instance through getInstance,
 * then call theme(peerDeviceId), which falls back to the global theme when a peer has no override.
 * Per-peer overrides are stored as one string of id=themeId pairs joined by semicolons. That
 * string is parsed once at construction and rewritten in full on every change. Compose readers can
 * observe currentTheme and peerThemeRevision to recompose after updates.
 */
package com.renvavan.localchat.ui.theme

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * App-wide store for the military theme.
 *
 * - The global theme (default for all chats) is persisted in SharedPreferences.
 * - Per-chat (per peer) overrides are persisted in SharedPreferences and exposed
 *   via a Compose revision counter so UI updates when they change.
 */
class ThemeManager private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("localchat_prefs", Context.MODE_PRIVATE)

    // Global theme
    private val currentThemeState = mutableStateOf(
        MilitaryTheme.fromId(prefs.getString(KEY_GLOBAL_THEME, MilitaryTheme.SYSTEM.id))
    )
    val currentTheme: MilitaryTheme get() = currentThemeState.value

    // peerDeviceId -> theme
    private val peerThemes = mutableMapOf<Long, MilitaryTheme>()
    /**
     * Bumped on each override change, because Compose cannot observe the plain peerThemes map.
     */
    private val peerThemeRevisionState = mutableStateOf(0)
    val peerThemeRevision: Int get() = peerThemeRevisionState.value

    init {
        val raw = prefs.getString(KEY_PEER_THEMES, "").orEmpty()
        // An empty stored string yields one blank entry, which fails the size check. A repeated id
        // keeps its last pair, and an entry with a non-numeric id is skipped.
        raw.split(";").forEach { entry ->
            val parts = entry.split("=")
            if (parts.size == 2) {
                val id = parts[0].toLongOrNull() ?: return@forEach
                peerThemes[id] = MilitaryTheme.fromId(parts[1])
            }
        }
    }

    fun setGlobalTheme(theme: MilitaryTheme) {
        currentThemeState.value = theme
        prefs.edit().putString(KEY_GLOBAL_THEME, theme.id).apply()
    }

    fun theme(peerDeviceId: Long?): MilitaryTheme {
        // Both null and zero mean no peer, so the global theme is returned.
        if (peerDeviceId == null || peerDeviceId == 0L) return currentTheme
        return peerThemes[peerDeviceId] ?: currentTheme
    }

    fun isCustomThemeSet(peerDeviceId: Long): Boolean = peerThemes.containsKey(peerDeviceId)

    fun setCustomTheme(theme: MilitaryTheme?, peerDeviceId: Long) {
        if (peerDeviceId == 0L) return
        if (theme == null) peerThemes.remove(peerDeviceId) else peerThemes[peerDeviceId] = theme
        // Rewrites the whole map each time, so peers 5 and 9 with themes whose ids are x and y are
        // saved as "5=x;9=y".
        prefs.edit().putString(KEY_PEER_THEMES, peerThemes.entries.joinToString(";") { "${it.key}=${it.value.id}" }).apply()
        peerThemeRevisionState.value = peerThemeRevision + 1
    }

    companion object {
        private const val KEY_GLOBAL_THEME = "localchat_theme"
        private const val KEY_PEER_THEMES = "localchat_peer_themes"

        @Volatile
        private var instance: ThemeManager? = null

        fun getInstance(context: Context): ThemeManager {
            // The volatile read skips the lock once an instance exists, and storing the
            // application context keeps no activity alive.
            return instance ?: synchronized(this) {
                instance ?: ThemeManager(context.applicationContext).also { instance = it }
            }
        }
    }
}

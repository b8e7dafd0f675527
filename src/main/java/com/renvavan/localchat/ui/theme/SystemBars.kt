/*
 * Applies the given status and navigation bar colors to the hosting Activity's window from inside
 * composition, and picks light or dark bar icons from each color's luminance. The window is found
 * by walking the view's context chain up to an Activity, and the whole call does nothing in layout
 * previews or when no Activity is found.
 */
package com.renvavan.localchat.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

@Composable
fun SystemBars(statusColor: Color, navigationColor: Color) {
    val view = LocalView.current
    // Preview rendering has no real Activity window, so it returns before any window access.
    if (view.isInEditMode) return
    val window = view.context.activity()?.window ?: return

    // SideEffect runs after every successful composition, so the bars follow the latest arguments
    // on each recomposition.
    SideEffect {
        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = statusColor.toArgb()
            window.navigationBarColor = navigationColor.toArgb()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                window.navigationBarDividerColor = navigationColor.toArgb()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later this stops the system from tinting the bars itself, so
                // the given colors show as passed.
                window.isStatusBarContrastEnforced = false
                window.isNavigationBarContrastEnforced = false
            }
        }
        // Light bar icons are used on bright backgrounds.
        val controller = WindowCompat.getInsetsController(window, view)
        // For example, Color.White has luminance 1.0, so the flag is true, while Color.Black (0.0)
        // sets it false.
        controller.isAppearanceLightStatusBars = statusColor.luminance() > 0.179f
        controller.isAppearanceLightNavigationBars =
            navigationColor.luminance() > 0.179f
    }
}

/**
 * Recurses through ContextWrapper base contexts until it reaches an Activity, returning null when
 * the chain ends first.
 */
private fun Context.activity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.activity()
    else -> null
}

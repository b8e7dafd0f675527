/*
 * Builds a Material 3 color scheme from a MilitaryTheme preset and a dark flag, then wraps content
 * in MaterialTheme. The preset, the dark flag and a default content color are published through
 * composition locals, so descendants can read the preset without it being passed down. The
 * background and surface colors come from the preset's own color functions, called with the same
 * dark flag. Chat bubble text color is chosen separately by bubbleContentColor.
 */
package com.renvavan.localchat.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The active theme preset. */
val LocalMilitaryTheme = staticCompositionLocalOf { MilitaryTheme.SYSTEM }

/** Whether the active theme has a dark background. */
val LocalIsDarkTheme = staticCompositionLocalOf { true }

val NeonBlue = Color(0xFF007AFF)
val DarkBackground = Color(0xFF121212)
val DarkSurface = Color(0xFF1E1E1E)
val NeonGreen = Color(0xFF34C759)

@Composable
fun LocalChatTheme(
    theme: MilitaryTheme = MilitaryTheme.SYSTEM,
    darkTheme: Boolean = true,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        darkTheme -> {
            // Only in dark mode does SYSTEM swap its own accentColor for this fixed accent. The
            // light branch always uses theme.accentColor.
            val accent = if (theme == MilitaryTheme.SYSTEM) Color(0xFF5CD6B2) else theme.accentColor
            darkColorScheme(
                primary = accent,
                onPrimary = Color.White,
                primaryContainer = Color(0xFF164D40),
                onPrimaryContainer = Color(0xFFBCEFD9),
                secondary = theme.secondaryAccentColor,
                secondaryContainer = Color(0xFF164D40),
                onSecondaryContainer = Color(0xFFBCEFD9),
                background = theme.chatBackgroundColor(true),
                onBackground = Color.White,
                surface = theme.cardBackgroundColor(true),
                onSurface = Color(0xFFE9F0F2),
                surfaceVariant = Color(0xFF22323B),
                onSurfaceVariant = Color(0xFFAAB8BE),
                outline = Color(0xFF51616A)
            )
        }
        else -> {
            lightColorScheme(
                primary = theme.accentColor,
                onPrimary = Color.White,
                primaryContainer = Color(0xFFD9F5E7),
                onPrimaryContainer = Color(0xFF00523F),
                secondary = theme.secondaryAccentColor,
                secondaryContainer = Color(0xFFD9F5E7),
                onSecondaryContainer = Color(0xFF00523F),
                background = theme.chatBackgroundColor(false),
                onBackground = Color.Black,
                surface = theme.cardBackgroundColor(false),
                onSurface = Color(0xFF172A31),
                surfaceVariant = Color(0xFFEBF0ED),
                onSurfaceVariant = Color(0xFF607078),
                outline = Color(0xFF81918A)
            )
        }
    }

    // Static locals recompose the whole subtree when a provided value changes, which fits values
    // that change rarely, such as the theme.
    CompositionLocalProvider(
        LocalMilitaryTheme provides theme,
        LocalIsDarkTheme provides darkTheme,
        LocalContentColor provides colorScheme.onSurface
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}

/**
 * Outgoing bubbles in any preset other than SYSTEM get a fixed color. Every other case uses the
 * same colors as onSurface in the two schemes above.
 */
fun MilitaryTheme.bubbleContentColor(dark: Boolean, outgoing: Boolean): Color =
    if (outgoing && this != MilitaryTheme.SYSTEM) {
        // For example, an outgoing CYBERPUNK bubble gets 0xFF241B2B and any other non-SYSTEM
        // outgoing bubble gets white. An incoming bubble with dark = false gets 0xFF172A31.
        if (this == MilitaryTheme.CYBERPUNK) Color(0xFF241B2B) else Color.White
    } else if (dark) Color(0xFFE9F0F2) else Color(0xFF172A31)

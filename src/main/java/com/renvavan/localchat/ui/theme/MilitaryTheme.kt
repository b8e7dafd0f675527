/*
 * Defines a fixed set of selectable chat themes, each with a stable id, two display labels, a
 * subtitle, an icon and a palette of Compose colors. Each color is looked up through a `when` over
 * the entry, so the palettes sit beside the entry list instead of in constructor parameters.
 * Methods that take `dark` return the dark-mode or light-mode variant of a color. The id is the
 * form meant for storage, and fromId turns it back into an entry.
 */
package com.renvavan.localchat.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Ids must stay distinct, because fromId returns the first entry whose id matches. The labels are
 * free Spanish text and are not used in any lookup.
 */
enum class MilitaryTheme(
    val id: String,
    val displayName: String,
    val shortName: String,
    val subtitle: String
) {
    /**
     * SYSTEM is what fromId returns for null or unmatched ids, so renaming or removing it changes
     * that fallback.
     */
    SYSTEM(
        id = "system",
        displayName = "Estándar",
        shortName = "Estándar",
        subtitle = "Estilo nativo claro y oscuro"
    ),
    FESTIVAL_NEON(
        id = "festival_neon",
        displayName = "Festival / Neón Nocturno",
        shortName = "Festival Neón",
        subtitle = "Fucsia neón brillante, cian eléctrico y fondo fiesta club"
    ),
    CYBERPUNK(
        id = "cyberpunk",
        displayName = "Cyberpunk 2077 / Synth",
        shortName = "Cyberpunk",
        subtitle = "Amarillo neón vibrante, sombras violeta y estilo synthwave"
    ),
    SUNSET_VIBES(
        id = "sunset_vibes",
        displayName = "Sunset Vibes / Atardecer",
        shortName = "Sunset Vibes",
        subtitle = "Tonos cálidos atardecer, mandarina y ámbar"
    ),
    FOREST_NATURE(
        id = "forest_nature",
        displayName = "Naturaleza / Montaña",
        shortName = "Naturaleza",
        subtitle = "Verde esmeralda y tonos bosque para senderismo"
    ),
    BLACK_OPS(
        id = "black_ops",
        displayName = "Black Ops / OLED Puro",
        shortName = "Black Ops",
        subtitle = "Negro OLED puro y acentos cian sigilo"
    ),
    NATO_GREEN(
        id = "nato_green",
        displayName = "Verde OTAN / Militar",
        shortName = "Verde Militar",
        subtitle = "Verde oliva militar táctico"
    ),
    DESERT_TAN(
        id = "desert_tan",
        displayName = "Desierto Coyote / Ámbar",
        shortName = "Desierto",
        subtitle = "Tonos tierra y arena coyote"
    ),
    DEEP_OCEAN(
        id = "deep_ocean",
        displayName = "Marina / Sónar Submarino",
        shortName = "Marina",
        subtitle = "Azul abisal de sónar submarino"
    );

    /**
     * Seven of the eight `when` blocks here have no else branch, so the compiler forces a new
     * entry to be added to each of them. Only secondaryAccentColor has an else branch, so a new
     * entry silently reuses its accent there.
     */
    val accentColor: Color
        get() = when (this) {
            // SYSTEM uses packed ARGB longs with a full-opacity alpha byte. The other entries use
            // float RGB channels from 0 to 1, with alpha defaulting to 1f. For example, Color(1f,
            // 0.05f, 0.62f) is fully opaque with red at its maximum.
            SYSTEM -> Color(0xFF00876B)
            FESTIVAL_NEON -> Color(1f, 0.05f, 0.62f)        // Fucsia Neón
            CYBERPUNK -> Color(0.98f, 0.88f, 0.1f)          // Amarillo synth
            SUNSET_VIBES -> Color(0.98f, 0.45f, 0.2f)       // Mandarina cálida
            FOREST_NATURE -> Color(0.18f, 0.78f, 0.45f)     // Verde esmeralda
            BLACK_OPS -> Color(0.15f, 0.72f, 0.85f)         // Cian sigilo
            NATO_GREEN -> Color(0.22f, 0.65f, 0.32f)        // Verde oliva
            DESERT_TAN -> Color(0.85f, 0.58f, 0.24f)        // Ámbar
            DEEP_OCEAN -> Color(0.18f, 0.6f, 0.92f)         // Azul océano
        }

    /**
     * Only FESTIVAL_NEON and CYBERPUNK have a distinct second accent. For the other seven entries
     * the result equals accentColor, so any two-tone styling collapses to one color.
     */
    val secondaryAccentColor: Color
        get() = when (this) {
            FESTIVAL_NEON -> Color(0f, 0.95f, 1f)           // Cian Eléctrico
            CYBERPUNK -> Color(0.75f, 0.2f, 0.95f)          // Neon Violet Synthwave
            else -> accentColor
        }

    /**
     * Each branch chooses between two constants based on `dark`. BLACK_OPS dark is exact black (0,
     * 0, 0).
     */
    fun chatBackgroundColor(dark: Boolean): Color = when (this) {
        SYSTEM -> if (dark) Color(0xFF0B141A) else Color(0xFFF5F7F6)
        FESTIVAL_NEON -> if (dark) Color(0.07f, 0.01f, 0.13f) else Color(0.98f, 0.92f, 0.99f)
        CYBERPUNK -> if (dark) Color(0.05f, 0.02f, 0.08f) else Color(0.98f, 0.97f, 0.9f)
        SUNSET_VIBES -> if (dark) Color(0.08f, 0.03f, 0.03f) else Color(0.99f, 0.95f, 0.93f)
        FOREST_NATURE -> if (dark) Color(0.02f, 0.07f, 0.03f) else Color(0.93f, 0.97f, 0.94f)
        BLACK_OPS -> if (dark) Color(0f, 0f, 0f) else Color(0.94f, 0.95f, 0.97f)
        NATO_GREEN -> if (dark) Color(0.05f, 0.09f, 0.05f) else Color(0.93f, 0.96f, 0.93f)
        DESERT_TAN -> if (dark) Color(0.09f, 0.07f, 0.05f) else Color(0.97f, 0.95f, 0.91f)
        DEEP_OCEAN -> if (dark) Color(0.03f, 0.06f, 0.1f) else Color(0.93f, 0.96f, 0.99f)
    }

    /**
     * For SYSTEM these colors match cardBackgroundColor in both modes. The other entries give the
     * input bar its own tint.
     */
    fun inputBarBackground(dark: Boolean): Color = when (this) {
        SYSTEM -> if (dark) Color(0xFF15232B) else Color.White
        FESTIVAL_NEON -> if (dark) Color(0.13f, 0.02f, 0.22f) else Color(0.94f, 0.86f, 0.96f)
        CYBERPUNK -> if (dark) Color(0.1f, 0.04f, 0.15f) else Color(0.95f, 0.93f, 0.82f)
        SUNSET_VIBES -> if (dark) Color(0.14f, 0.07f, 0.06f) else Color(0.96f, 0.89f, 0.85f)
        FOREST_NATURE -> if (dark) Color(0.05f, 0.12f, 0.06f) else Color(0.87f, 0.94f, 0.88f)
        BLACK_OPS -> if (dark) Color(0.07f, 0.08f, 0.1f) else Color(0.88f, 0.9f, 0.94f)
        NATO_GREEN -> if (dark) Color(0.09f, 0.14f, 0.09f) else Color(0.88f, 0.93f, 0.88f)
        DESERT_TAN -> if (dark) Color(0.14f, 0.11f, 0.08f) else Color(0.93f, 0.9f, 0.84f)
        DEEP_OCEAN -> if (dark) Color(0.06f, 0.1f, 0.16f) else Color(0.86f, 0.91f, 0.97f)
    }

    /**
     * In light mode every entry returns Color.White, so themes differ here only in their dark
     * branch.
     */
    fun cardBackgroundColor(dark: Boolean): Color = when (this) {
        SYSTEM -> if (dark) Color(0xFF15232B) else Color.White
        FESTIVAL_NEON -> if (dark) Color(0.15f, 0.03f, 0.25f) else Color.White
        CYBERPUNK -> if (dark) Color(0.12f, 0.06f, 0.18f) else Color.White
        SUNSET_VIBES -> if (dark) Color(0.16f, 0.09f, 0.08f) else Color.White
        FOREST_NATURE -> if (dark) Color(0.07f, 0.14f, 0.08f) else Color.White
        BLACK_OPS -> if (dark) Color(0.09f, 0.1f, 0.12f) else Color.White
        NATO_GREEN -> if (dark) Color(0.1f, 0.16f, 0.1f) else Color.White
        DESERT_TAN -> if (dark) Color(0.16f, 0.13f, 0.1f) else Color.White
        DEEP_OCEAN -> if (dark) Color(0.08f, 0.13f, 0.2f) else Color.White
    }

    /**
     * FESTIVAL_NEON, CYBERPUNK and SUNSET_VIBES ignore `dark` and repeat their accentColor values
     * as literals. FOREST_NATURE also ignores `dark`, but its green and blue (0.72, 0.4) are lower
     * than its accent's (0.78, 0.45). Editing an accent does not update these bubble colors.
     */
    fun outgoingBubbleColor(dark: Boolean): Color = when (this) {
        SYSTEM -> if (dark) Color(0xFF075E50) else Color(0xFFD9F5E7)
        FESTIVAL_NEON -> Color(1f, 0.05f, 0.62f)
        CYBERPUNK -> Color(0.98f, 0.88f, 0.1f)
        SUNSET_VIBES -> Color(0.98f, 0.45f, 0.2f)
        FOREST_NATURE -> Color(0.18f, 0.72f, 0.4f)
        // Only green depends on the mode: dark gives (0.15, 0.6, 0.75) and light gives (0.15,
        // 0.55, 0.75).
        BLACK_OPS -> Color(0.15f, if (dark) 0.6f else 0.55f, 0.75f)
        NATO_GREEN -> Color(if (dark) 0.22f else 0.2f, if (dark) 0.55f else 0.58f, 0.28f)
        // All three channels switch with the mode: dark gives (0.68, 0.48, 0.24) and light gives
        // (0.78, 0.52, 0.22).
        DESERT_TAN -> Color(if (dark) 0.68f else 0.78f, if (dark) 0.48f else 0.52f, if (dark) 0.24f else 0.22f)
        // The two variants differ only in red: 0.18 in dark mode versus 0.12 in light mode.
        DEEP_OCEAN -> if (dark) Color(0.18f, 0.48f, 0.78f) else Color(0.12f, 0.48f, 0.78f)
    }

    /**
     * Unlike outgoingBubbleColor, every entry here returns separate dark and light colors.
     */
    fun incomingBubbleColor(dark: Boolean): Color = when (this) {
        SYSTEM -> if (dark) Color(0xFF202F37) else Color.White
        FESTIVAL_NEON -> if (dark) Color(0.2f, 0.04f, 0.32f) else Color(0.92f, 0.84f, 0.96f)
        CYBERPUNK -> if (dark) Color(0.18f, 0.1f, 0.26f) else Color(0.93f, 0.9f, 0.78f)
        SUNSET_VIBES -> if (dark) Color(0.22f, 0.12f, 0.11f) else Color(0.94f, 0.87f, 0.82f)
        FOREST_NATURE -> if (dark) Color(0.09f, 0.2f, 0.11f) else Color(0.85f, 0.92f, 0.86f)
        BLACK_OPS -> if (dark) Color(0.12f, 0.14f, 0.18f) else Color(0.87f, 0.89f, 0.93f)
        NATO_GREEN -> if (dark) Color(0.14f, 0.2f, 0.14f) else Color(0.86f, 0.91f, 0.86f)
        DESERT_TAN -> if (dark) Color(0.2f, 0.17f, 0.12f) else Color(0.91f, 0.87f, 0.8f)
        DEEP_OCEAN -> if (dark) Color(0.1f, 0.17f, 0.25f) else Color(0.85f, 0.9f, 0.96f)
    }

    /**
     * Icons are plain string glyphs, mostly emoji, so how they look depends on the font that draws
     * them.
     */
    val icon: String
        get() = when (this) {
            SYSTEM -> "◐"
            FESTIVAL_NEON -> "✨"
            CYBERPUNK -> "⚡"
            SUNSET_VIBES -> "🌅"
            FOREST_NATURE -> "🌿"
            BLACK_OPS -> "🕶"
            NATO_GREEN -> "🛡"
            DESERT_TAN -> "🏜"
            DEEP_OCEAN -> "🌊"
        }

    /**
     * values() builds a new array on each call, and find scans it in declaration order. The id
     * match is exact and case-sensitive.
     */
    companion object {
        // Unknown or missing ids fall back to SYSTEM
        fun fromId(id: String?): MilitaryTheme = values().find { it.id == id } ?: SYSTEM
    }
}

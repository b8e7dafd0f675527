package com.renvavan.localchat.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Colores y medidas aproximadas de las apps de iOS (pantallas grouped, tab bar, separadores). */
object IOSDesign {

    /**
     * Sizes are in dp, so they scale with screen density rather than raw pixels. The separator
     * colours pack alpha in the top byte: 0x24 is about 14% opacity, 0x1F about 12%.
     */
    val rowHeight: Dp = 64.dp
    val sectionCorner: Dp = 20.dp
    val screenPadding: Dp = 16.dp
    val tabBarHeight: Dp = 80.dp

    /** Fondo de secciones (celdas agrupadas). */
    fun groupedCard(theme: MilitaryTheme, dark: Boolean): Color =
        theme.cardBackgroundColor(dark)

    /** Fondo general de pantalla agrupada. */
    fun groupedBackground(theme: MilitaryTheme, dark: Boolean): Color =
        theme.chatBackgroundColor(dark)

    /** Separador iOS (línea suave). */
    fun separator(dark: Boolean): Color =
        if (dark) Color(0x243E535E) else Color(0x1F607078)

    /** Texto principal tipo iOS (títulos). */
    fun label(dark: Boolean): Color = if (dark) Color.White else Color.Black

    /** Texto secundario tipo iOS (subtítulos). */
    fun secondaryLabel(dark: Boolean): Color =
        if (dark) Color(0xFFAAB8BE) else Color(0xFF607078)
}

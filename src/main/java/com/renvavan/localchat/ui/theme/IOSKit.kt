/*
 * Provides iOS-style Compose pieces that read dark mode from LocalIsDarkTheme and colours from
 * LocalMilitaryTheme through IOSDesign, so they follow the active theme without extra parameters.
 * Screens nest them: InsetSection draws the rounded card and hands its ColumnScope to the caller,
 * who fills it with InsetRow entries divided by RowSeparator, choosing a separator inset that
 * matches whether the rows carry icons.
 */
package com.renvavan.localchat.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Interruptor iOS: verde al activarse, gris apagado, pulgar blanco. */
@Composable
fun IOSSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Borders are transparent in both states, so only the track colour shows on versus off; the
    // checked value stays with the caller.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = Color(0xFF34C759), checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White, uncheckedTrackColor = Color(0xFF8E8E93).copy(alpha = 0.35f), uncheckedBorderColor = Color.Transparent
        )
    )
}

/** Sección agrupada (inset grouped): cabecera opcional, tarjeta redondeada y pie opcional. */
@Composable
fun InsetSection(header: String? = null, footer: String? = null, content: @Composable ColumnScope.() -> Unit) {
    val dark = LocalIsDarkTheme.current
    // The screen padding sits outside the header, card and footer alike, so all three share one
    // left edge before their own 16dp insets.
    Column(Modifier.fillMaxWidth().padding(horizontal = IOSDesign.screenPadding)) {
        header?.let {
            // Headers are uppercased here, unlike SectionHeader, which shows its title as given.
            Text(it.uppercase(), Modifier.padding(start = 16.dp, bottom = 6.dp), color = IOSDesign.secondaryLabel(dark), fontSize = 13.sp)
        }
        // Clip comes before background so the fill follows the rounded corners; the children are
        // placed in this Column's scope.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(IOSDesign.sectionCorner))
                .background(IOSDesign.groupedCard(LocalMilitaryTheme.current, dark)),
            content = content
        )
        footer?.let {
            Text(it, Modifier.padding(start = 16.dp, end = 16.dp, top = 6.dp), color = IOSDesign.secondaryLabel(dark), fontSize = 13.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * Fila de una sección: icono opcional en un cuadro de 29dp (16 + 29 + 12 = 57dp, el inset del
 * separador tras estas filas), título y subtítulo, valor, elemento final y chevron.
 */
@Composable
fun InsetRow(
    title: String,
    subtitle: String? = null,
    iconVector: ImageVector? = null,
    iconTint: Color = LocalMilitaryTheme.current.accentColor,
    value: String? = null,
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    val dark = LocalIsDarkTheme.current
    // clickable sits before the padding, so the whole row including its padding is the touch
    // target; with no onClick the row gets no click handling at all.
    Row(
        Modifier.fillMaxWidth().heightIn(min = IOSDesign.rowHeight)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Without an icon, the text starts right after the 16dp start padding, so separators under
        // such rows use the default inset.
        iconVector?.let {
            Box(Modifier.size(29.dp).clip(RoundedCornerShape(7.dp)).background(iconTint), contentAlignment = Alignment.Center) {
                Icon(it, null, Modifier.size(18.dp), tint = Color.White)
            }
            Spacer(Modifier.width(12.dp))
        }
        // The weighted column takes the leftover width, pushing value, trailing content and
        // chevron to the end edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = IOSDesign.label(dark), fontSize = 17.sp)
            subtitle?.let { Text(it, color = IOSDesign.secondaryLabel(dark), fontSize = 13.sp, lineHeight = 17.sp) }
        }
        // The value is measured before the weighted column, so a long value squeezes the title
        // rather than wrapping onto a second line.
        value?.let { Spacer(Modifier.width(8.dp)); Text(it, color = IOSDesign.secondaryLabel(dark), fontSize = 17.sp, maxLines = 1) }
        trailing?.let { Spacer(Modifier.width(8.dp)); it() }
        if (showChevron) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(22.dp), tint = IOSDesign.secondaryLabel(dark).copy(alpha = 0.7f))
        }
    }
}

/** Línea fina entre filas, a `inset` del borde izquierdo. */
@Composable
fun RowSeparator(inset: Dp = 16.dp) {
    // Padding before height and background means the line is drawn only from the inset to the
    // right edge.
    Box(Modifier.fillMaxWidth().padding(start = inset).height(0.5.dp).background(IOSDesign.separator(LocalIsDarkTheme.current)))
}

/** Título grande de pantalla con subtítulo opcional. */
@Composable
fun LargeTitle(title: String, subtitle: String? = null) {
    val dark = LocalIsDarkTheme.current
    Column(Modifier.fillMaxWidth().padding(horizontal = IOSDesign.screenPadding, vertical = 8.dp)) {
        Text(title, color = IOSDesign.label(dark), fontSize = 34.sp, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, color = IOSDesign.secondaryLabel(dark), fontSize = 15.sp) }
    }
}

/** Cabecera de sección de una lista. */
@Composable
fun SectionHeader(title: String) {
    Text(
        title,
        modifier = Modifier.padding(horizontal = IOSDesign.screenPadding, vertical = 6.dp),
        color = IOSDesign.secondaryLabel(LocalIsDarkTheme.current),
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Botón principal a todo el ancho, relleno de color. */
@Composable
fun IOSPrimaryButton(text: String, modifier: Modifier = Modifier, color: Color = LocalMilitaryTheme.current.accentColor, onClick: () -> Unit) {
    // The caller's modifier wraps the full width and fixed 50dp height applied here.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)
    ) { Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
}

/** Superficie de hoja modal con esquinas redondeadas y fondo agrupado. */
@Composable
fun SheetContainer(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping before the background rounds the fill's corners; the caller's modifier wraps both.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(IOSDesign.groupedBackground(LocalMilitaryTheme.current, LocalIsDarkTheme.current)),
        content = content
    )
}

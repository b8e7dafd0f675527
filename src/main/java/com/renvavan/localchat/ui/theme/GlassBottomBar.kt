/*
 * Draws a floating tab bar: a translucent, card-coloured strip with a hairline on top and one
 * equal-width column per item holding an icon, an optional count badge and a label. Colours come
 * from LocalMilitaryTheme and LocalIsDarkTheme through IOSDesign. selectedIndex only picks the
 * accent tint and label weight, and taps just report the index back through onItemSelected, so the
 * caller owns the selection.
 */
package com.renvavan.localchat.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Barra de pestañas translúcida que flota sobre el contenido: tabBarHeight más el inset de la
 * barra de navegación, que es justo lo que reserva el contenido. Badge rojo si item.badge > 0.
 */
@Composable
fun GlassBottomBar(items: List<GlassTabItem>, selectedIndex: Int, onItemSelected: (Int) -> Unit, modifier: Modifier = Modifier) {
    val theme = LocalMilitaryTheme.current
    val dark = LocalIsDarkTheme.current
    // The background is applied before the navigation-bar inset padding, so the translucent fill
    // runs under the system bar while the tabs sit above it.
    Column(modifier.fillMaxWidth().background(IOSDesign.groupedCard(theme, dark).copy(alpha = 0.9f)).windowInsetsPadding(WindowInsets.navigationBars)) {
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(IOSDesign.separator(dark)))
        Row(Modifier.fillMaxWidth().height(IOSDesign.tabBarHeight), verticalAlignment = Alignment.CenterVertically) {
            items.forEachIndexed { i, item ->
                val tint = if (i == selectedIndex) theme.accentColor else IOSDesign.secondaryLabel(dark)
                Column(
                    Modifier.weight(1f).fillMaxHeight()
                        .clickable(remember { MutableInteractionSource() }, indication = null) { onItemSelected(i) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Box {
                        Icon(item.icon, contentDescription = item.label, modifier = Modifier.size(26.dp), tint = tint)
                        if (item.badge > 0) {
                            // Anchored to the icon's top-end and pushed 8dp right and 4dp up; the
                            // 18dp minimum keeps a one-digit count round, while longer counts
                            // widen the box, with 4dp side padding, into a pill.
                            Box(
                                Modifier.align(Alignment.TopEnd).offset(x = 8.dp, y = (-4).dp).sizeIn(minWidth = 18.dp, minHeight = 18.dp)
                                    .clip(CircleShape).background(Color(0xFFFF3B30)).padding(horizontal = 4.dp),
                                contentAlignment = Alignment.Center
                            ) { Text("${item.badge}", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    // The selected tab changes label weight as well as colour, so selection is
                    // visible even when the tints are close.
                    Text(item.label, color = tint, fontSize = 11.sp, fontWeight = if (i == selectedIndex) FontWeight.SemiBold else FontWeight.Medium)
                }
            }
        }
    }
}

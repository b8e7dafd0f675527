/*
 * Lays out a picker sheet's body as a title, then a scrollable list of caller-supplied content,
 * then a "Listo" button that calls onDismiss. It emits its children into the ColumnScope the sheet
 * passes in, so the weight modifier on the list works against that sheet's height.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renvavan.localchat.ui.theme.IOSPrimaryButton

/**
 * dark picks the title color: white when true, black otherwise.
 */
internal class PickerSheetContainerContent(
    private val dark: Boolean,
    private val title: String,
    private val onDismiss: () -> Unit,
    private val content: @Composable ColumnScope.() -> Unit,
) {
    /**
     * sheetScope must be the scope of the Column these children are placed in, or the weight has
     * no effect.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 10.dp),
            color = if (dark) Color.White else Color.Black,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // The scrollable list takes the remaining sheet height without forcing it to fill
        val listMod = with(sheetScope) {
            // weight is an extension on ColumnScope, so the sheet's scope is brought in as
            // receiver to build it.
            Modifier.weight(1f, false)
        }.verticalScroll(rememberScrollState())
        // Putting weight before verticalScroll caps the list height, so long content scrolls
        // instead of pushing the button off the sheet.
        Column(modifier = listMod) {
            content()
        }
        Spacer(Modifier.height(12.dp))
        // The button stays below the list, so it remains visible however long the content is.
        IOSPrimaryButton(
            "Listo",
            Modifier.padding(horizontal = 16.dp),
            onClick = onDismiss,
        )
        // Bottom spacing keeps the button off the sheet's edge.
        Spacer(Modifier.height(16.dp))
    }
}

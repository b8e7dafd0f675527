/*
 * Draws a fixed message as a lazy-list item for when no other people are detected, with its text
 * color chosen by the dark flag.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvavan.localchat.ui.theme.IOSDesign

internal class NoNearbyText(
    private val dark: Boolean,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        // The horizontal padding is 4dp more than IOSDesign.screenPadding, so this text sits
        // further in than the header rows.
        Text(
            "No se detectan otras personas en la red.",
            modifier = Modifier.padding(horizontal = IOSDesign.screenPadding + 4.dp, vertical = 8.dp),
            color = IOSDesign.secondaryLabel(dark),
            fontSize = 14.sp,
        )
    }
}

/*
 * Location tap callback that first stores the coordinates and title as a Triple in the active
 * radar state, then forwards them to the navigation callback; when that callback is null, only the
 * state changes.
 */
package com.renvavan.localchat.ui.screens

import androidx.compose.runtime.MutableState

internal class NavigateLocationCallback(
    private val onNavigateLocation: ((Double, Double, String) -> Unit)?,
    private val activeLocationRadar: MutableState<Triple<Double, Double, String>?>
) : Function3<Double, Double, String, Unit> {
    override fun invoke(latitude: Double, longitude: Double, title: String) {
        activeLocationRadar.value = Triple(latitude, longitude, title)
        onNavigateLocation?.invoke(latitude, longitude, title)
    }
}

/*
 * Click handler that forwards the coordinates and title to the navigation callback, doing nothing
 * unless both latitude and longitude are present.
 */
package com.renvavan.localchat.ui.components

private class LocationNavigateClick(
    private val lat: Double?,
    private val lon: Double?,
    private val onNavigateLocation: ((Double, Double, String) -> Unit)?,
    private val locationTitle: String,
) : () -> Unit {
    override fun invoke() {
        if (lat != null && lon != null) onNavigateLocation?.invoke(lat, lon, locationTitle)
    }
}

/*
 * Click handler that passes non-null coordinates and the title to the navigation callback; a null
 * callback makes the click a no-op.
 */
package com.renvavan.localchat.ui.components

private class LocationNavigateUnchecked(
    private val lat: Double,
    private val lon: Double,
    private val onNavigateLocation: ((Double, Double, String) -> Unit)?,
    private val locationTitle: String,
) : () -> Unit {
    override fun invoke() {
        onNavigateLocation?.invoke(
            lat,
            lon,
            locationTitle,
        )
    }
}

/*
 * Closed set of easter-egg effects; only Hearts (with an emoji) and Duck (with a sound flag) carry
 * data.
 */
package com.renvavan.localchat.ui.components

sealed class EasterEggType {
    data class Hearts(val emoji: String) : EasterEggType()
    data class Duck(val playSound: Boolean) : EasterEggType()
    data object Confetti : EasterEggType()
    data object ShootingStars : EasterEggType()
    data object WalkieRing : EasterEggType()
    data object Nudge : EasterEggType()
}

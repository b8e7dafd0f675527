/*
 * Negates a height, as an (Int) -> Int object that callers can pass around.
 */
package com.renvavan.localchat.ui.screens

/**
 * Maps a full height to its negation, e.g. 3 becomes -3.
 */
internal object NegateFullHeight : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int = -fullHeight
}

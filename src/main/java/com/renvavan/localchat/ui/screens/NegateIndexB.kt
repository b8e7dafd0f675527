package com.renvavan.localchat.ui.screens

/**
 * Maps an index to its negation, e.g. 3 becomes -3.
 */
internal object NegateIndexB : (Int) -> Int {
    override fun invoke(index: Int): Int = -index
}

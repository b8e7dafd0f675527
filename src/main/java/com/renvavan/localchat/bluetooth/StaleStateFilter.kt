/*
 * True for entries whose value is strictly below corte; equal values return false.
 */
package com.renvavan.localchat.bluetooth

internal class StaleStateFilter(
    private val corte: Long
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Long>): Boolean = it.value < corte
}

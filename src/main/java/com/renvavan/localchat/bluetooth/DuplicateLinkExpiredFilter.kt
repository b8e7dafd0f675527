/*
 * True when ahora minus the entry's value exceeds manager.CUARENTENA_MS; a difference exactly
 * equal returns false.
 */
package com.renvavan.localchat.bluetooth

internal class DuplicateLinkExpiredFilter(
    private val ahora: Long,
    private val manager: BLEManager
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(it: Map.Entry<String, Long>): Boolean = ahora - it.value > manager.CUARENTENA_MS
}

/*
 * Predicate over discovered-peer map entries, fixed to one `now` timestamp at construction, that
 * picks anonymous "addr:" entries with deviceId 0 whose lastSeen is more than 90 s older than
 * `now`.
 */
package com.renvavan.localchat.bluetooth

/** Selecciona pares anónimos (clave "addr:") que no se han visto en los últimos 90 s. */
internal class StaleAnonymousPeerFilter(
    private val now: Long
) : (MutableMap.MutableEntry<String, DiscoveredPeer>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<String, DiscoveredPeer>): Boolean {
        val (key, peer) = entry
        // Only entries without a deviceId, unseen for over 90 000 ms; exactly 90 000 does not
        // match.
        return key.startsWith("addr:") && peer.deviceId == 0L && now - peer.lastSeen > 90_000L
    }
}

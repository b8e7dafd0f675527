package com.renvavan.localchat.bluetooth

import java.util.Locale

/** Busca un par anónimo (clave "addr:") cuyo nombre abreviado sea prefijo del nombre real. */
internal class FindOrCreatePeerMatcher(
    private val realName: String
) : (MutableMap.MutableEntry<String, DiscoveredPeer>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<String, DiscoveredPeer>): Boolean {
        val (key, value) = entry
        // realName is used as given against a lowercased name, e.g. "al" matches "alberto";
        // one-character names never match.
        return key.startsWith("addr:") && value.deviceId == 0L &&
            value.name.trim().lowercase(Locale.ROOT).let { anonymousName ->
                anonymousName.length >= 2 && realName.startsWith(anonymousName)
            }
    }
}

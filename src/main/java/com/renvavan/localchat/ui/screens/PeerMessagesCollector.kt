package com.renvavan.localchat.ui.screens

import com.renvavan.localchat.bluetooth.DiscoveredPeer
import kotlinx.coroutines.flow.FlowCollector

class PeerMessagesCollector(private val collector: FlowCollector<List<*>>,
    private val peer: DiscoveredPeer) : FlowCollector<Map<Long, List<*>>> {
    override suspend fun emit(value: Map<Long, List<*>>) {
        // Mensajes de este peer, o lista vacía si no hay ninguno
        // Messages are keyed by deviceId. A peer with no entries still emits an empty list, so the
        // UI gets an update.
        val peerMessages = value.get(peer.deviceId) ?: emptyList<Any?>()
        this@PeerMessagesCollector.collector.emit(peerMessages)
    }
}

/*
 * Function wrapper forwarding each (seq, data) call unchanged to manager.sendLiveVoiceChunk.
 */
package com.renvavan.localchat.bluetooth

internal class LiveVoiceChunkSender(
    private val manager: BLEManager
) : (Int, ByteArray) -> Unit {
    override fun invoke(seq: Int, data: ByteArray) {
        manager.sendLiveVoiceChunk(seq, data)
    }
}

/*
 * Holds incoming voice notes in arrival order, keyed by message id. Offering an id that is already
 * queued replaces its bytes in place, and next hands out the oldest note.
 */
package com.renvavan.localchat.audio

/**
 * Cola FIFO de notas de voz entrantes. Solo se toca desde el hilo principal.
 */
class IncomingVoiceQueue {
    class Entry(val id: String, val data: ByteArray)

    private val entries = ArrayDeque<Entry>()

    fun offer(messageId: String, audioData: ByteArray, currentlyPlayingId: String?) {
        // La nota que ya suena no se vuelve a encolar.
        if (messageId == currentlyPlayingId) return
        // A note re-sent as more chunks arrive keeps its place and takes the newer bytes.
        val index = entries.indexOfFirst { it.id == messageId }
        if (index >= 0) entries[index] = Entry(messageId, audioData) else entries.addLast(Entry(messageId, audioData))
    }

    /**
     * Removes and returns the oldest note; null when the queue is empty.
     */
    fun next(): Entry? = entries.removeFirstOrNull()

    fun clear() = entries.clear()
}

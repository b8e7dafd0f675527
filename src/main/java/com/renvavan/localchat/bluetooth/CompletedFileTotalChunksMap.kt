package com.renvavan.localchat.bluetooth

/** Conserva como máximo 60 entradas, descartando las insertadas primero. */
class CompletedFileTotalChunksMap : LinkedHashMap<String, Int>(64, 0.75f, false) {
    /**
     * Insertion order, not access order: re-putting an existing key keeps its old position.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Int>?): Boolean = size > 60
}

package com.renvavan.localchat.bluetooth

/** Conserva como máximo 60 entradas, descartando las insertadas primero. */
class CompletedFilesMap : LinkedHashMap<String, Boolean>(64, 0.75f, false) {
    /**
     * Eviction runs after an insert, so the 61st distinct key drops the oldest.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 60
}

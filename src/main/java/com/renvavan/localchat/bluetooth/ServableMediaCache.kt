package com.renvavan.localchat.bluetooth

/** Caché en orden de acceso que conserva como máximo 6 ficheros servibles. */
class ServableMediaCache :
    LinkedHashMap<Int, ServableFile>(8, 0.75f, true) {
    /**
     * Access order: get() refreshes an entry, so the least recently used goes when a seventh
     * arrives.
     */
    override fun removeEldestEntry(
        eldest: MutableMap.MutableEntry<Int, ServableFile>?
    ): Boolean = size > 6
}

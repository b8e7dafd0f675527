/*
 * Factory that ignores its String argument and returns a new, empty ConcurrentHashMap on every
 * call.
 */
package com.renvavan.localchat.bluetooth

import java.util.concurrent.ConcurrentHashMap

internal object OrphanMapFactory : (String) -> MutableMap<Int, ByteArray> {
    override fun invoke(it: String): MutableMap<Int, ByteArray> = ConcurrentHashMap<Int, ByteArray>()
}

package com.renvavan.localchat.bluetooth

/** Un ARCHIVO servible: su origen y sus trozos por índice. */
data class ServableFile(val originId: Long, val chunks: Map<Int, ByteArray>)

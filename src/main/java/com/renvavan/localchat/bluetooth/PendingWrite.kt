package com.renvavan.localchat.bluetooth

/** Una trama SALIENTE encolada con su prioridad. */
internal class PendingWrite(val priority: OutboundWritePriority, val data: ByteArray)

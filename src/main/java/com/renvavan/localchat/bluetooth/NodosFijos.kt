package com.renvavan.localchat.bluetooth

object NodosFijos {
    /**
     * Compile-time constant: callers inline it, so a change needs them recompiled.
     */
    const val PREFIJO = "LCX-" // ¡Asegúrate de que esto sea "LCX-"!
}

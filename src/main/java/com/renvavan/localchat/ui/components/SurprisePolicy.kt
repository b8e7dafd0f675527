package com.renvavan.localchat.ui.components

/**
 * Decide si un mensaje lanza una sorpresa (el patito o la lluvia de estrellas) y evita
 * lanzar otra antes de que pase la ventana desde la última.
 */
class SurprisePolicy {
    enum class Kind { DUCK, STARS }

    private var lastStartedAt: Long? = null

    /**
     * @param foreground si la pantalla está delante; en segundo plano no se lanza nada.
     * @param now instante actual, en milisegundos.
     * @return qué hay que lanzar, o null si en esta pasada no toca.
     */
    fun accept(text: String, foreground: Boolean, now: Long): Kind? {
        // Text that does not match returns before the window check.
        val kind = kind(text) ?: return null
        if (!foreground) return null
        val last = lastStartedAt
        // For example, after a surprise started at 1000, a call at 3400 is refused and one at 3500
        // is accepted.
        if (last != null && now - last < WINDOW_MS) return null
        lastStartedAt = now
        return kind
    }

    companion object {
        // Tiempo mínimo entre dos sorpresas, en milisegundos.
        const val WINDOW_MS = 2500L

        /** Solo cuenta si el mensaje es el emoji entero, de una a tres veces: no un pato en medio de una frase. */
        fun kind(text: String): Kind? {
            val body = text.trim()
            // The trim allows surrounding whitespace. Four or more repeats, or a mix of the two
            // strings, return null.
            for (n in 1..3) if (body == "\uD83E\uDD86".repeat(n)) return Kind.DUCK
            for (n in 1..3) if (body == "\uD83C\uDF20".repeat(n)) return Kind.STARS
            return null
        }
    }
}

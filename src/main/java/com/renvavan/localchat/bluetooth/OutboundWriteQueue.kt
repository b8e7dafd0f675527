package com.renvavan.localchat.bluetooth

/**
 * Cola de escrituras salientes POR ARISTA: una cola independiente por dirección, ordenada por prioridad DENTRO
 * de la arista, con control de backlog en BYTES pendientes.
 *
 * NO está sincronizada: TODO el acceso a una arista debe ir serializado por el dueño. Sin dependencias Android.
 */
class OutboundWriteQueue {

    /**
     * Cola de UNA arista con ORDEN INCREMENTAL (sin re-ordenar la cola entera en cada inserción): por prioridad,
     * estable (entre iguales queda la más vieja delante). `head` avanza en `pop()` sin RECOLOCAR (barato).
     */
    private class Link {
        // `pop()` deja la casilla a null (referencia ya no retenida); por eso el tipo es `PendingWrite?` aunque un
        // `add()` no meta nunca nulls. Se compacta el prefijo consumido antes de acumular índices muertos.
        val items = ArrayList<PendingWrite?>()
        var head = 0
        var bytes = 0

        /**
         * Counts live items only; the consumed null slots before head are excluded.
         */
        val count get() = items.size - head
        fun isEmpty() = head >= items.size

        /** Posición donde insertar [p] en el rango VIVO [head,fin): antes de la primera casilla cuya prioridad ordena después de [p]. */
        fun insertionIndex(p: OutboundWritePriority): Int {
            // Searches only the live range, because slots before head are null after pop.
            var lo = head
            var hi = items.size
            while (lo < hi) {
                val mid = lo + (hi - lo) / 2
                // Strict less-than puts an equal priority after the existing ones, which keeps
                // equal-priority writes in arrival order.
                if (p < items[mid]!!.priority) {
                    hi = mid
                } else {
                    lo = mid + 1
                }
            }
            return lo
        }

        fun push(item: PendingWrite) {
            items.add(insertionIndex(item.priority), item)
            bytes += item.data.size
        }

        /** Expulsa desde el FINAL de la cola hasta quedar bajo el tope o vaciar el rango vivo. Devuelve bytes soltados. */
        fun trim(cap: Int): Int {
            var dropped = 0
            // This can drop the item just pushed: a single frame larger than CAP_BYTES is
            // discarded at once and its size returned.
            while (bytes > cap && items.size > head) {
                val out = items.removeAt(items.size - 1)!! // la última posición (la menor prioridad vigente)
                bytes -= out.data.size
                dropped += out.data.size
            }
            return dropped
        }

        fun peek(): ByteArray? = if (head >= items.size) null else items[head]!!.data

        /** Saca la cabeza y compacta el prefijo consumido cuando crece (evita fuga de índices muertos). */
        fun pop(): ByteArray? {
            if (head >= items.size) return null
            val w = items[head]!!
            items[head] = null // suelta la referencia YA, no al compactar
            head++
            bytes -= w.data.size
            // Compacts once more than 32 slots are consumed and they make up at least half the
            // list; for example, head 40 with 80 items removes 40.
            if (head > 32 && head * 2 >= items.size) {
                repeat(head) { items.removeAt(0) }
                head = 0
            }
            return w.data
        }
    }

    /**
     * One Link per address key; a key exists only while its link holds pending writes.
     */
    private val links = HashMap<String, Link>()

    /**
     * Encola [data] por [link] con [priority] y, si la arista sobrepasa [CAP_BYTES], expulsa DESDE EL FINAL hasta
     * que queda bajo el tope. Devuelve los bytes soltados (0 si cupo).
     */
    fun enqueue(data: ByteArray, link: String, priority: OutboundWritePriority): Int {
        val l = links.getOrPut(link) { Link() }
        l.push(PendingWrite(priority, data))
        val dropped = l.trim(CAP_BYTES)
        // An emptied link is removed, so activeLinks only lists links with backlog.
        if (l.isEmpty()) links.remove(link)
        return dropped
    }

    /** La trama EN CURSO de [link] (la de mayor prioridad pendiente) sin sacarla, o `null` si la arista está vacía. */
    fun peek(link: String): ByteArray? = links[link]?.peek()

    /** Saca la trama EN CURSO de [link], o `null` si ya estaba vacía. */
    fun next(link: String): ByteArray? {
        val l = links[link] ?: return null
        val data = l.pop()
        if (l.isEmpty()) links.remove(link)
        return data
    }

    /**
     * Unknown links report zero bytes, zero count and empty.
     */
    fun pendingBytes(link: String): Int = links[link]?.bytes ?: 0
    fun pendingCount(link: String): Int = links[link]?.count ?: 0
    fun isEmpty(link: String): Boolean = links[link]?.isEmpty() ?: true
    /** Aristas con backlog pendiente. */
    val activeLinks: List<String> get() = links.keys.toList()

    /** Descarta TODO el backlog saliente de [link]. */
    fun discardAll(link: String) { links.remove(link) }

    /** Poda aristas cuya clave ya NO existe en [vivos]. Devuelve cuántas. */
    fun discardLinksNotIn(vivos: Set<String>): Int {
        // Keys are collected first because removing while iterating the keys view would throw
        // ConcurrentModificationException.
        val muertas = links.keys.filter { it !in vivos }
        muertas.forEach { links.remove(it) }
        return muertas.size
    }

    fun removeAll() = links.clear()

    companion object {
        /** Backlog de bytes POR ARISTA antes de expulsar desde el final de la cola. */
        const val CAP_BYTES = 128 * 1024
    }
}

package com.renvavan.localchat.bluetooth

import android.util.Log
import java.util.BitSet
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Sonda que NO modifica el comportamiento: solo cuenta.
 *
 * Acumula, por archivo, TODO lo que pasa en la recepción (qué fragmento llegó
 * por escritura o por notificación, cuántos repetidos, cuántos huérfanos,
 * cuántos fallos de descifrado, cuándo salió cada MEDIA_NACK y por cuánto,
 * cuánto se esperó la cabecera, etc.) y vuelca el informe a LogCat al
 * completarse el archivo y, como mucho, cada 5 s mientras va llegando.
 *
 * Se apaga de un plumazo poniendo [activa] a false.
 *
 * Filtro en Android Studio: busca "LCPROBE".
 */
object MediaProbe {

    /** Todo pasa a no-op si lo pones a false. */
    @Volatile var activa: Boolean = true

    const val TAG = "LCPROBE"

    /** Qué le ha pasado a un fragmento al llegar. */
    enum class Clase { NUEVO, REPETIDO, YA_COMPLETO, HUERFANO }

    class Ronda(
        val desdeElAlta: Long,
        val pedidos: Int,
        val faltaban: Int,
        val presupuesto: Int,
        val primero: Int,
    )

    class Archivo(val fileId: Int, val senderId: Long) {
        val tAlta = System.currentTimeMillis()
        @Volatile var tipo: String = "?"
        @Volatile var privado: Boolean = true
        @Volatile var enlaces: String = ""

        val cabecerasRecibidas = AtomicInteger()
        val peticionesCabecera = AtomicInteger()

        val nuevosPorEscritura = AtomicInteger()
        val nuevosPorNotificacion = AtomicInteger()
        val repetidosPorEscritura = AtomicInteger()
        val repetidosPorNotificacion = AtomicInteger()

        /** Lo trajo un vecino, no este teléfono. */
        val relevados = AtomicInteger()

        /** Por enlace y vía de llegada, cuántos fragmentos eran nuevos y cuántos repetidos. */
        val porEnlaceNuevos = ConcurrentHashMap<String, AtomicInteger>()
        val porEnlaceRepetidos = ConcurrentHashMap<String, AtomicInteger>()

        val huerfanosGuardados = AtomicInteger()
        val huerfanosTirados = AtomicInteger()
        val fallosDescifrado = AtomicInteger()
        val trasCompletar = AtomicInteger()
        /** Veces que llegó el fragmento 0 o 1 cuando ya se había pasado del 10: la ráfaga se reinició. */
        val reinicios = AtomicInteger()
        @Volatile var indiceMaximo = -1

        val bytesUtiles = AtomicLong()
        @Volatile var tPrimeraTrama = 0L
        @Volatile var tCabecera = 0L
        @Volatile var tCompleto = 0L
        @Volatile var totalChunks = 0

        val recibidos = BitSet()

        /**
         * Llegadas NUEVAS, cuántas por segundo (índice = segundos desde la
         * primera trama). Esto dice CUÁNDO llegan tramos nuevos, no solo cuántos.
         */
        val perfilNuevos = IntArray(900)
        /** Llegadas REPETIDAS, cuántas por segundo. */
        val perfilRepetidos = IntArray(900)

        val rondas: MutableList<Ronda> = Collections.synchronizedList(ArrayList<Ronda>())

        val recibidosUnicos: Int get() = nuevosPorEscritura.get() + nuevosPorNotificacion.get()
        val repetidos: Int get() = repetidosPorEscritura.get() + repetidosPorNotificacion.get()

        @Volatile var ultimoInforme = 0L
    }

    private val archivos = ConcurrentHashMap<String, Archivo>()

    private fun clave(senderId: Long, fileId: Int) = "${senderId}_$fileId"

    /** Archivo de esta recepción; null si la sonda está apagada. */
    fun de(senderId: Long, fileId: Int): Archivo? {
        if (!activa) return null
        // computeIfAbsent gives one Archivo per key even when several threads report the same file
        // at once.
        return archivos.computeIfAbsent(clave(senderId, fileId)) { Archivo(fileId, senderId) }
    }

    private fun marcarPrimera(a: Archivo) {
        if (a.tPrimeraTrama == 0L) a.tPrimeraTrama = System.currentTimeMillis()
    }

    fun cabecera(senderId: Long, fileId: Int, totalChunks: Int, tipo: String, privado: Boolean) {
        val a = de(senderId, fileId) ?: return
        marcarPrimera(a)
        a.cabecerasRecibidas.incrementAndGet()
        // Each header overwrites the chunk count, type and privacy, so the last header wins.
        // tCabecera below keeps only the first arrival.
        a.totalChunks = totalChunks
        a.tipo = tipo
        a.privado = privado
        if (a.tCabecera == 0L) a.tCabecera = System.currentTimeMillis()
    }

    /** Este teléfono pidió la cabecera. */
    fun peticionDeCabecera(senderId: Long, fileId: Int) {
        de(senderId, fileId)?.peticionesCabecera?.incrementAndGet()
    }

    fun fragmento(
        senderId: Long,
        fileId: Int,
        indice: Int,
        viaEscritura: Boolean,
        clase: Clase,
        bytes: Int,
        relevado: Boolean,
        guardado: Boolean = true,
        enlace: String = "?",
    ) {
        val a = de(senderId, fileId) ?: return
        marcarPrimera(a)
        if (relevado) a.relevados.incrementAndGet()

        val canal = "$enlace${if (viaEscritura) " esc" else " not"}"
        val cuentas = when (clase) {
            // An orphan that was not stored adds nothing new, so the per-link tally counts it with
            // the repeated ones.
            Clase.NUEVO, Clase.HUERFANO ->
                if (clase == Clase.HUERFANO && !guardado) a.porEnlaceRepetidos else a.porEnlaceNuevos
            Clase.REPETIDO, Clase.YA_COMPLETO -> a.porEnlaceRepetidos
        }
        cuentas.computeIfAbsent(canal) { AtomicInteger() }.incrementAndGet()

        // Una ráfaga nueva que arranca al principio mientras ya íbamos muy adelantados.
        if (indice <= 1 && a.indiceMaximo >= 10) a.reinicios.incrementAndGet()
        // This tracks the highest index seen, which the restart check above compares against.
        if (indice > a.indiceMaximo) a.indiceMaximo = indice

        // Arrivals after 899 s all land in the last bucket, so the 900 buckets cover about 15
        // minutes of detail.
        val segundo = if (a.tPrimeraTrama > 0) {
            ((System.currentTimeMillis() - a.tPrimeraTrama) / 1000).toInt().coerceIn(0, 899)
        } else 0

        when (clase) {
            Clase.NUEVO -> {
                (if (viaEscritura) a.nuevosPorEscritura else a.nuevosPorNotificacion).incrementAndGet()
                a.bytesUtiles.addAndGet(bytes.toLong())
                synchronized(a.recibidos) { a.recibidos.set(indice) }
                synchronized(a.perfilNuevos) { a.perfilNuevos[segundo]++ }
            }
            Clase.REPETIDO, Clase.YA_COMPLETO -> {
                (if (viaEscritura) a.repetidosPorEscritura else a.repetidosPorNotificacion).incrementAndGet()
                if (clase == Clase.YA_COMPLETO) a.trasCompletar.incrementAndGet()
                synchronized(a.perfilRepetidos) { a.perfilRepetidos[segundo]++ }
            }
            Clase.HUERFANO -> {
                (if (guardado) a.huerfanosGuardados else a.huerfanosTirados).incrementAndGet()
                if (guardado) {
                    synchronized(a.recibidos) { a.recibidos.set(indice) }
                    synchronized(a.perfilNuevos) { a.perfilNuevos[segundo]++ }
                } else {
                    synchronized(a.perfilRepetidos) { a.perfilRepetidos[segundo]++ }
                }
            }
        }
        latido(senderId, fileId)
    }

    fun falloDescifrado(senderId: Long, fileId: Int) {
        de(senderId, fileId)?.fallosDescifrado?.incrementAndGet()
    }

    fun ronda(
        senderId: Long,
        fileId: Int,
        pedidos: Int,
        faltaban: Int,
        presupuesto: Int,
        primero: Int,
    ) {
        val a = de(senderId, fileId) ?: return
        a.rondas.add(
            Ronda(
                System.currentTimeMillis() - a.tAlta,
                pedidos,
                faltaban,
                presupuesto,
                primero,
            ),
        )
    }

    fun anotarEnlaces(senderId: Long, fileId: Int, texto: String) {
        val a = de(senderId, fileId) ?: return
        // Only the first text is kept, and later calls are ignored.
        if (a.enlaces.isEmpty()) a.enlaces = texto
    }

    fun completo(senderId: Long, fileId: Int) {
        // This uses a plain lookup instead of de(), so completing a file that was never seen
        // neither creates an entry nor reports.
        val a = archivos[clave(senderId, fileId)] ?: return
        a.tCompleto = System.currentTimeMillis()
        informar(a, "COMPLETADO")
    }

    /** Informe en curso, como mucho uno cada 5 s por archivo. */
    fun latido(senderId: Long, fileId: Int) {
        // ultimoInforme starts at 0, so the first fragment of a file always prints a report.
        val a = archivos[clave(senderId, fileId)] ?: return
        val ahora = System.currentTimeMillis()
        if (ahora - a.ultimoInforme < 5_000) return
        a.ultimoInforme = ahora
        informar(a, "EN CURSO")
    }

    /** Imprime el informe de un archivo. */
    fun informar(a: Archivo, estado: String) {
        // completo() and latido() look files up directly without checking the switch, so it has to
        // be checked here.
        if (!activa) return
        val ahora = System.currentTimeMillis()
        // Once completed, the elapsed time is frozen at tCompleto, and later reports do not grow
        // it.
        val fin = if (a.tCompleto > 0) a.tCompleto else ahora
        val desdePrimera = if (a.tPrimeraTrama > 0) fin - a.tPrimeraTrama else 0L
        // cabecera() sets the first-frame time before tCabecera, so the wait is 0 or more when a
        // header arrived. Without a header it is -1, which ms() prints as "sin cabecera".
        val espera = if (a.tCabecera > 0 && a.tPrimeraTrama > 0) a.tCabecera - a.tPrimeraTrama else -1L

        // Iterating a synchronizedList needs its lock, so a copy is taken under it and the report
        // works on the copy.
        val rondas = synchronized(a.rondas) { ArrayList(a.rondas) }
        var indicesPedidos = 0
        for (o in rondas) indicesPedidos += o.pedidos

        val total = a.totalChunks
        var distintos = 0
        // faltan is -1 while no header has given totalChunks.
        val faltan = if (total > 0) {
            synchronized(a.recibidos) { distintos = a.recibidos.cardinality(); total - distintos }
        } else -1

        // Forma de lo que falta: el tramo tras el último fragmento recibido,
        // los huecos sueltos antes de él y el hueco interior más largo.
        var finSeguido = 0
        var huecoMedio = 0
        var huecoActual = 0
        var huecoMayor = 0
        if (total > 0) synchronized(a.recibidos) {
            // ultimo is -1 when nothing has arrived: the loop is then skipped and finSeguido
            // equals total. Example: total 10, received {0,1,4,5} gives ultimo 5, huecoMedio 2,
            // huecoMayor 2 and finSeguido 4 (indices 6 to 9).
            val ultimo = a.recibidos.length() - 1
            for (i in 0..ultimo) {
                if (a.recibidos.get(i)) {
                    // huecoActual holds the current run of missing indices and huecoMayor the
                    // longest run seen, so the longest run is updated whenever a received index
                    // ends a run.
                    if (huecoActual > huecoMayor) huecoMayor = huecoActual
                    huecoActual = 0
                } else {
                    huecoActual++
                    huecoMedio++
                }
            }
            if (huecoActual > huecoMayor) huecoMayor = huecoActual
            // Lo que sigue al último fragmento que sí llegó es lo que está colgando.
            finSeguido = total - 1 - ultimo
        }

        fun ms(t: Long) = if (t >= 0) "$t ms" else "sin cabecera"

        val s = StringBuilder()
        s.appendLine()
        s.appendLine("┌── archivo ${a.fileId} de ${a.senderId} (${a.tipo}, ${if (a.privado) "privado" else "público"}) — $estado")
        s.appendLine("│ tiempo desde la primera trama: $desdePrimera ms   espera de la cabecera: ${ms(espera)}")
        s.appendLine(
            "│ fragmentos distintos: $distintos/$total   faltan $faltan" +
                "   ${a.bytesUtiles.get()} B útiles",
        )
        if (total > 0 && faltan > 0) {
            // El tramo final empieza justo después del último fragmento recibido.
            val inicioTramoFinal = total - finSeguido
            s.appendLine(
                "│ forma de lo que falta: $finSeguido en un tramo FINAL seguido " +
                    "(del $inicioTramoFinal al ${total - 1})   $huecoMedio sueltos " +
                    "repartidos   hueco interior más largo $huecoMayor",
            )
        }
        s.appendLine("│   nuevos    escritura ${a.nuevosPorEscritura.get()} | notificación ${a.nuevosPorNotificacion.get()}")
        s.appendLine("│   repetidos escritura ${a.repetidosPorEscritura.get()} | notificación ${a.repetidosPorNotificacion.get()}   (total repetidos ${a.repetidos})")
        s.appendLine("│ cabeceras recibidas ${a.cabecerasRecibidas.get()}   peticiones de cabecera emitidas ${a.peticionesCabecera.get()}   reinicios de ráfaga ${a.reinicios.get()}")
        s.appendLine("│ huérfanos guardados ${a.huerfanosGuardados.get()}   tirados ${a.huerfanosTirados.get()}   fallos de descifrado ${a.fallosDescifrado.get()}   llegados ya completo ${a.trasCompletar.get()}   acercados por un vecino ${a.relevados.get()}")
        s.appendLine("│ rondas de MEDIA_NACK ${rondas.size}   índices pedidos en total $indicesPedidos")
        if (rondas.isNotEmpty()) {
            // Starting at 0 makes the first round's delta equal to its own time since the entry
            // was created.
            var anterior = 0L
            // Entre paréntesis, el tiempo transcurrido desde la ronda anterior.
            for ((i, o) in rondas.withIndex()) {
                s.appendLine(
                    "│   ronda ${i + 1} a los ${o.desdeElAlta} ms (+${o.desdeElAlta - anterior})" +
                        ": pide ${o.pedidos} de ${o.faltaban} que faltan," +
                        " presupuesto ${o.presupuesto}, desde el índice ${o.primero}",
                )
                anterior = o.desdeElAlta
            }
        }
        // Llegadas por segundo; los segundos vacíos seguidos se resumen como silencio.
        val perfil = StringBuilder()
        // A run of empty seconds is printed only when a later non-empty second ends it, so
        // trailing silence is never shown.
        var rellenoVacio = 0
        for (i in 0 until 900) {
            val n = a.perfilNuevos[i]; val r = a.perfilRepetidos[i]
            if (n == 0 && r == 0) { rellenoVacio++; continue }
            if (rellenoVacio > 0) { perfil.append(" [${rellenoVacio}s en silencio] "); rellenoVacio = 0 }
            perfil.append("${i}s:$n/$r ")
        }
        if (perfil.isNotEmpty()) s.appendLine("│ llegadas por segundo (nuevos/repetidos): ${perfil.toString().trim()}")

        // Por qué enlace y vía llegó cada fragmento.
        val vecinos = LinkedHashSet<String>()
        vecinos.addAll(a.porEnlaceNuevos.keys)
        vecinos.addAll(a.porEnlaceRepetidos.keys)
        if (vecinos.isNotEmpty()) {
            s.appendLine("│ de dónde vienen (nuevos/repetidos):")
            // Sorting keeps the link lines in a stable order between reports.
            for (c in vecinos.sorted()) {
                val n = a.porEnlaceNuevos[c]?.get() ?: 0
                val r = a.porEnlaceRepetidos[c]?.get() ?: 0
                s.appendLine("│   $c  $n / $r")
            }
        }
        if (a.enlaces.isNotEmpty()) s.appendLine("│ enlaces: ${a.enlaces}")
        s.append("└──")
        Log.w(TAG, s.toString())
    }

    /** Vuelca todos los archivos (volcado completo). */
    fun volcarTodo() {
        for (a in archivos.values) {
            informar(a, if (a.tCompleto > 0) "COMPLETADO" else "SIN TERMINAR")
        }
    }

    fun limpiar() {
        // Later calls create fresh entries, so counts start from zero again. Without this,
        // fragments arriving after completion keep adding to the same entry.
        archivos.clear()
    }
}

/*
 * Converts a baseline sequential JPEG (8-bit, grayscale or three-component) into a progressive
 * JPEG that carries the same quantized coefficients, so no pixel is decoded or requantized. The
 * input is walked marker by marker, and its single entropy-coded scan is Huffman-decoded into
 * per-component block arrays held on Component objects. Those arrays are then re-emitted as a
 * fixed list of spectral-selection scans. Each output scan makes two passes over the same blocks:
 * the first counts symbols to build an optimal Huffman table, the second writes the DHT, the SOS
 * and the bits. Component.pred is shared mutable DC-prediction state for both decoding and
 * encoding, and it is reset at the start of each pass that codes DC. Rejected or malformed input
 * yields null rather than an exception.
 */
package com.renvavan.localchat.media

import java.io.ByteArrayOutputStream

/** Conversión pura (sin android.graphics) de JPEG baseline a progresivo. */
object ProgressiveJpeg {

    /**
     * Returns the progressive bytes, or null when the input is not a supported baseline JPEG. Any
     * Throwable raised while parsing or encoding, such as an out-of-range read on truncated data,
     * is also turned into null, so callers only need the null check.
     */
    fun toProgressive(baseline: ByteArray): ByteArray? = try {
        val img = parseBaseline(baseline) ?: return null
        encodeProgressive(img)
    } catch (e: Throwable) {
        null
    }

    /**
     * Per-component state. h and v are the sampling factors, and tq is the quantization selector,
     * copied unchanged into the output frame header. blocks holds one 64-entry zigzag coefficient
     * array per block, laid out row-major with blocksPerLineForMcu blocks per row, so it includes
     * the padding blocks that complete the last MCU row and column. blocksPerLine and
     * blocksPerColumn count only the blocks that cover the image.
     */
    private class Component(val id: Int, val h: Int, val v: Int, val tq: Int) {
        var dcTableId = 0; var acTableId = 0
        var blocksPerLine = 0; var blocksPerColumn = 0
        var blocksPerLineForMcu = 0; var blocksPerColumnForMcu = 0
        lateinit var blocks: Array<IntArray>
        /**
         * Running DC predictor, shared by the decoder and the encoder; every pass that codes DC
         * differences must reset it first.
         */
        var pred = 0

        /**
         * fila and col are block coordinates, not MCU coordinates; with blocksPerLineForMcu 14,
         * block (1, 3) sits at index 17.
         */
        fun blockAt(fila: Int, col: Int): IntArray = blocks[fila * blocksPerLineForMcu + col]
    }

    /**
     * Result of parsing: the frame geometry, the decoded components, and the raw DQT entries and
     * APP0 payload, which are copied as they are into the output.
     */
    private class Parsed(
        val width: Int, val height: Int, val precision: Int,
        val components: List<Component>,
        val mcusPerLine: Int, val mcusPerColumn: Int,
        val quantTables: List<ByteArray>,
        val jfif: ByteArray?,
    )

    /**
     * Walks the segments from SOI up to SOS, collecting DQT, DHT, SOF0, DRI and APP0, then decodes
     * the one scan and checks that no second scan follows it. Returns null on an unsupported frame
     * type, an EOI before the scan, a missing frame header, or a segment running past the end of
     * the data.
     */
    private fun parseBaseline(bytes: ByteArray): Parsed? {
        if (bytes.size < 4 || (bytes[0].toInt() and 0xFF) != 0xFF || (bytes[1].toInt() and 0xFF) != 0xD8) return null

        val quantTables = mutableListOf<ByteArray>()
        /**
         * Tables are indexed by their id 0..3; a later DHT with the same class and id replaces the
         * earlier one.
         */
        val dcTables = arrayOfNulls<HuffTable>(4)
        val acTables = arrayOfNulls<HuffTable>(4)
        var frameWidth = 0
        var frameHeight = 0
        var precision = 8
        var restartInterval = 0
        var components: List<Component>? = null
        var jfif: ByteArray? = null

        var pos = 2
        while (pos < bytes.size) {
            // Every segment must start on 0xFF; any other byte here means the length fields did
            // not line up.
            if ((bytes[pos].toInt() and 0xFF) != 0xFF) return null
            var marker = bytes[pos + 1].toInt() and 0xFF
            pos += 2
            // Rellenos de 0xFF antes del marcador real.
            while (marker == 0xFF) { marker = bytes[pos].toInt() and 0xFF; pos++ }

            when (marker) {
                0xD8 -> continue // SOI sin longitud
                // Solo se admite el baseline (SOF0); un EOI antes del escaneo también se rechaza.
                0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF, 0xD9 ->
                    return null
                else -> Unit
            }

            if (pos + 2 > bytes.size) return null
            // The big-endian length counts its own two bytes but not the marker, so segEnd is the
            // first byte after the payload.
            val len = ((bytes[pos].toInt() and 0xFF) shl 8) or (bytes[pos + 1].toInt() and 0xFF)
            val segEnd = pos + len
            if (segEnd > bytes.size) return null
            var p = pos + 2
            when (marker) {
                0xC4 -> { // DHT
                    // One DHT segment may hold several tables back to back: a class/id byte,
                    // sixteen counts of codes per length, then the symbols in code order.
                    while (p < segEnd) {
                        val info = bytes[p].toInt() and 0xFF; p++
                        val cls = (info shr 4) and 0xF; val id = info and 0xF
                        if (id > 3) return null
                        val bits = IntArray(17)
                        var count = 0
                        for (i in 1..16) { bits[i] = bytes[p + i - 1].toInt() and 0xFF; count += bits[i] }
                        p += 16
                        if (p + count > segEnd) return null
                        val values = bytes.copyOfRange(p, p + count); p += count
                        val table = HuffTable(bits, values)
                        if (cls == 0) dcTables[id] = table else acTables[id] = table
                    }
                }
                0xDB -> { // DQT
                    while (p < segEnd) {
                        val info = bytes[p].toInt() and 0xFF
                        val precisionTabla = (info shr 4) and 0xF
                        // Entries are kept whole, info byte included: 1 + 64 bytes for 8-bit
                        // tables (Pq 0) and 1 + 128 otherwise, so each can be written back as its
                        // own DQT segment.
                        val n = if (precisionTabla == 0) 1 + 64 else 1 + 128
                        if (p + n > segEnd) return null
                        quantTables += bytes.copyOfRange(p, p + n)
                        p += n
                    }
                }
                0xC0 -> { // SOF0 baseline
                    // Frame header layout: precision, height, width, component count, then three
                    // bytes per component (id, H in the high nibble and V in the low one,
                    // quantization selector).
                    precision = bytes[p].toInt() and 0xFF
                    frameHeight = ((bytes[p + 1].toInt() and 0xFF) shl 8) or (bytes[p + 2].toInt() and 0xFF)
                    frameWidth = ((bytes[p + 3].toInt() and 0xFF) shl 8) or (bytes[p + 4].toInt() and 0xFF)
                    val n = bytes[p + 5].toInt() and 0xFF
                    if (n != 1 && n != 3) return null // escala de grises o YCbCr
                    components = (0 until n).map { i ->
                        val o = p + 6 + i * 3
                        val sf = bytes[o + 1].toInt() and 0xFF
                        Component(bytes[o].toInt() and 0xFF, sf shr 4, sf and 0xF, bytes[o + 2].toInt() and 0xFF)
                    }
                }
                // A restart interval of 0 means the scan contains no RSTn markers.
                0xDD -> restartInterval = ((bytes[p].toInt() and 0xFF) shl 8) or (bytes[p + 1].toInt() and 0xFF)
                // Only the payload after the length is kept; if several APP0 segments appear, the
                // last one wins.
                0xE0 -> jfif = bytes.copyOfRange(p, segEnd)
                0xDA -> { // SOS: fin de las cabeceras; empieza el escaneo de entropía
                    val comps = components ?: return null
                    if (frameWidth <= 0 || frameHeight <= 0 || precision != 8) return null

                    // Each scan entry stores its DC and AC table selectors on the shared
                    // Component, where decodeScan reads them back.
                    val ns = bytes[p].toInt() and 0xFF
                    val scanComps = (0 until ns).map { i ->
                        val id = bytes[p + 1 + i * 2].toInt() and 0xFF
                        val tdta = bytes[p + 2 + i * 2].toInt() and 0xFF
                        val c = comps.firstOrNull { it.id == id } ?: return null
                        c.dcTableId = tdta shr 4; c.acTableId = tdta and 0xF
                        c
                    }
                    // Ss, Se and the Ah/Al byte are the last three bytes of the SOS payload, so
                    // they are read from segEnd and do not depend on Ns.
                    val ss = bytes[segEnd - 3].toInt() and 0xFF
                    val se = bytes[segEnd - 2].toInt() and 0xFF
                    if (ss != 0 || se != 63) return null // un secuencial debe cubrir todo el espectro
                    if (scanComps.isEmpty()) return null
                    if (comps.any { it.h !in 1..4 || it.v !in 1..4 }) return null

                    val maxH = comps.maxOf { it.h }
                    val maxV = comps.maxOf { it.v }
                    // Counts the blocks the scan must decode before anything is allocated: a
                    // non-interleaved scan codes only the component's real blocks, while an
                    // interleaved one codes whole MCUs. A 640x480 grayscale image has 80 * 60 =
                    // 4800 blocks, so it needs at least 1200 bytes of entropy data.
                    val bloquesCodificados = if (scanComps.size == 1) {
                        val c = scanComps[0]
                        ceilDiv(ceilDiv(frameWidth * c.h, maxH), 8).toLong() *
                            ceilDiv(ceilDiv(frameHeight * c.v, maxV), 8)
                    } else {
                        ceilDiv(frameWidth, maxH * 8).toLong() * ceilDiv(frameHeight, maxV * 8) *
                            scanComps.sumOf { it.h * it.v }
                    }
                    // Cada bloque codificado ocupa al menos dos bits (DC y EOB): la entropía tiene que poder contenerlos.
                    if (bloquesCodificados > (bytes.size - segEnd).toLong() * 4) return null

                    // Allocation must come before decodeScan, which writes into Component.blocks.
                    val (mcusPerLine, mcusPerColumn) = reservarBloques(comps, frameWidth, frameHeight)

                    val finEntropia = decodeScan(
                        bytes, segEnd, comps, scanComps, frameWidth, frameHeight,
                        dcTables, acTables, restartInterval,
                    ) ?: return null

                    // Un secuencial tiene un único escaneo. Si hay algo más antes del EOI,
                    // no tenemos el decodificador de progresivos que hacería falta.
                    var q = finEntropia
                    // Looks for the first marker after the entropy data, stepping over stuffed FF
                    // 00 pairs and RSTn; reaching the end of the data without an EOI is still
                    // accepted.
                    while (q + 1 < bytes.size) {
                        if ((bytes[q].toInt() and 0xFF) == 0xFF) {
                            val marcador = bytes[q + 1].toInt() and 0xFF
                            if (marcador == 0xD9) break
                            if (marcador == 0xDA) return null
                        }
                        q++
                    }

                    return Parsed(
                        frameWidth, frameHeight, precision, comps,
                        mcusPerLine, mcusPerColumn, quantTables, jfif,
                    )
                }
            }
            // Segments not matched above, such as other APPn segments or comments, are stepped
            // over and are not reproduced in the output.
            pos = segEnd
        }
        /**
         * Reached only when the data ends before any SOS.
         */
        return null
    }

    /**
     * Sizes each component for an MCU of maxH*8 by maxV*8 pixels and allocates zeroed blocks. For
     * 100x50 with 2x2 luma and 1x1 chroma this gives 7 by 4 MCUs. Luma then has 13 by 7 real
     * blocks out of 14 by 8 allocated, and chroma 7 by 4 of 7 by 4. The padding blocks stay zero
     * unless an interleaved scan fills them.
     */
    private fun reservarBloques(comps: List<Component>, w: Int, h: Int): Pair<Int, Int> {
        val maxH = comps.maxOf { it.h }
        val maxV = comps.maxOf { it.v }
        val mcusPerLine = ceilDiv(w, maxH * 8)
        val mcusPerColumn = ceilDiv(h, maxV * 8)
        for (c in comps) {
            c.blocksPerLine = ceilDiv(ceilDiv(w * c.h, maxH), 8)
            c.blocksPerColumn = ceilDiv(ceilDiv(h * c.v, maxV), 8)
            c.blocksPerLineForMcu = mcusPerLine * c.h
            c.blocksPerColumnForMcu = mcusPerColumn * c.v
            c.blocks = Array(c.blocksPerLineForMcu * c.blocksPerColumnForMcu) { IntArray(64) }
            c.pred = 0
        }
        return mcusPerLine to mcusPerColumn
    }

    /**
     * Decodifica el escaneo de datos de una imagen baseline y guarda en [Component.blocks]
     * los coeficientes cuantizados, en el orden zigzag en que llegan.
     * Devuelve la posición del siguiente marcador, o null si el escaneo no se entiende.
     */
    private fun decodeScan(
        bytes: ByteArray,
        inicio: Int,
        comps: List<Component>,
        enEscaneo: List<Component>,
        width: Int,
        height: Int,
        dcTables: Array<HuffTable?>,
        acTables: Array<HuffTable?>,
        restartInterval: Int,
    ): Int? {
        val br = BitReader(bytes, inicio)
        // Predictors start at zero at the beginning of the scan.
        for (c in comps) c.pred = 0

        val maxH = comps.maxOf { it.h }
        val maxV = comps.maxOf { it.v }
        // Computed as in reservarBloques, so the MCU loop matches the allocated block grid.
        val mcusPerLine = ceilDiv(width, maxH * 8)
        val mcusPerColumn = ceilDiv(height, maxV * 8)

        // Decodes one block. First comes the DC category t, whose t extra bits are added to the
        // component's predictor. Then come AC run/size symbols, each placed at zigzag index k.
        // Returns false when a selected table is missing or no Huffman code matches.
        fun decodeBloque(c: Component, fila: Int, col: Int): Boolean {
            val dcTable = dcTables[c.dcTableId] ?: return false
            val acTable = acTables[c.acTableId] ?: return false
            val coef = c.blockAt(fila, col)

            val t = br.decodeHuffman(dcTable)
            if (t < 0) return false
            // With t = 3 and extra bits 010, diff is -5; a following block with t = 0 repeats the
            // same DC value.
            val diff = if (t == 0) 0 else br.receiveAndExtend(t)
            c.pred += diff
            coef[0] = c.pred

            var k = 1
            while (k < 64) {
                val rs = br.decodeHuffman(acTable)
                if (rs < 0) return false
                val s = rs and 0xF
                val ceros = rs shr 4
                if (s == 0) {
                    if (ceros < 15) break // EOB: el resto del bloque son ceros
                    k += 16               // ZRL: dieciséis coeficientes nulos
                } else {
                    k += ceros
                    if (k > 63) break
                    coef[k] = br.receiveAndExtend(s)
                    k++
                }
            }
            return true
        }

        if (enEscaneo.size == 1) {
            // Escaneo no intercalado: recorre solo los bloques reales del componente.
            val c = enEscaneo[0]
            var mcusProcesados = 0
            // Restart counting treats each block as one MCU, as a single-component scan defines
            // it.
            for (fila in 0 until c.blocksPerColumn) {
                for (col in 0 until c.blocksPerLine) {
                    if (!decodeBloque(c, fila, col)) return null
                    mcusProcesados++
                    // No RSTn follows the last block: end-of-image comes there instead.
                    if (restartInterval > 0 && mcusProcesados % restartInterval == 0 &&
                        mcusProcesados < c.blocksPerColumn * c.blocksPerLine) {
                        if (!br.restart()) return null
                        c.pred = 0
                    }
                }
            }
        } else {
            // Escaneo intercalado: las unidades mínimas de codificación.
            var mcusProcesados = 0
            for (my in 0 until mcusPerColumn) {
                for (mx in 0 until mcusPerLine) {
                    // Within an MCU, each scan component contributes v rows of h blocks in scan
                    // order, the same order the interleaved loop in recorrer uses.
                    for (c in enEscaneo) {
                        for (v in 0 until c.v) {
                            for (h in 0 until c.h) {
                                if (!decodeBloque(c, my * c.v + v, mx * c.h + h)) return null
                            }
                        }
                    }
                    mcusProcesados++
                    // No RSTn follows the last MCU: end-of-image comes there instead.
                    if (restartInterval > 0 && mcusProcesados % restartInterval == 0 &&
                        mcusProcesados < mcusPerLine * mcusPerColumn) {
                        if (!br.restart()) return null
                        // A restart resets every component's prediction, not only the one just
                        // decoded.
                        for (c in comps) c.pred = 0
                    }
                }
            }
        }
        // Position of the first marker byte after the data, which parseBaseline uses to check what
        // follows.
        return br.markerPosition()
    }

    /** Lector de bits de la entropía JPEG; los 0xFF van relleno en 00 y se deshacen. */
    private class BitReader(val d: ByteArray, var p: Int) {
        /**
         * Holds the current byte; count is how many of its bits remain, consumed most significant
         * first.
         */
        private var buffer = 0
        private var count = 0
        private var marcador = false

        fun bit(): Int {
            if (count == 0) {
                // Past the end, every bit is 0 and count stays 0, so each call checks again.
                if (p >= d.size) { marcador = true; return 0 }
                var b = d[p].toInt() and 0xFF
                p++
                if (b == 0xFF) {
                    // A trailing 0xFF at the very end is handled as a marker.
                    val siguiente = if (p < d.size) d[p].toInt() and 0xFF else 0xFF
                    if (siguiente == 0x00) {
                        p++ // 0xFF de dato: descartamos el relleno
                    } else {
                        // Marcador dentro de la entropía: de aquí solo salen ceros.
                        marcador = true
                        // Dejamos a p apuntando a la FF para que markerPosition() lo reporte.
                        p--
                        b = 0
                    }
                }
                buffer = b
                count = 8
            }
            count--
            return (buffer shr count) and 1
        }

        /**
         * Reads n bits as an unsigned value, first bit highest; n = 0 gives 0.
         */
        fun receive(n: Int): Int {
            var v = 0
            for (i in 0 until n) v = (v shl 1) or bit()
            return v
        }

        /**
         * Turns an s-bit field into a signed value, where a leading 0 bit means negative. With s =
         * 3, bits 010 (2) are below 4, giving 2 - 8 + 1 = -5, while bits 101 stay 5.
         */
        fun receiveAndExtend(s: Int): Int {
            val v = receive(s)
            return if (v < (1 shl (s - 1))) v - (1 shl s) + 1 else v
        }

        /**
         * Canonical decode: grows the code one bit at a time until it is no greater than maxCode
         * for that length, then finds the symbol through valPtr and minCode. Returns -1 if nothing
         * matches within 16 bits or the index falls outside the symbol list.
         */
        fun decodeHuffman(table: HuffTable): Int {
            var code = bit()
            var length = 1
            while (code > table.maxCode[length]) {
                if (length >= 16) return -1
                code = (code shl 1) or bit()
                length++
            }
            val idx = table.valPtr[length] + code - table.minCode[length]
            if (idx !in table.values.indices) return -1
            return table.values[idx].toInt() and 0xFF
        }

        /** Salta hasta un marcador RSTn y se alinea en el siguiente byte. */
        fun restart(): Boolean {
            // Restart markers are byte-aligned, so the unread bits of the current byte are padding
            // and are dropped.
            count = 0; marcador = false
            while (p + 1 < d.size) {
                if ((d[p].toInt() and 0xFF) == 0xFF) {
                    val m = d[p + 1].toInt() and 0xFF
                    if (m in 0xD0..0xD7) { p += 2; return true }
                    return false // otro marcador: fin inesperado
                }
                p++
            }
            return false
        }

        /**
         * Any bits left in the current byte are padding and are discarded.
         */
        fun markerPosition(): Int { count = 0; return p }
    }

    /**
     * Ceiling division for positive operands, e.g. ceilDiv(100, 16) = 7.
     */
    private fun ceilDiv(a: Int, b: Int) = (a + b - 1) / b

    /**
     * Decoder tables built from the counts per length 1..16. For counts 0, 2, 1 at lengths 1, 2,
     * 3: length 1 is empty (maxCode -1); length 2 holds 00 and 01 (minCode 0, maxCode 1, valPtr
     * 0); length 3 holds 100 (minCode 4, maxCode 4, valPtr 2).
     */
    private class HuffTable(bits: IntArray, val values: ByteArray) {
        val bits = bits.copyOf()
        val minCode = IntArray(18)
        val maxCode = IntArray(18)
        val valPtr = IntArray(18)

        init {
            var code = 0
            var k = 0
            for (i in 1..16) {
                valPtr[i] = k
                minCode[i] = code
                val n = bits[i]
                code += n
                k += n
                maxCode[i] = if (n == 0) -1 else code - 1
                code = code shl 1
            }
            maxCode[17] = Int.MAX_VALUE
        }
    }

    /**
     * One output scan: the components it carries and its zigzag band Ss..Se.
     */
    private class Scan(val comps: List<Component>, val ss: Int, val se: Int)

    private fun writeMarker(out: ByteArrayOutputStream, m: Int) { out.write(0xFF); out.write(m) }

    /**
     * The length field counts its own two bytes plus the payload.
     */
    private fun writeSegment(out: ByteArrayOutputStream, m: Int, payload: ByteArray) {
        writeMarker(out, m)
        val len = payload.size + 2
        out.write((len shr 8) and 0xFF); out.write(len and 0xFF)
        out.write(payload)
    }

    /**
     * Writes SOI, the original APP0 if there is one, each DQT entry as its own segment, and an
     * SOF2 header with the original components. Then come the scans, each preceded by its own DHT,
     * and finally EOI. No DRI is written, so the output scans carry no restart markers.
     */
    private fun encodeProgressive(img: Parsed): ByteArray {
        val out = ByteArrayOutputStream(65536)
        val comps = img.components

        writeMarker(out, 0xD8)
        img.jfif?.let { writeSegment(out, 0xE0, it) }
        for (q in img.quantTables) writeSegment(out, 0xDB, q)

        val sof = ByteArrayOutputStream().apply {
            write(img.precision)
            write((img.height shr 8) and 0xFF); write(img.height and 0xFF)
            write((img.width shr 8) and 0xFF); write(img.width and 0xFF)
            write(comps.size)
            for (c in comps) { write(c.id); write((c.h shl 4) or c.v); write(c.tq) }
        }.toByteArray()
        writeSegment(out, 0xC2, sof)

        // DC for all components goes first, then the AC bands, with coefficients 1..63 of each
        // component covered exactly once. Each AC scan names a single component, as progressive AC
        // scans must; luma is split into 1..5 and 6..63, while chroma is sent whole.
        val c0 = comps[0]
        val scans = if (comps.size == 1) listOf(
            Scan(listOf(c0), 0, 0),   // DC
            Scan(listOf(c0), 1, 5),   // AC
            Scan(listOf(c0), 6, 63),  // AC
        ) else listOf(
            Scan(comps, 0, 0),        // DC de las tres
            Scan(listOf(comps[0]), 1, 5),
            Scan(listOf(comps[1]), 1, 63),
            Scan(listOf(comps[2]), 1, 63),
            Scan(listOf(comps[0]), 6, 63),
        )

        for (scan in scans) writeScan(out, scan, comps, img.mcusPerLine, img.mcusPerColumn)
        writeMarker(out, 0xD9)
        return out.toByteArray()
    }

    /**
     * Both passes run the same traversal. The first has no BitWriter, so it only counts symbols
     * and skips extra bits. The table is therefore fitted to exactly the symbols this scan uses.
     */
    private fun writeScan(
        out: ByteArrayOutputStream, scan: Scan, todas: List<Component>,
        mcusPerLine: Int, mcusPerColumn: Int,
    ) {
        val esDC = scan.ss == 0
        // Dos recorridos: el primero cuenta símbolos, el segundo escribe bits.
        val freq = IntArray(257) // 256 símbolos más el centinela de generarTablaOptima
        val contar = SymbolSink { freq[it]++ }
        recorrer(scan, todas, mcusPerLine, mcusPerColumn, esDC, contar, bw = null)
        contar.finish(bw = null)

        val tabla = generarTablaOptima(freq)

        // DHT
        val dht = ByteArrayOutputStream().apply {
            // Table class goes in the high nibble and id 0 in the low one, so each scan redefines
            // table 0 right before the SOS that uses it.
            write((if (esDC) 0 else 1) shl 4)
            for (i in 1..16) write(tabla.bits[i])
            write(tabla.values)
        }.toByteArray()
        writeSegment(out, 0xC4, dht)

        // SOS
        val sos = ByteArrayOutputStream().apply {
            write(scan.comps.size)
            for (c in scan.comps) { write(c.id); write(0x00) } // Td=0, Ta=0
            // Ah/Al = 0 sends each band at full precision in one pass, with no successive
            // approximation.
            write(scan.ss); write(scan.se); write(0x00)
        }.toByteArray()
        writeSegment(out, 0xDA, sos)

        // The entropy data follows the SOS segment directly in the same stream.
        val bw = BitWriter(out)
        val escribir = SymbolSink { bw.putCode(tabla, it) }
        recorrer(scan, todas, mcusPerLine, mcusPerColumn, esDC, escribir, bw)
        // Any pending EOB run must be emitted before the last byte is padded.
        escribir.finish(bw)
        bw.flush()
    }

    /**
     * Recorre los bloques del escaneo y entrega sus símbolos a [destino]. El orden coincide con el
     * decodificador: no intercalado sobre bloques reales, intercalado sobre MCUs.
     */
    private fun recorrer(
        scan: Scan, todas: List<Component>, mcusPerLine: Int, mcusPerColumn: Int,
        esDC: Boolean, destino: SymbolSink, bw: BitWriter?,
    ) {
        // DC is coded as differences from the previous block of the same component, so predictors
        // restart at zero. This makes the counting and writing passes see identical differences.
        if (esDC) {
            for (c in todas) c.pred = 0
            if (scan.comps.size == 1) {
                val c = scan.comps[0]
                // A single-component DC scan visits only real blocks, while the interleaved case
                // also codes the MCU padding blocks, the same ones an interleaved decoder reads.
                for (fila in 0 until c.blocksPerColumn)
                    for (col in 0 until c.blocksPerLine) emitirDC(c, fila, col, destino, bw)
            } else {
                for (my in 0 until mcusPerColumn)
                    for (mx in 0 until mcusPerLine)
                        for (c in scan.comps)
                            for (v in 0 until c.v)
                                for (h in 0 until c.h)
                                    emitirDC(c, my * c.v + v, mx * c.h + h, destino, bw)
            }
        } else {
            // AC scans hold one component and visit only its real blocks.
            val c = scan.comps[0]
            for (fila in 0 until c.blocksPerColumn)
                for (col in 0 until c.blocksPerLine)
                    emitirAC(c.blockAt(fila, col), scan.ss, scan.se, destino, bw)
        }
    }

    /**
     * Emits the category symbol of the difference, then its magnitude bits. DC values 50 then 45
     * give diff 50 (category 6) followed by -5 (category 3, bits 010).
     */
    private fun emitirDC(c: Component, fila: Int, col: Int, destino: SymbolSink, bw: BitWriter?) {
        val diff = c.blockAt(fila, col)[0] - c.pred
        c.pred += diff
        val nbits = categoria(diff)
        destino.symbol(nbits)
        if (nbits > 0) bw?.putBits(mantisa(diff, nbits), nbits)
    }

    /**
     * Codes the band Ss..Se of one block as run/size symbols. A nonzero value first flushes any
     * EOB run pending from earlier blocks, then emits a ZRL (0xF0) for every full 16 zeros.
     * Trailing zeros get no symbol; they add one to the shared EOB run. For example, a band 1..5
     * holding 3, 0, 0, -1, 0 emits 0x02 and 0x21, then adds one to the run.
     */
    private fun emitirAC(blk: IntArray, ss: Int, se: Int, destino: SymbolSink, bw: BitWriter?) {
        var run = 0
        for (k in ss..se) {
            val coef = blk[k]
            if (coef == 0) { run++; continue }
            destino.flushEobRun(bw)
            while (run > 15) { destino.symbol(0xF0); run -= 16 } // ZRL
            val nbits = categoria(coef)
            destino.symbol((run shl 4) or nbits)
            if (nbits > 0) bw?.putBits(mantisa(coef, nbits), nbits)
            run = 0
        }
        if (run > 0) destino.addEobRun(bw)
    }

    /**
     * Bit length of |v|: 0 for 0, 1 for ±1, 3 for ±4..±7.
     */
    private fun categoria(v: Int): Int {
        var x = if (v < 0) -v else v
        var n = 0
        while (x != 0) { n++; x = x shr 1 }
        return n
    }

    /**
     * Negative values are sent as v - 1 masked to nbits, the inverse of receiveAndExtend; -5 with
     * 3 bits becomes -6 and 7 = 2 (010).
     */
    private fun mantisa(v: Int, nbits: Int): Int = if (v >= 0) v else (v - 1) and ((1 shl nbits) - 1)

    /** Canaliza símbolos: el de EOB espera para acumular corridas. */
    private class SymbolSink(val consumir: (Int) -> Unit) {
        // Number of consecutive blocks whose band ended in zeros and has not been coded yet.
        private var eobRun = 0

        fun symbol(s: Int) = consumir(s)

        fun addEobRun(bw: BitWriter?) {
            // 0x7FFF is the longest run an EOB14 symbol can express, so the run is emitted once it
            // reaches that.
            eobRun++
            if (eobRun == 0x7FFF) flushEobRun(bw)
        }

        // Emits EOBn, where n is floor(log2(run)): the symbol carries n in its high nibble,
        // followed by the low n bits of the run, with the leading 1 implicit. A run of 5 gives
        // symbol 0x20 and bits 01; a run of 1 gives 0x00 with no bits.
        fun flushEobRun(bw: BitWriter?) {
            if (eobRun == 0) return
            var n = eobRun; var nbits = 0
            n = n shr 1; while (n != 0) { nbits++; n = n shr 1 }
            consumir(nbits shl 4)
            if (nbits > 0) bw?.putBits(eobRun, nbits)
            eobRun = 0
        }

        fun finish(bw: BitWriter?) = flushEobRun(bw)
    }

    private class BitWriter(val out: ByteArrayOutputStream) {
        /**
         * Bits waiting to complete a byte, oldest highest; bits counts them.
         */
        private var buffer = 0
        private var bits = 0

        /**
         * Writes the low n bits of value, highest first.
         */
        fun putBits(value: Int, n: Int) {
            if (n <= 0) return
            for (i in n - 1 downTo 0) {
                buffer = (buffer shl 1) or ((value shr i) and 1)
                bits++
                if (bits == 8) {
                    val b = buffer and 0xFF
                    out.write(b)
                    if (b == 0xFF) out.write(0x00) // relleno para no formar marcadores
                    buffer = 0; bits = 0
                }
            }
        }

        fun putCode(table: EncTable, symbol: Int) {
            val len = table.size[symbol]
            // Size 0 marks a symbol the table holds no code for, and nothing is written.
            if (len == 0) return
            putBits(table.code[symbol], len)
        }

        /**
         * With 3 bits pending, five 1 bits complete the byte; if that makes 0xFF, a stuffed 0x00
         * still follows.
         */
        fun flush() {
            if (bits > 0) {
                val padding = 8 - bits
                putBits((1 shl padding) - 1, padding) // JPEG rellena con unos
            }
        }
    }

    /**
     * Canonical encoder table: assigns consecutive codes to the symbols in values length by
     * length, doubling the counter between lengths, the same rule HuffTable decodes with. code and
     * size are indexed by symbol value, and size 0 means absent.
     */
    private class EncTable(val bits: IntArray, val values: ByteArray) {
        val code = IntArray(256)
        val size = IntArray(256)

        init {
            var c = 0; var k = 0
            for (len in 1..16) {
                for (i in 0 until bits[len]) {
                    val sym = values[k].toInt() and 0xFF
                    code[sym] = c; size[sym] = len
                    c++; k++
                }
                c = c shl 1
            }
        }
    }

    /** Tabla de Huffman óptima (apéndice K.2): ningún código pasa de 16 bits ni es todo unos. */
    private fun generarTablaOptima(frecuencias: IntArray): EncTable {
        val freq = frecuencias.copyOf()
        freq[256] = 1 // símbolo centinela con el código más largo posible
        val codesize = IntArray(257)
        // others chains the symbols merged into each subtree, so every merge can lengthen all of
        // their codes.
        val others = IntArray(257) { -1 }

        // Repeatedly merges the two least frequent live entries; on ties, <= prefers the higher
        // index. Each merge adds one bit to the code size of every symbol in both chains. The loop
        // stops when a single entry remains.
        while (true) {
            var c1 = -1; var v1 = Int.MAX_VALUE
            for (i in 0..256) if (freq[i] != 0 && freq[i] <= v1) { v1 = freq[i]; c1 = i }
            var c2 = -1; var v2 = Int.MAX_VALUE
            for (i in 0..256) if (freq[i] != 0 && freq[i] <= v2 && i != c1) { v2 = freq[i]; c2 = i }
            if (c2 < 0) break
            freq[c1] += freq[c2]; freq[c2] = 0
            codesize[c1]++
            var c = c1; while (others[c] >= 0) { c = others[c]; codesize[c]++ }
            others[c] = c2; codesize[c2]++
            c = c2; while (others[c] >= 0) { c = others[c]; codesize[c]++ }
        }

        // Recuento de códigos por longitud y limitado a 16 bits (algoritmo del apéndice K.2).
        val bits = IntArray(33)
        // bits[n] counts the symbols, sentinel included, whose code is n bits long.
        for (i in 0..256) if (codesize[i] > 0) bits[codesize[i]]++
        var i = 32
        while (i > 16) {
            // Two codes of length i give way to one of length i-1, and one shorter code of length
            // j splits into two of length j+1; the total count stays the same.
            while (bits[i] > 0) {
                var j = i - 2
                while (bits[j] == 0) j--
                bits[i] -= 2; bits[i - 1]++; bits[j + 1] += 2; bits[j]--
            }
            i--
        }
        i = 16
        // Finds the longest length in use, where the sentinel's code sits. Removing one code there
        // drops the sentinel and leaves the all-ones code unassigned.
        while (i > 0 && bits[i] == 0) i--
        if (i > 0) bits[i]-- // quita el código del centinela

        val bits17 = IntArray(17)
        for (k in 1..16) bits17[k] = bits[k]
        val vals = ByteArrayOutputStream()
        // Symbols are listed by original code size, then by value, which is the order the adjusted
        // counts are assigned in; symbol 256 is left out.
        for (len in 1..32) for (sym in 0..255) if (codesize[sym] == len) vals.write(sym)
        return EncTable(bits17, vals.toByteArray())
    }
}

/*
 * Compresses 16-bit audio into adaptive 3-bit delta codes and back. encode emits a big-endian
 * sequence number, then the first sample, then eight codes per three bytes. decode drops the
 * sequence number, inflates LZFSE payloads and replays the codes. Both sides start at stepIndex 0
 * and adapt it with the same tables, so codes must be decoded in the order they were written.
 */
package com.renvavan.localchat.audio

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.garmevo.io.lzfse.LZFSEInputStream

object UltraSpeechCodec {
 private val stepsizeTable = intArrayOf(8, 9, 10, 11, 12, 14, 16, 18, 20, 23, 26, 29, 33,
37, 42, 48, 55, 62, 70, 79, 90, 102, 115, 130, 147, 166, 188, 213, 241,
273, 309, 350, 396, 448, 507, 574, 650, 736, 833, 943, 1067, 1208, 1367,
1547, 1751, 1982, 2243, 2539, 2874, 3253, 3682, 4168, 4718, 5340, 6044,
6841, 7743, 8764, 9920, 11228, 12709, 14385, 16282, 18429, 20859, 23610,
26723, 30247, 32767)
 /**
  * Indexed by the whole 3-bit code, sign bit included, and added to stepIndex after every code:
  * codes 0-2 shrink the step, codes 3-7 grow it.
  */
 private val indexTable = intArrayOf(-1, -1, -1, 1, 2, 4, 6, 8)
 private const val MAX_INFLATED_BYTES = 65_535

 // 3-bit codes: bit 2 is the sign, bits 0-1 the magnitude.
 fun encode(samples: ShortArray, seq: Int): ByteArray {
  if (samples.isEmpty()) return ByteArray(0)
  val out = ByteArrayOutputStream()
  var predictor = samples[0].toInt()
  out.write((predictor ushr 8) and 0xFF)
  out.write(predictor and 0xFF)
  var stepIndex = 0
  val codes = ArrayList<Int>(samples.size)
  for (i in 1 until samples.size) {
   var diff = samples[i] - predictor
   var sign = 0
   if (diff < 0) {
    sign = 4
    diff = -diff
   }
   val step = stepsizeTable[stepIndex]
   var mag = 0
   var vpDiff = 0
   // With step 8 and diff 13: 13 >= 8 gives mag 2 and leaves 5, then 5 >= 4 sets bit 0, and vpDiff
   // becomes 8 + 4 + 2 = 14. Code 3 then raises stepIndex by 1.
   if (diff >= step) { mag = 2; diff -= step; vpDiff = step }
   if (diff >= (step shr 1)) { mag = mag or 1; vpDiff += step shr 1 }
   if (mag != 0) {
    vpDiff += step shr 2
    // The predictor tracks the reconstructed value rather than the real sample, so it matches what
    // decode computes; magnitude 0 leaves it unchanged.
    predictor = (if (sign != 0) predictor - vpDiff else predictor + vpDiff).coerceIn(-32768, 32767)
   }
   val code = sign or mag
   codes.add(code)
   stepIndex = (stepIndex + indexTable[code]).coerceIn(0, stepsizeTable.size - 1)
  }
  var i = 0
  while (i < codes.size) {
   // A last group with fewer than eight codes is padded with code 0, which decode turns into
   // repeats of the final sample.
   val c0 = codes.getOrElse(i) { 0 }
   val c1 = codes.getOrElse(i + 1) { 0 }
   val c2 = codes.getOrElse(i + 2) { 0 }
   val c3 = codes.getOrElse(i + 3) { 0 }
   val c4 = codes.getOrElse(i + 4) { 0 }
   val c5 = codes.getOrElse(i + 5) { 0 }
   val c6 = codes.getOrElse(i + 6) { 0 }
   val c7 = codes.getOrElse(i + 7) { 0 }
   // c0 takes bits 7-5 of the first byte, while c2 and c5 each straddle two bytes.
   out.write(((c0 shl 5) or (c1 shl 2) or (c2 shr 1)) and 0xFF)
   out.write((((c2 and 1) shl 7) or (c3 shl 4) or (c4 shl 1) or (c5 shr 2)) and 0xFF)
   out.write(((((c5 and 3) shl 6) or (c6 shl 3) or c7) and 0xFF))
   i += 8
  }
  val packed = out.toByteArray()
  val bb = ByteBuffer.allocate(2 + packed.size).order(ByteOrder.BIG_ENDIAN)
  bb.putShort((seq and 0xFFFF).toShort())
  bb.put(packed)
  return bb.array()
 }

 fun decode(data: ByteArray): ShortArray {
  // Four bytes is the minimum: the sequence number plus the first sample.
  if (data.size < 4) return ShortArray(0)
  val compressed = data.copyOfRange(2, data.size)
  // The payload may be LZFSE-compressed; otherwise the raw bytes are used.
  val payload = tryInflateLzfse(compressed) ?: compressed
  if (payload.size < 2) return ShortArray(0)
  var sample = (((payload[0].toInt() and 0xFF) shl 8) or (payload[1].toInt() and 0xFF)).toShort().toInt()
  var stepIndex = 0
  val out = ArrayList<Short>(700)
  out.add(sample.toShort())
  val codes = ArrayList<Int>(700)
  var i = 2
  // Only whole 3-byte groups are read, each yielding eight codes, so the result holds 1 + 8 ×
  // groups samples.
  while (i + 2 < payload.size) {
   val b0 = payload[i].toInt() and 0xFF
   val b1 = payload[i + 1].toInt() and 0xFF
   val b2 = payload[i + 2].toInt() and 0xFF
   codes.add((b0 shr 5) and 0x7)
   codes.add((b0 shr 2) and 0x7)
   codes.add(((b0 and 0x3) shl 1) or (b1 shr 7))
   codes.add((b1 shr 4) and 0x7)
   codes.add((b1 shr 1) and 0x7)
   codes.add(((b1 and 0x1) shl 2) or (b2 shr 6))
   codes.add((b2 shr 3) and 0x7)
   codes.add(b2 and 0x7)
   i += 3
  }
  for (c in codes) {
   val sign = if ((c and 4) != 0) 1 else 0
   val mag = c and 3
   val step = stepsizeTable[stepIndex]
   var diff = if ((c and 2) != 0) step else 0
   if ((c and 1) != 0) diff += step shr 1
   if (mag != 0) {
    diff += step shr 2
    sample = (if (sign == 1) sample - diff else sample + diff).coerceIn(-32768, 32767)
   }
   out.add(sample.toShort())
   stepIndex = (stepIndex + indexTable[c]).coerceIn(0, stepsizeTable.size - 1)
  }
  return out.toShortArray()
 }

 // Returns the inflated bytes if the payload is a readable LZFSE stream within
 // MAX_INFLATED_BYTES, null otherwise.
 private fun tryInflateLzfse(payload: ByteArray): ByteArray? {
  // A read error or a stream larger than MAX_INFLATED_BYTES gives null, and decode then reads the
  // original bytes as uncompressed.
  if (payload.size < 4) return null
  val looksLzfse = payload[0] == 'b'.code.toByte() &&
    payload[1] == 'v'.code.toByte() &&
    payload[2] == 'x'.code.toByte()
  if (!looksLzfse) return null
  return try {
   LZFSEInputStream(ByteArrayInputStream(payload)).use { stream ->
    val inflated = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
     val n = stream.read(buffer)
     if (n < 0) break
     if (inflated.size() + n > MAX_INFLATED_BYTES) return null
     inflated.write(buffer, 0, n)
    }
    inflated.toByteArray()
   }
  } catch (_: Throwable) {
   null
  }
 }
}

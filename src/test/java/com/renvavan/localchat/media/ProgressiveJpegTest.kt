package com.renvavan.localchat.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgressiveJpegTest {

    private fun ByteArray.hasMarker(m: Int) =
        (0 until size - 1).any { this[it] == 0xFF.toByte() && this[it + 1] == m.toByte() }

    @Test
    fun baselineComesBackProgressiveAndStillDecodes() {
        // An odd size, so the MCUs carry padding blocks.
        val w = 101
        val h = 61
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) for (x in 0 until w) bitmap.setPixel(x, y, Color.rgb(x * 2, y * 4, (x * y) % 256))
        val baseline = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        assertTrue(baseline.hasMarker(0xC0))

        val progressive = ProgressiveJpeg.toProgressive(baseline)!!
        assertTrue(progressive.hasMarker(0xC2))
        assertFalse(progressive.hasMarker(0xC0))

        // The same coefficients are re-sent, so the picture decodes as the baseline one does.
        val expected = BitmapFactory.decodeByteArray(baseline, 0, baseline.size)
        val actual = BitmapFactory.decodeByteArray(progressive, 0, progressive.size)
        assertEquals(w, actual.width)
        assertEquals(h, actual.height)
        for ((x, y) in listOf(0 to 0, 50 to 30, 100 to 60, 37 to 11)) {
            val e = expected.getPixel(x, y)
            val a = actual.getPixel(x, y)
            for (shift in listOf(0, 8, 16)) {
                assertTrue("($x,$y)", Math.abs((e shr shift and 0xFF) - (a shr shift and 0xFF)) <= 2)
            }
        }

        // Only a baseline with whole headers is converted; a cut entropy stream reads as zeros.
        assertNull(ProgressiveJpeg.toProgressive(progressive))
        assertNull(ProgressiveJpeg.toProgressive(baseline.copyOf(100)))
        assertNull(ProgressiveJpeg.toProgressive(byteArrayOf(1, 2, 3, 4)))
    }
}

/*
 * Checks ProgressiveJpeg.toProgressive, which rewrites a baseline JPEG (SOF0, marker 0xC0) as a
 * progressive one (SOF2, 0xC2) carrying the same coefficients. It returns null unless the input is
 * a complete baseline. Images are built and decoded with ImageIO, markers are found by scanning
 * for 0xFF followed by the marker byte, and results are compared pixel by pixel.
 */
package com.renvavan.localchat.media

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageTypeSpecifier
import javax.imageio.metadata.IIOMetadataNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The JPEG is made and read with the JDK's codec: Robolectric's native graphics have no Linux Arm
 * build, and the conversion itself is pure Kotlin.
 */
class ProgressiveJpegTest {

    private fun ByteArray.hasMarker(m: Int) =
        (0 until size - 1).any { this[it] == 0xFF.toByte() && this[it + 1] == m.toByte() }

    private fun decode(bytes: ByteArray) = ImageIO.read(bytes.inputStream())

    @Test
    fun baselineComesBackProgressiveAndStillDecodes() {
        // An odd size, so the MCUs carry padding blocks.
        val w = 101
        // Neither 101 nor 61 is a multiple of 16, so the coded area rounds up to 112 × 64.
        val h = 61
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // Every channel stays below 256: red is at most 200, green at most 240, and blue is
        // wrapped by % 256.
        for (y in 0 until h) for (x in 0 until w) image.setRGB(x, y, (x * 2 shl 16) or (y * 4 shl 8) or ((x * y) % 256))
        val baseline = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        assertTrue(baseline.hasMarker(0xC0))

        val progressive = ProgressiveJpeg.toProgressive(baseline)!!
        assertTrue(progressive.hasMarker(0xC2))
        assertFalse(progressive.hasMarker(0xC0))

        // The same coefficients are re-sent, so the picture decodes as the baseline one does.
        val expected = decode(baseline)
        val actual = decode(progressive)
        assertEquals(w, actual.width)
        assertEquals(h, actual.height)
        for ((x, y) in listOf(0 to 0, 50 to 30, 100 to 60, 37 to 11)) {
            val e = expected.getRGB(x, y)
            val a = actual.getRGB(x, y)
            for (shift in listOf(0, 8, 16)) {
                // Each channel may differ by at most 2, to allow for rounding between the two
                // decodes.
                assertTrue("($x,$y)", Math.abs((e shr shift and 0xFF) - (a shr shift and 0xFF)) <= 2)
            }
        }

        // Only a baseline with whole headers is converted; a cut entropy stream reads as zeros.
        assertNull(ProgressiveJpeg.toProgressive(progressive))
        // Cut to 100 bytes, the file lacks the rest of its headers. The four bytes are not a JPEG
        // at all.
        assertNull(ProgressiveJpeg.toProgressive(baseline.copyOf(100)))
        assertNull(ProgressiveJpeg.toProgressive(byteArrayOf(1, 2, 3, 4)))
    }

    @Test
    fun aBaselineWithARestartAfterEveryMcuConvertsInterleavedAndSingleComponent() {
        // Colour 32×16 is two 16×16 MCUs; grey is eight blocks: the last one is followed by EOI.
        for (type in listOf(BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_BYTE_GRAY)) {
            val image = BufferedImage(32, 16, type)
            // Red reaches 248, green 240, and blue is fixed at 90. The grey image keeps these as a
            // single channel.
            for (y in 0 until 16) for (x in 0 until 32) image.setRGB(x, y, (x * 8 shl 16) or (y * 16 shl 8) or 90)
            val writer = ImageIO.getImageWritersByFormatName("jpg").next()
            val meta = writer.getDefaultImageMetadata(ImageTypeSpecifier(image), null)
            val tree = meta.getAsTree("javax_imageio_jpeg_image_1.0")
            val markers = (tree as IIOMetadataNode).getElementsByTagName("markerSequence").item(0)
            // A DRI marker with interval 1, placed first in the marker sequence, makes the writer
            // put a restart marker after every MCU.
            markers.insertBefore(IIOMetadataNode("dri").apply { setAttribute("interval", "1") }, markers.firstChild)
            meta.setFromTree("javax_imageio_jpeg_image_1.0", tree)
            val out = ByteArrayOutputStream()
            ImageIO.createImageOutputStream(out).use { writer.output = it; writer.write(IIOImage(image, null, meta)) }
            val baseline = out.toByteArray()
            // 0xD0 is RST0, so at least one restart marker was written.
            assertTrue(baseline.hasMarker(0xD0))

            val progressive = ProgressiveJpeg.toProgressive(baseline)
            assertTrue("type $type", progressive?.hasMarker(0xC2) == true)
            // Here the sampled pixel must match exactly, not within the tolerance used above.
            assertEquals(decode(baseline).getRGB(20, 9), decode(progressive!!).getRGB(20, 9))
        }
    }
}

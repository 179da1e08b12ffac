/*
 * Checks the two wiggle encoders by reading their output back. The GIF test builds three 64x64
 * frames, encodes them, then decodes the bytes with ImageIO and compares every pixel, each frame's
 * delay and the looping block on the first frame. The MP4 test registers a Robolectric AVC encoder
 * that copies its input to its output. The written file therefore holds raw NV12 frames, whose
 * first luma and chroma bytes can be checked against red and blue.
 */
package com.evrezo.library

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import com.evrezo.TestSupport
import com.evrezo.utils.GifEncoder
import com.evrezo.utils.Mp4WiggleEncoder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.w3c.dom.Node
import java.io.File
import javax.imageio.ImageIO
import javax.imageio.metadata.IIOMetadataNode

@RunWith(RobolectricTestRunner::class)
class WiggleEncoderTest {
    /**
     * Each colour gets alpha 0xFF, so it equals what BufferedImage.getRGB returns for an opaque
     * pixel.
     */
    private val colours = intArrayOf(0xF80000, 0x00F800, 0x0000F8, 0xF8F800, 0x808080, 0x000000).map { it or (0xFF shl 24) }

    /** 64x64 frames of 4x4 tiles in six colours, shifted by the frame number: 4096 codes per frame. */
    private fun colourAt(frame: Int, x: Int, y: Int) = colours[(x / 4 + y / 4 * 3 + frame) % colours.size]
    /**
     * Pixel (5, 4) of frame 0 gets index 1 + 3 + 0 = 4, grey. In frame 1 it gets index 5, black,
     * so every pixel changes from one frame to the next.
     */
    private fun frame(k: Int) = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
        for (y in 0 until 64) for (x in 0 until 64) setPixel(x, y, colourAt(k, x, y))
    }

    /**
     * Depth-first search in document order: the first match wins, and null means no node of that
     * name.
     */
    private fun Node.find(name: String): IIOMetadataNode? {
        if (nodeName == name) return this as IIOMetadataNode
        var c = firstChild
        while (c != null) { c.find(name)?.let { return it }; c = c.nextSibling }
        return null
    }

    @Test
    fun gifReadsBackFrameForFrameAndLoops() {
        // GIF delays are in hundredths of a second, so the 120 here comes back as delayTime 12
        // below.
        val bytes = GifEncoder.encodeWiggle(List(3) { frame(it) }, 120)
        assertEquals("GIF89a", String(bytes, 0, 6))
        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(bytes.inputStream())
        assertEquals(3, reader.getNumImages(true))
        for (k in 0 until 3) {
            val img = reader.read(k)
            assertEquals(64, img.width); assertEquals(64, img.height)
            // Each pixel must match exactly, so the encoder's palette has to hold all six colours
            // without loss.
            for (y in 0 until 64) for (x in 0 until 64) assertEquals(colourAt(k, x, y), img.getRGB(x, y))
            val meta = reader.getImageMetadata(k).getAsTree("javax_imageio_gif_image_1.0")
            assertEquals("12", meta.find("GraphicControlExtension")!!.getAttribute("delayTime"))
            // The looping block is looked for in the first frame's metadata only.
            if (k == 0) {
                val app = meta.find("ApplicationExtension")!!
                assertEquals("NETSCAPE", app.getAttribute("applicationID"))
                assertEquals("2.0", app.getAttribute("authenticationCode"))
                // Sub-block id 1, then a little-endian loop count of 0.
                assertArrayEquals(byteArrayOf(1, 0, 0), app.userObject as ByteArray) // loop forever
            }
        }
    }

    @Test
    fun mp4WiggleEncodesWithThePhonesAvcEncoder() {
        // The codec is declared at 64x48 and offers only YUV420SemiPlanar (NV12). The file checked
        // below holds 64x48 NV12 frames although the bitmaps are 70x50.
        val avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.avc.encoder").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).build()).build())
        // One 64x48 NV12 frame is a 3072-byte Y plane plus 1536 bytes of interleaved U and V, 4608
        // in all.
        val yuv = 64 * 48 * 3 / 2
        // This encoder copies each input buffer to its output unchanged, so the samples are the
        // raw frames.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(yuv, yuv) { i, o -> o.put(i) })
        val out = File(TestSupport.app.cacheDir, "wiggle.mp4")
        val left = Bitmap.createBitmap(70, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val right = Bitmap.createBitmap(70, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        assertTrue(Mp4WiggleEncoder.encodeWiggle(left, right, out))
        // The muxer stand-in writes the samples as they come: 20 frames of 64x48 YUV, red and blue in turn.
        val bytes = out.readBytes()
        assertEquals(20 * yuv, bytes.size)
        // bytes[yuv] is the first byte of the second frame. The values fit BT.601 limited range:
        // 16 + 0.257 × 255 ≈ 82 for red and 16 + 0.098 × 255 ≈ 41 for blue.
        assertEquals(82, bytes[0].toInt() and 0xFF); assertEquals(41, bytes[yuv].toInt() and 0xFF) // Y of red, of blue
        // NV12: after the Y plane each 2x2 block has U then V; red gives U 90, V 240.
        assertEquals(90, bytes[64 * 48].toInt() and 0xFF); assertEquals(240, bytes[64 * 48 + 1].toInt() and 0xFF)
    }
}

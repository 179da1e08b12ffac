package com.evrezo.library

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.evrezo.TestSupport
import com.evrezo.ai.depth.DepthEstimator
import com.evrezo.ai.depth.DepthRenderer
import com.evrezo.ai.depth.MeshGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DepthTest {
    private val colour = Color.rgb(200, 120, 40)

    /** Black on the left half, [colour] on the right: flat areas with one vertical edge at x = 32. */
    private fun step() = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply {
        for (y in 0 until 48) for (x in 0 until 64) setPixel(x, y, if (x < 32) Color.BLACK else colour)
    }

    @Test
    fun gradientDepthBlendsEdgesWithBrightness() {
        val d = DepthEstimator.estimate(step(), TestSupport.app) // no model in the assets: gradient path
        assertEquals(256, d.width); assertEquals(256, d.height)
        val row = (0 until 256).map { d.getPixel(it, 128) }
        assertTrue(row.all { Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it) })
        val grey = (200 * 77 + 120 * 150 + 40 * 29) / 256
        assertEquals(0, Color.red(row[60]))                      // flat black: no edge, no brightness
        assertEquals((grey * 0.4f).toInt(), Color.red(row[200])) // flat colour: 40% of its brightness
        assertEquals((255 * 0.6f + grey * 0.4f).toInt(), row.maxOf { Color.red(it) }) // the edge adds 60%
    }

    @Test
    fun renderersFollowTheDepth() {
        val src = step()
        val depth = DepthEstimator.estimate(src)
        fun d(x: Int, y: Int) = Color.blue(depth.getPixel(x * 256 / 64, y * 256 / 48)) / 255f
        val heat = DepthRenderer.renderHeatmap(src)
        val bokeh = DepthRenderer.renderBokeh(src)
        val blur = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(src, 16, 12, true), 64, 48, true)
        for (out in listOf(heat, bokeh)) { assertEquals(64, out.width); assertEquals(48, out.height) }
        for (y in 0 until 48) for (x in 0 until 64) {
            val s = src.getPixel(x, y); val dv = d(x, y); val h = heat.getPixel(x, y)
            // Heatmap: 70% of the source, red grows with depth, blue with 1 - depth.
            assertEquals(Color.red(s) * 0.7f + dv * 76.5f, Color.red(h).toFloat(), 1f)
            assertEquals(Color.green(s) * 0.7f, Color.green(h).toFloat(), 1f)
            assertEquals(Color.blue(s) * 0.7f + (1 - dv) * 76.5f, Color.blue(h).toFloat(), 1f)
            // Bokeh: near (depth 1) stays sharp, far (depth 0) takes the blurred picture.
            val b = blur.getPixel(x, y)
            assertEquals(Color.red(s) * dv + Color.red(b) * (1 - dv), Color.red(bokeh.getPixel(x, y)).toFloat(), 1f)
        }
        assertTrue((0 until 48).any { Color.red(bokeh.getPixel(31, it)) > 0 }) // black beside the edge is blurred
        // Parallax: each pixel reads the source shifted by shift * depth; black (depth 0) stays put,
        // so the colour's edge moves right by 20 * depth.
        val p = DepthRenderer.renderParallax(src, -20f, 0f)
        val firstColour = (0 until 64).first { p.getPixel(it, 24) == colour }
        assertEquals(32 + 20 * d(40, 24), firstColour.toFloat(), 1f)
        assertEquals(Color.BLACK, p.getPixel(10, 24))
        assertEquals(colour, p.getPixel(63, 24))
    }

    @Test
    fun meshFilesMatchMeshInfo() {
        val depth = Bitmap.createBitmap(66, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val obj = MeshGenerator.generate(step(), depth, File(TestSupport.app.cacheDir, "mesh/model.obj"))!!
        val lines = obj.readLines()
        val (verts, faces) = MeshGenerator.getMeshInfo(66, 50)
        assertEquals(16 * 12, verts); assertEquals(15 * 11 * 2, faces)
        assertEquals(verts, lines.count { it.startsWith("v ") })
        val vt = lines.filter { it.startsWith("vt ") }
        assertEquals(verts, vt.size)
        // OBJ's v runs up from the texture's bottom: grid row 0, the image top, is v = 1.
        assertEquals("1.0", vt.first().split(" ")[2]); assertEquals("0.0", vt.last().split(" ")[2])
        assertEquals(faces, lines.count { it.startsWith("f ") })
        assertTrue(lines.filter { it.startsWith("v ") }.all { it.endsWith(" 0.5") }) // white = depth 1 = Z_SCALE
        assertTrue("mtllib model.mtl" in lines)
        assertTrue("map_Kd model.jpg" in File(obj.parentFile, "model.mtl").readLines())
        assertEquals(64, BitmapFactory.decodeFile(File(obj.parentFile, "model.jpg").path).width)
    }
}

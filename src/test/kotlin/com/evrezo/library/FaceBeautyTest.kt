package com.evrezo.library

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.evrezo.TestSupport
import com.evrezo.ai.face.FaceBeautyProcessor
import com.evrezo.ai.face.FaceMeshBeautyProcessor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class FaceBeautyTest {
    private val skin = Color.rgb(224, 172, 140)

    /** A skin-toned oval (the stand-ins' face) on grey-blue, or grey-blue alone. */
    private fun picture(size: Int, face: Boolean) = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.rgb(70, 90, 150))
        if (face) Canvas(this).drawOval(size * 0.25f, size * 0.2f, size * 0.75f, size * 0.85f, Paint().apply { color = skin })
    }

    private fun same(a: Bitmap, b: Bitmap) = a.width == b.width && a.height == b.height &&
        (0 until a.height).all { y -> (0 until a.width).all { x -> a.getPixel(x, y) == b.getPixel(x, y) } }

    @Test
    fun faceBeautyWhitensTheFaceAndFindsNoneOnBlue() = runBlocking {
        val p = FaceBeautyProcessor()
        val input = picture(96, true)
        val r = p.process(input)!!
        assertEquals(1, r.faceCount)
        assertEquals(listOf("磨皮", "美白", "祛斑", "瘦脸", "大眼"), r.appliedEffects)
        assertFalse(same(input, r.processedBitmap))
        // Inside the face the skin is blended 40% towards the natural white (255, 250, 240).
        val c = r.processedBitmap.getPixel(48, 62)
        assertEquals(224 + (255 - 224) * 0.4, Color.red(c).toDouble(), 2.0)
        assertEquals(172 + (250 - 172) * 0.4, Color.green(c).toDouble(), 2.0)
        assertEquals(140 + (240 - 140) * 0.4, Color.blue(c).toDouble(), 2.0)
        assertNull(p.process(picture(96, false)))
        // Smoothing stays near the face: a dark line 25 px right of a face in the lower right is kept.
        val big = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(70, 90, 150))
            Canvas(this).drawOval(380f, 360f, 560f, 560f, Paint().apply { color = skin })
            Canvas(this).drawRect(585f, 380f, 587f, 540f, Paint())
        }
        val out = p.process(big)!!.processedBitmap
        assertTrue((380 until 540).all { y -> out.getPixel(585, y) == Color.BLACK && out.getPixel(586, y) == Color.BLACK })
        p.close()
    }

    @Test
    fun faceMeshGivesLandmarksAndEffectsOnceInitialized() = runBlocking {
        val p = FaceMeshBeautyProcessor(TestSupport.app)
        val input = picture(40, true)
        assertNull(p.process(input)) // not initialized yet
        p.initialize()
        val r = p.process(input)!!
        assertEquals(468, r.landmarks.size)
        assertEquals(listOf("磨皮", "美白", "瘦脸", "大眼"), r.effects)
        assertFalse(same(input, r.processedBitmap))
        assertNull(p.process(picture(40, false)))
        // A face in the box 50..150 x 40..170 with a dark mark on its midline at cheek height.
        val big = picture(200, true).apply { Canvas(this).drawRect(99f, 120f, 101f, 140f, Paint()) }
        val white = p.process(big, FaceMeshBeautyProcessor.BeautyConfig(smoothLevel = 0f, slimFaceLevel = 0f, bigEyeLevel = 0f))!!.processedBitmap
        // Whitening covers the face oval: a ring at 80% of its radii, clear of the eyes and mouth.
        assertTrue((0 until 360).all { a ->
            val t = Math.toRadians(a.toDouble())
            white.getPixel((100 + 40 * cos(t)).toInt(), (105 + 52 * sin(t)).toInt()) != skin
        })
        // Slimming pulls the cheeks in: skin just inside the edges turns to background (red 70, or a
        // little more on the oval's smoothed edge), and the midline keeps its mark.
        val slim = p.process(big, FaceMeshBeautyProcessor.BeautyConfig(0f, 0f, slimFaceLevel = 1f, bigEyeLevel = 0f))!!.processedBitmap
        for (x in listOf(55, 144)) { assertEquals(skin, big.getPixel(x, 130)); assertTrue(Color.red(slim.getPixel(x, 130)) < 80) }
        assertEquals(Color.BLACK, slim.getPixel(100, 130))
        p.close()
    }
}

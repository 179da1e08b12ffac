/*
 * Checks two SegmentationProcessor methods on synthetic bitmaps. After initialize, generateMask (a
 * suspend call run with runBlocking) must return a mask the size of the input. The mask has alpha
 * 255 on a reddish rectangle and 0 on the light grey around it. blendWithMask must mix foreground
 * and background per pixel by the mask's alpha.
 */
package com.evrezo.idphoto

import android.graphics.Bitmap
import android.graphics.Color
import com.evrezo.TestSupport
import com.evrezo.ai.face.SegmentationProcessor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SegmentationExtrasTest {
    private fun filled(w: Int, h: Int, color: (Int, Int) -> Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        for (y in 0 until h) for (x in 0 until w) setPixel(x, y, color(x, y))
    }

    @Test
    fun generateMaskIsOpaqueOnTheFigureOnly() {
        val figure = Color.rgb(200, 60, 50)
        val pic = filled(60, 80) { x, y -> if (x in 20 until 40 && y in 20 until 60) figure else Color.LTGRAY }
        val mask = SegmentationProcessor(TestSupport.app).run { initialize(); runBlocking { generateMask(pic) } }!!
        assertEquals(60 to 80, mask.width to mask.height)
        assertEquals(255, Color.alpha(mask.getPixel(30, 40)))
        assertEquals(0, Color.alpha(mask.getPixel(5, 5)))
        // (45,40) shares rows with the figure but lies right of x 39, so only colour can separate
        // it from the figure.
        assertEquals(0, Color.alpha(mask.getPixel(45, 40)))
    }

    @Test
    fun blendWithMaskMixesByMaskAlpha() {
        val fg = filled(30, 10) { _, _ -> Color.rgb(200, 0, 100) }
        val bg = filled(30, 10) { _, _ -> Color.rgb(0, 100, 200) }
        // Columns 0..9 take alpha 255, 10..19 take 128 and 20..29 take 0, so one row samples a
        // full, a half and an empty mask.
        val mask = filled(30, 10) { x, _ -> Color.argb(if (x < 10) 255 else if (x < 20) 128 else 0, 255, 255, 255) }
        val out = SegmentationProcessor(TestSupport.app).blendWithMask(fg, bg, mask)
        assertEquals(Color.rgb(200, 0, 100), out.getPixel(5, 5))
        assertEquals(Color.rgb(0, 100, 200), out.getPixel(25, 5))
        val mid = out.getPixel(15, 5)
        // With a=128/255≈0.502, red is 200·0.502≈100.4, green is 100·0.498≈49.8 and blue is
        // 50.2+99.6≈149.8. The expected 100, 49 and 149 match truncation, not rounding.
        assertEquals(listOf(100, 49, 149), listOf(Color.red(mid), Color.green(mid), Color.blue(mid)))
    }
}

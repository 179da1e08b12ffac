/*
 * Tests the design screen's six styles on the two-tone picture by probing a flat pixel and an edge
 * pixel of each result. Each style is applied to the same picked picture, then save is checked for
 * both the app copy and the gallery copy. Finally the view is rebuilt to show that picture and
 * result start empty again.
 */
package com.evrezo.screens

import android.graphics.BitmapFactory
import android.graphics.Color
import com.evrezo.R
import com.evrezo.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DesignTest {
    @Test
    fun eachStyleGivesItsPictureAndSaveWritesBothCopies() {
        val a = openScreen(R.id.cardDesign)
        a.tap(R.id.styleSketch)
        // Choosing a style before any picture gives only a toast.
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast())
        a.tap(R.id.btnPickImage); pick(a) // left (200,120,60) | right (40,80,200), edge at x 31/32
        // Taps the style, waits for its toast, then returns the preview bitmap, so each check
        // reads that style's fresh result.
        fun style(id: Int, label: String) = a.run {
            tap(id); TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "${label}风格已应用" }; shown(R.id.imagePreview)
        }
        // x 10 is deep in the orange half, x 31 is the last orange column beside the blue at 32,
        // and row 32 is mid-height.
        val flat = 10; val edge = 31; val y = 32

        val sketch = style(R.id.styleSketch, "素描") // grey lines on white
        for (x in 0 until 64) sketch.getPixel(x, y).let { assertTrue(Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it)) }
        // The flat area turns white and the colour edge turns dark.
        assertEquals(Color.WHITE, sketch.getPixel(flat, y)); assertTrue(Color.red(sketch.getPixel(edge, y)) < 128)

        val vintage = style(R.id.styleVintage, "复古") // sepia, corners darkened to 0.55
        val mid = vintage.getPixel(edge, y)
        assertTrue(Color.red(mid) > Color.green(mid) && Color.green(mid) > Color.blue(mid))
        // The corner's red over the centre-row red must be 0.55 ± 0.03; both pixels come from
        // orange.
        assertEquals(0.55f, Color.red(vintage.getPixel(0, 0)) / Color.red(mid).toFloat(), 0.03f)

        val neon = style(R.id.styleNeon, "霓虹") // dark blue ground, edges glow with blue 220
        // The flat area becomes exactly (0, 0, 20).
        assertEquals(Color.rgb(0, 0, 20), neon.getPixel(flat, y)); assertEquals(220, Color.blue(neon.getPixel(edge, y)))

        val oil = style(R.id.styleOil, "油画") // dominant colour plus one noise offset for all channels; border as it was
        assertEquals(Color.rgb(40, 80, 200), oil.getPixel(63, 63))
        // At (16, 32), red 205 gives n = 5, so green must be 125 and blue 65.
        oil.getPixel(16, y).let { val n = Color.red(it) - 200; assertTrue(n in -10..10); assertEquals(120 + n, Color.green(it)); assertEquals(60 + n, Color.blue(it)) }

        val water = style(R.id.styleWatercolor, "水彩") // blurred across the edge, flat colour kept
        // The edge red must lie between the two halves' reds of 200 and 40.
        assertEquals(Color.rgb(200, 120, 60), water.getPixel(5, y)); assertTrue(Color.red(water.getPixel(edge, y)) in 60..180)

        val cartoon = style(R.id.styleCartoon, "卡通") // posterised (step 42) x1.15, black outline
        // Worked with truncation: 200 / 42 = 4 → 168 × 1.15 = 193, 120 → 84 × 1.15 = 96, and 60 →
        // 42 × 1.15 = 48.
        assertEquals(Color.rgb(193, 96, 48), cartoon.getPixel(flat, y)); assertEquals(Color.rgb(10, 10, 10), cartoon.getPixel(edge, y))

        a.tap(R.id.btnSave)
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        // single() fails unless exactly one file was written under filesDir/EvreZo.
        val app = File(a.filesDir, "EvreZo").listFiles()!!.single()
        val gallery = gallery("Pictures/EvreZo").single()
        // Both copies keep the picture's 64-pixel width.
        for (b in listOf(BitmapFactory.decodeFile(app.path), BitmapFactory.decodeByteArray(gallery, 0, gallery.size))) assertEquals(64, b.width)

        // A rebuilt view has no picture and no result, not recycled ones.
        a.rebuildView("design")
        a.tap(R.id.styleSketch)
        assertEquals("请先选择图片", ShadowToast.getTextOfLatestToast())
        a.tap(R.id.btnSave)
        assertEquals("没有可保存的结果", ShadowToast.getTextOfLatestToast())
    }
}

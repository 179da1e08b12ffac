/*
 * Drives the AI lab screen under Robolectric by tapping views and reading the status line and the
 * result image. The panel helper gathers every TextView under the control panel, so filter and
 * template lists can be compared by text and tapped by label. Each status check depends on the
 * taps before it, so the steps must stay in order.
 */
package com.evrezo.screens

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evrezo.R
import com.evrezo.TestSupport
import com.evrezo.ui.MainActivity
import com.evrezo.utils.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AILabTest {
    /** The texts of the control panel's views, the rows' buttons included. */
    private fun panel(a: MainActivity): List<TextView> {
        // Walks the tree depth first; leaves that are not TextViews are dropped, and buttons are
        // kept because they are TextViews.
        fun all(v: View): List<TextView> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOfNotNull(v as? TextView)
        return all(a.findViewById(R.id.ailabControlPanel))
    }
    /**
     * single() fails when no view or more than one view carries the label, so duplicate labels
     * break the test.
     */
    private fun tapPanel(a: MainActivity, text: String) = tap(panel(a).single { it.text == text })
    private fun status(a: MainActivity) = a.text(R.id.ailabStatus)

    @Test
    fun freeUserBeautifiesFiltersMakesACollageAndSaves() {
        // The AI lab is reached from the home card cardScan.
        val a = openScreen(R.id.cardScan)
        // With no result yet, save is refused. With no photo, beautify is refused.
        a.tap(R.id.ailabSaveBtn)
        assertEquals("请先处理照片", status(a))
        tapPanel(a, "一键美颜")
        assertEquals("请先选照片", status(a))
        a.tap(R.id.ailabPickBtn); pick(a)
        assertEquals("已加载 — 选择功能", status(a))

        tapPanel(a, "一键美颜")
        // The status is awaited instead of being read right after the tap.
        TestSupport.waitFor { status(a) == "美颜完成" }
        // Pixel (10, 32) lies in the orange half, where red starts at 200.
        assertTrue(Color.red(a.shown(R.id.ailabResult).getPixel(10, 32)) > 210) // 200 brightened

        a.tap(R.id.ailabBtnFilter)
        // A free user gets two filters; the pro test below expects six.
        assertEquals(listOf("原图", "黑白"), panel(a).map { it.text })
        tapPanel(a, "黑白")
        val grey = a.shown(R.id.ailabResult)
        // x 10 and 50 fall in the orange and blue halves; grey means all three channels are equal.
        for (x in listOf(10, 50)) grey.getPixel(x, 32).let { assertTrue(Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it)) }
        tapPanel(a, "原图")
        // The exact source colour returns although beautify had raised red above 210, so 原图
        // restores the loaded photo, not the beautified one.
        assertEquals(Color.rgb(200, 120, 60), a.shown(R.id.ailabResult).getPixel(10, 32))

        a.tap(R.id.ailabBtnTemplate)
        // The first panel view is left out of the comparison.
        assertEquals(listOf("山野漫游"), panel(a).drop(1).map { it.text })
        tapPanel(a, "山野漫游")
        // The template asks for three more photos and reports done after the third.
        repeat(3) { pick(a) }
        assertEquals("✅ 山野漫游 完成", status(a))
        val collage = a.shown(R.id.ailabResult)
        // The collage is 580x600 whatever the 64x64 inputs are.
        assertEquals(580 to 600, collage.width to collage.height)
        // The tolerance of 8 allows for scaling, since the photo is resized into the main slot.
        assertEquals(200f, Color.red(collage.getPixel(100, 250)).toFloat(), 8f) // main slot shows the photo

        a.tap(R.id.ailabSaveBtn)
        assertEquals("✅ 已保存到相册", status(a))
        val saved = gallery("Pictures/AILab").single()
        // 0xD8 after 0xFF is the JPEG start-of-image marker, so the copy is stored as JPEG.
        assertEquals(0xD8.toByte(), saved[1])
        // A width of 580 shows that the collage was saved, not the source photo.
        assertEquals(580, BitmapFactory.decodeByteArray(saved, 0, saved.size).width)
    }

    @Test
    fun rebuiltViewStartsEmptyAndWorksAgain() {
        val a = openScreen(R.id.cardScan)
        a.tap(R.id.ailabPickBtn); pick(a)
        a.tap(R.id.ailabBtnFilter); tapPanel(a, "黑白")
        a.rebuildView("ailab")
        // After the rebuild, the filter is tapped with no photo on the new view. The save check
        // below shows that no earlier result survived.
        a.tap(R.id.ailabBtnFilter); tapPanel(a, "黑白")
        a.tap(R.id.ailabSaveBtn)
        assertEquals("请先处理照片", status(a))
        a.tap(R.id.ailabPickBtn); pick(a)
        a.tap(R.id.ailabBtnFilter); tapPanel(a, "黑白")
        assertEquals("滤镜: 黑白", status(a))
    }

    @Test
    fun proListsSixFiltersAndThreeTemplates() {
        val app = TestSupport.app
        // A licence record bound to this device's id is written before the screen opens, so the
        // screen starts in the pro state.
        app.getSharedPreferences("aicp_license", 0).edit()
            .putString("active_code", "TEST").putString("device_id", LicenseManager.getDeviceId(app)).commit()
        val a = openScreen(R.id.cardScan)
        a.tap(R.id.ailabBtnFilter)
        assertEquals(listOf("原图", "黑白", "复古", "暖色", "冷色", "胶片"), panel(a).map { it.text })
        a.tap(R.id.ailabBtnTemplate)
        assertEquals(listOf("山野漫游", "成长档案", "甜美回忆"), panel(a).drop(1).map { it.text })
    }
}

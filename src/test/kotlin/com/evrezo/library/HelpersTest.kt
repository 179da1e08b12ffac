/*
 * Unit checks for several helpers: CompositionHelper's guide overlays and scene-to-mode
 * recommendations, and PermissionUtils against Robolectric grants and result arrays. It also
 * checks VipManager's trial count and expiry, and LicenseManager's Pro check. That check counts a
 * stored code only when the stored device id equals this device's id. Each check uses the test
 * application context from TestSupport.
 */
package com.evrezo.library

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.evrezo.TestSupport.app
import com.evrezo.ai.composition.CompositionHelper
import com.evrezo.ai.composition.CompositionHelper.CompositionMode
import com.evrezo.utils.LicenseManager
import com.evrezo.utils.PermissionUtils
import com.evrezo.vip.VipManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun compositionGuidesAndSceneRecommendations() {
        val helper = CompositionHelper()
        // NONE yields no guide at all.
        assertNull(helper.generateGuide(90, 60, CompositionMode.NONE))
        // drop(1) skips the first enum value, NONE. Each remaining mode must return a 90x60
        // overlay tagged with its mode and exactly four suggestions.
        val guides = CompositionMode.values().drop(1).map { mode ->
            val g = helper.generateGuide(90, 60, mode)!!
            assertEquals(mode, g.mode)
            assertEquals(90, g.overlayBitmap.width); assertEquals(60, g.overlayBitmap.height)
            assertEquals(4, g.suggestions.size)
            // Pixels are copied into a List because an IntArray compares by identity; only a List
            // lets the set below count identical drawings as one.
            IntArray(90 * 60).also { g.overlayBitmap.getPixels(it, 0, 90, 0, 0, 90, 60) }.toList() to g.suggestions
        }
        assertTrue(guides.all { (px, _) -> px.any { Color.alpha(it) > 0 } })
        // Both sets holding 7 items require seven modes after NONE, each with its own drawing and
        // its own tips.
        assertEquals(7, guides.map { it.first }.toSet().size)  // each mode draws its own guide
        assertEquals(7, guides.map { it.second }.toSet().size) // and gives its own tips
        val thirds = helper.generateGuide(90, 60, CompositionMode.RULE_OF_THIRDS)!!.overlayBitmap
        // 90/3=30 and 60/3=20, so (30,20) is the first crossing of the thirds lines.
        assertEquals(Color.RED, thirds.getPixel(30, 20)) // a red dot where the thirds cross
        // Each of the golden spiral's six rectangles lies inside a 300x200 frame.
        val rects = mutableListOf<RectF>()
        val recorder = object : Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)) {
            // Each rect is copied, so any later change the drawing code makes to its RectF does
            // not alter the recorded one.
            override fun drawRect(rect: RectF, paint: Paint) { rects += RectF(rect); super.drawRect(rect, paint) }
        }
        // The method is private and is reached by reflection. Int::class.java is the primitive
        // int, matching the Kotlin Int parameters.
        CompositionHelper::class.java.getDeclaredMethod("drawGoldenSpiral", Canvas::class.java, Int::class.java, Int::class.java, Paint::class.java)
            .apply { isAccessible = true }.invoke(helper, recorder, 300, 200, Paint())
        assertEquals(6, rects.size)
        // The extra 0.01 allows for float rounding at the right and bottom edges.
        rects.forEach { assertTrue("$it", it.left >= 0f && it.top >= 0f && it.right <= 300.01f && it.bottom <= 200.01f) }
        // The keys mix Chinese and English words written in different letter cases; each must map
        // to the listed mode, and the scene is used as the assertion message.
        mapOf(
            "人像" to CompositionMode.RULE_OF_THIRDS, "Landscape" to CompositionMode.GOLDEN_RATIO,
            "建筑" to CompositionMode.SYMMETRY, "road" to CompositionMode.LEADING_LINES,
            "花卉" to CompositionMode.GOLDEN_SPIRAL, "STREET" to CompositionMode.LEADING_LINES,
            "倒影" to CompositionMode.SYMMETRY, "夜景" to CompositionMode.RULE_OF_THIRDS,
        ).forEach { (scene, mode) -> assertEquals(scene, mode, helper.recommendCompositionMode(scene)) }
    }

    @Test
    fun permissionsFollowGrantsAndResults() {
        // grantPermissions changes only what the shadow application reports, so one permission can
        // be granted while another stays denied.
        shadowOf(app).grantPermissions(CAMERA)
        assertTrue(PermissionUtils.hasPermission(app, CAMERA))
        assertFalse(PermissionUtils.hasPermission(app, RECORD_AUDIO))
        assertFalse(PermissionUtils.hasPermissions(app, arrayOf(CAMERA, RECORD_AUDIO)))
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        assertTrue(PermissionUtils.hasPermissions(app, arrayOf(CAMERA, RECORD_AUDIO)))
        val answers = mutableListOf<String>()
        val callback = object : PermissionUtils.PermissionCallback {
            override fun onPermissionGranted() { answers += "granted" }
            override fun onPermissionDenied() { answers += "denied" }
        }
        // All granted gives "granted". One denial gives "denied". An empty result array also gives
        // "denied".
        for (r in listOf(intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED), intArrayOf(PERMISSION_GRANTED, PERMISSION_DENIED), intArrayOf()))
            PermissionUtils.handlePermissionResult(r, callback)
        assertEquals(listOf("granted", "denied", "denied"), answers)
    }

    @Test
    fun vipTrialsExpiryAndLicence() {
        VipManager.init(app)
        assertFalse(VipManager.isVip()); assertTrue(VipManager.shouldWatermark)
        // Three trials succeed and the fourth is refused, which leaves none remaining.
        assertEquals(listOf(true, true, true, false), List(4) { VipManager.useTrial() })
        assertEquals(0, VipManager.getRemainingTrials())
        VipManager.setVip(30)
        assertTrue(VipManager.isVip()); assertFalse(VipManager.shouldWatermark)
        // setVip(0) sets a plan that ends at once, so VIP is off and the watermark returns.
        VipManager.setVip(0) // a plan that ends now has expired
        assertFalse(VipManager.isVip()); assertTrue(VipManager.shouldWatermark)

        LicenseManager.init(app)
        assertFalse(LicenseManager.isPro(app))
        // The test writes the licence store directly. commit() writes before returning, so the
        // next isPro call sees the values.
        val prefs = app.getSharedPreferences("aicp_license", Context.MODE_PRIVATE)
        prefs.edit().putString("active_code", "CODE").putString("device_id", "another-device").commit()
        assertFalse(LicenseManager.isPro(app)) // a code bound to another device does not count
        // With the stored id equal to getDeviceId for this app, the same code now counts as Pro.
        prefs.edit().putString("device_id", LicenseManager.getDeviceId(app)).commit()
        assertTrue(LicenseManager.isPro(app))
    }
}

/*
 * Fills the profile screen's sources first (two ID photos and a cache file), then checks its texts
 * and the clear-cache button. A second test sets VIP after the home screen is open, then opens the
 * profile tab.
 */
package com.evrezo.screens

import com.evrezo.R
import com.evrezo.TestSupport
import com.evrezo.vip.VipManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Test
    fun showsVersionStorageFreeUserAndPhotoCountThenClearsCache() {
        val app = TestSupport.app
        // Two files in IDPhoto give the expected count of 2 below.
        File(app.filesDir, "IDPhoto").run { mkdirs(); repeat(2) { File(this, "id$it.jpg").writeText("x") } }
        File(app.cacheDir, "tmp").run { mkdirs(); File(this, "old.bin").writeText("x") }
        val a = openScreen(R.id.tabProfile)
        assertEquals("版本 v1.1", a.text(R.id.profileVersion))
        assertTrue(a.text(R.id.profileStorage), Regex("存储: \\d+MB 可用").matches(a.text(R.id.profileStorage)))
        assertEquals("免费用户", a.text(R.id.profileVip))
        assertEquals("已制作 2 张证件照", a.text(R.id.profileTip))
        a.tap(R.id.profileClearCache)
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast())
        // The tmp folder goes too, not just its file.
        assertEquals(0, app.cacheDir.list()!!.size)
    }

    @Test
    fun paidVipWithNoIdPhotos() {
        val a = openScreen(R.id.tabHome)
        // VIP is set before the profile tab is tapped, so the tab shows the new state.
        VipManager.setVip(30)
        a.tap(R.id.tabProfile)
        assertEquals("⭐ VIP会员", a.text(R.id.profileVip))
        assertEquals("已制作 0 张证件照", a.text(R.id.profileTip))
    }
}

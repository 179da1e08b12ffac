/*
 * Robolectric tests of MainActivity's navigation: the launch state, tab switching with tab
 * colours, the fragment stack after recreation, and the home cards with their back buttons. Each
 * screen is a fragment found by its tag. Home stays added and is hidden while another screen
 * shows. Every tap is followed by idling the main looper, so posted fragment transactions run
 * before the checks.
 */
package com.evrezo

import android.view.View
import android.widget.TextView
import com.evrezo.ui.ActivateActivity
import com.evrezo.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Lazy, and JUnit makes a new test instance per test, so each test that uses it gets its own
     * activity taken through setup(); the recreation test builds its own controller instead.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun tap(id: Int) { activity.findViewById<View>(id).performClick(); ShadowLooper.idleMainLooper() }

    /** Only the screen tagged [tag] shows (home is hidden behind any other). */
    private fun assertOn(tag: String) {
        val fm = activity.supportFragmentManager
        assertTrue(tag, fm.findFragmentByTag(tag)!!.isVisible)
        if (tag != "home") assertTrue(fm.findFragmentByTag("home")!!.isHidden)
    }

    @Test
    fun startsOnHomeAndSwitchesTabs() {
        assertEquals("AICamera Pro", activity.findViewById<TextView>(R.id.homeTitle).text.toString())
        assertOn("home")
        assertTrue(activity.findViewById<View>(R.id.tabBar).isShown)
        assertEquals("AICamera Pro", ShadowToast.getTextOfLatestToast())
        assertEquals(ActivateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className) // not activated
        val tabs = mapOf("home" to R.id.tabHome, "camera" to R.id.tabCamera, "profile" to R.id.tabProfile)
        for (tag in listOf("camera", "profile", "home")) {
            tap(tabs.getValue(tag))
            assertOn(tag)
            // The selected tab's text must be gold 0xFFFFD700 and the others white at 0x99 alpha;
            // the tag is the assertion message, so a failure names the tab.
            tabs.forEach { (t, id) ->
                assertEquals(t, if (t == tag) 0xFFFFD700.toInt() else 0x99FFFFFF.toInt(), activity.findViewById<TextView>(id).currentTextColor)
            }
        }
    }

    @Test
    fun recreatedActivityKeepsOneHomeAndTheCurrentTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.tabProfile).performClick()
        ShadowLooper.idleMainLooper()
        // recreate() destroys the activity and builds a new one from saved state. The restored
        // manager must hold exactly home and profile in that order, so restoring must neither add
        // a second home nor lose the current tab.
        val again = controller.recreate().get()
        val fm = again.supportFragmentManager
        assertEquals(listOf("home", "profile"), fm.fragments.map { it.tag })
        assertTrue(fm.findFragmentByTag("profile")!!.isVisible)
        assertEquals(0xFFFFD700.toInt(), again.findViewById<TextView>(R.id.tabProfile).currentTextColor)
        again.findViewById<View>(R.id.tabHome).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(fm.findFragmentByTag("home")!!.isVisible && fm.findFragmentByTag("profile")!!.isHidden)
    }

    @Test
    fun homeCardsOpenScreensAndBackReturnsHome() {
        listOf(
            Triple(R.id.cardCamera, "camera", R.id.cameraBackBtn), Triple(R.id.cardIdphoto, "idphoto", R.id.idphotoBackBtn),
            Triple(R.id.cardVideo, "video", R.id.videoBackBtn), Triple(R.id.cardDesign, "design", R.id.designBackBtn),
            Triple(R.id.cardScan, "ailab", R.id.ailabBackBtn),
        ).forEach { (card, tag, back) ->
            tap(card); assertOn(tag)
            tap(back); assertOn("home")
        }
        // Profile is reached from the tab bar rather than a card, and its own back button must
        // also lead home.
        tap(R.id.tabProfile); tap(R.id.profileBackBtn); assertOn("home")
    }
}

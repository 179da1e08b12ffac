/*
 * Runs the activation flow under Robolectric against the server that the CloudStandIn rule starts.
 * launchMain starts MainActivity as a launcher would, and on a fresh install the first activity it
 * starts is ActivateActivity. The first test builds that page from the very intent MainActivity
 * sent. It submits codes and reads the status once the "验证中..." text has cleared. After closePort,
 * the server property points at a loopback port that was freed, so the request fails. The second
 * test checks that the upgrade dialog's positive button also opens the activation page.
 */
package com.evrezo.cloud

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.evrezo.R
import com.evrezo.TestSupport
import com.evrezo.TestSupport.waitFor
import com.evrezo.ui.ActivateActivity
import com.evrezo.ui.MainActivity
import com.evrezo.utils.LicenseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * Before each test the rule starts the server and sets LicenseManager.SERVER_PROPERTY to its
     * URL; after the test it stops the server and clears the property.
     */
    @get:Rule val cloud = CloudStandIn()

    private fun launchMain(): MainActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(TestSupport.app, MainActivity::class.java)
        // setup() takes the activity through create, start and resume, so any activity it launches
        // on start is already queued in the shadow.
        return Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    }

    @Test
    fun startOpensActivationWhichShowsServerAnswersAndStaysUnactivated() {
        val main = launchMain()
        // nextStartedActivity pops the oldest queued intent, which must be the activation page
        // because nothing is stored as activated yet.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ActivateActivity::class.java.name, started.component?.className)

        // Building from the captured intent hands the page the same extras that MainActivity put
        // on it.
        val page = Robolectric.buildActivity(ActivateActivity::class.java, started).setup().get()
        val status = page.findViewById<TextView>(R.id.actStatus)
        val button = page.findViewById<TextView>(R.id.actActivateBtn)
        // Each submission replaces the input text and clicks the button, then waits until the
        // in-progress text is gone, so it returns only a final answer.
        fun submit(code: String): String {
            page.findViewById<EditText>(R.id.actCodeInput).setText(code)
            button.performClick()
            waitFor { status.text.toString() != "验证中..." }
            return status.text.toString()
        }

        // Input made only of spaces gets the empty-code message.
        assertEquals("请输入激活码", submit("  "))
        // A code the server rejects is echoed in the message, the button is enabled again and
        // neither flag is set.
        assertEquals("激活码无效：ABC-123", submit("ABC-123"))
        assertTrue(button.isEnabled)
        assertFalse(LicenseManager.isActivated(page))
        assertFalse(LicenseManager.isPro(page))

        // closePort binds port 0 on loopback, keeps the port number and closes the socket, so
        // nothing listens there.
        cloud.closePort()
        assertEquals("网络连接失败，请检查网络后重试", submit("ABC-123"))
        assertFalse(LicenseManager.isActivated(page))

        page.findViewById<TextView>(R.id.actSkipBtn).performClick()
        assertTrue(page.isFinishing)
    }

    @Test
    fun upgradeDialogButtonOpensActivation() {
        val main = launchMain()
        // Popping the launch's activation intent leaves the queue holding only what the dialog
        // starts.
        shadowOf(main).nextStartedActivity // the activation page of the start
        LicenseManager.showUpgradeDialog(main)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted to the main looper before the queue is read.
        ShadowLooper.idleMainLooper()
        assertEquals(ActivateActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}

/*
 * Robolectric tests of colour splash and double exposure. The splash tests pick a four-block
 * picture through the camera tab's creative menu and answer the picker with a lossless PNG. They
 * then drive the dialog that waits for a tap and the result dialog. The last test calls
 * CreativeProcessor.doubleExposure directly. Colour checks allow a tolerance because the saved
 * result is JPEG and grey values come from a truncated luma.
 */
package com.evrezo.camera

import android.Manifest
import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.evrezo.R
import com.evrezo.TestSupport
import com.evrezo.TestSupport.app
import com.evrezo.TestSupport.waitFor
import com.evrezo.ui.CreativeProcessor
import com.evrezo.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class CreativeTest {
    /**
     * Draws filled rectangles on a transparent picture; any area no block covers stays
     * transparent.
     */
    private fun picture(w: Int, h: Int, vararg blocks: Pair<RectF, Int>) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        val c = Canvas(this)
        for ((r, color) in blocks) c.drawRect(r, Paint().apply { this.color = color })
    }

    /**
     * A pixel passes as grey of the given luma when each channel is within 8 of it, which leaves
     * room for JPEG loss and truncation.
     */
    private fun assertGrey(p: Int, luma: Int) = listOf(Color.red(p), Color.green(p), Color.blue(p))
        .forEach { assertTrue("${Integer.toHexString(p)} not grey $luma", abs(it - luma) <= 8) }

    /**
     * Blue on the left, red in the centre column, on the right a near red (distance 51) above a
     * red-purple (distance 100): picked for colour splash, up to the dialog that waits for a tap.
     */
    private fun pickForSplash(): Pair<MainActivity, AlertDialog> {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        act.findViewById<View>(R.id.tabCamera).performClick()
        ShadowLooper.idleMainLooper()
        val root = act.supportFragmentManager.findFragmentByTag("camera")!!.requireView()
        root.findViewById<View>(R.id.creativeBtn).performClick()
        val menu = ShadowAlertDialog.getLatestAlertDialog()
        // Item 2 starts colour splash on a picture taken from a picker rather than from a capture.
        shadowOf(menu).clickOnItem(2)
        val pic = picture(90, 90, RectF(0f, 0f, 30f, 90f) to Color.rgb(30, 60, 200),
            RectF(30f, 0f, 60f, 90f) to Color.rgb(200, 30, 30), RectF(60f, 0f, 90f, 45f) to Color.rgb(170, 70, 40),
            RectF(60f, 45f, 90f, 90f) to Color.rgb(200, 30, 130))
        // The .png name makes pictureUri write PNG, so the block colours reach the fragment
        // exactly.
        TestSupport.answerPick(act, TestSupport.pictureUri(pic, "splash.png"))
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== menu }
        return act to ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun tapOnThePictureChoosesTheColourToKeep() {
        val (_, pickDialog) = pickForSplash()
        val iv = shadowOf(pickDialog).view as ImageView
        // Picture point (15, 45) is mapped through the view's image matrix and then shifted by the
        // padding to get the touch position inside the view.
        val at = floatArrayOf(15f, 45f).also { iv.imageMatrix.mapPoints(it) } // the blue block, on screen
        iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + iv.paddingLeft, at[1] + iv.paddingTop, 0))
        iv.performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== pickDialog }
        val result = ((shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as ImageView).drawable as BitmapDrawable).bitmap
        // Blue is kept exactly, and the red centre turns grey: 0.299*200 + 0.587*30 + 0.114*30 =
        // 80.83, truncated to 80.
        assertEquals(Color.rgb(30, 60, 200), result.getPixel(15, 45))
        assertGrey(result.getPixel(45, 45), 80)
    }

    @Test
    fun pickedPictureColourSplashIsSavedAsJpeg() {
        val (act, pickDialog) = pickForSplash()
        (shadowOf(pickDialog).view as ImageView).performClick() // no touch: the centre's red
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== pickDialog }
        val result = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("✅ 局部上色", shadowOf(result).title)
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor(seen = { ShadowToast.getTextOfLatestToast() }) { ShadowToast.getTextOfLatestToast() == "已保存到 Pictures/EvreZo" }

        // The last insert the shadow resolver recorded carries the ContentValues the save wrote.
        val insert = shadowOf(act.contentResolver).insertStatements.last()
        assertEquals("Pictures/EvreZo", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        // Robolectric numbers its MediaStore inserts from 1.
        val saved = act.contentResolver.openInputStream(Uri.withAppendedPath(insert.uri, "1"))!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(90, saved.width)
        val centre = saved.getPixel(45, 45)
        assertTrue(Color.red(centre) > 170 && Color.green(centre) < 60 && Color.blue(centre) < 60)
        // The near red lies at distance 51, inside SPLASH_DISTANCE 90, so it keeps its colour; its
        // red minus blue is 130 before JPEG loss.
        val near = saved.getPixel(75, 20)
        assertTrue(Color.red(near) - Color.blue(near) > 90)
        // Blue is greyed: 0.299*30 + 0.587*60 + 0.114*200 = 66.99, truncated to 66, which is
        // within the tolerance around 67.
        assertGrey(saved.getPixel(15, 45), 67)
        // The red-purple lies at distance 100, past 90, so it is greyed: its luma of 92.23
        // truncates to 92.
        assertGrey(saved.getPixel(75, 70), 92)
    }

    @Test
    fun doubleExposureScalesTheSecondOntoTheFirst() {
        val first = picture(40, 30, RectF(0f, 0f, 40f, 30f) to Color.rgb(200, 0, 0))
        val second = picture(10, 10, RectF(0f, 0f, 5f, 10f) to Color.rgb(0, 0, 200), RectF(5f, 0f, 10f, 10f) to Color.rgb(0, 200, 0))
        // The 10x10 second picture is scaled to 40x30, so its blue half covers the left and its
        // green half the right. At alpha 128 over red 200, each mixed channel ends near
        // 200*128/255, about 100.
        val mixed = CreativeProcessor.doubleExposure(first, second)
        assertEquals(40 to 30, mixed.width to mixed.height)
        // The first picture must be unchanged, since doubleExposure draws on a copy.
        assertEquals(Color.rgb(200, 0, 0), first.getPixel(20, 15))
        val left = mixed.getPixel(5, 15); val right = mixed.getPixel(35, 15)
        assertTrue(Color.red(left) in 90..110 && Color.blue(left) in 90..110 && Color.green(left) < 10)
        assertTrue(Color.red(right) in 90..110 && Color.green(right) in 90..110 && Color.blue(right) < 10)
    }
}

/*
 * Drives MainActivity's ID-photo screen with a painted portrait and checks the local processing
 * path. Helpers open the screen and answer the picker with the portrait. redo taps a control and
 * waits for the done status, then returns the bitmap the image view shows. saved finds a JPEG in
 * MediaStore by name prefix and decodes it. The tests cover background colours, the two sizes,
 * save and a 6x2 print sheet, and beauty smoothing with recycling of the replaced result. They
 * also cover a rebuilt view, the guards against acting with no photo, and cloud mode without
 * activation.
 */
package com.evrezo.idphoto

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore.MediaColumns
import android.provider.MediaStore.Images.Media
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.evrezo.R
import com.evrezo.TestSupport
import com.evrezo.screens.rebuildView
import com.evrezo.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class IdPhotoScreenTest {
    /**
     * Tests wait for this exact status, so a result is complete only after the local path
     * finishes.
     */
    private val done = "✅ 处理完成 (本地)"
    private val blue = Color.parseColor("#438EDB")
    private val red = Color.parseColor("#CC3333")

    /** A skin-toned head with a dotted face over a blue shirt that runs off the bottom edge, on plain grey-green. */
    private fun portrait(): Bitmap {
        val b = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888)
        b.eraseColor(Color.rgb(150, 170, 150))
        val c = Canvas(b)
        // The shirt oval reaches y 560 in a 480-high picture, so it is cut by the bottom edge.
        c.drawOval(30f, 300f, 330f, 560f, Paint().apply { color = Color.rgb(40, 70, 170) })
        c.drawOval(100f, 60f, 260f, 320f, Paint().apply { color = Color.rgb(224, 172, 144) })
        val dot = Paint().apply { color = Color.rgb(190, 130, 100) }
        // Darker 2x2 dots every 4 px over the face give the texture whose variance faceVariance
        // measures.
        for (y in 140 until 290 step 4) for (x in 140 until 220 step 4) c.drawRect(x.toFloat(), y.toFloat(), x + 2f, y + 2f, dot)
        return b
    }

    private fun open(): MainActivity {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets work posted during setup finish before the card is clicked.
        ShadowLooper.idleMainLooper()
        a.findViewById<TextView>(R.id.cardIdphoto).performClick()
        ShadowLooper.idleMainLooper()
        return a
    }

    private fun MainActivity.status() = findViewById<TextView>(R.id.idphotoStatus).text.toString()
    private fun MainActivity.tap(id: Int) = findViewById<TextView>(id).performClick()
    private fun MainActivity.result() = (findViewById<ImageView>(R.id.idphotoImage).drawable as BitmapDrawable).bitmap

    private fun MainActivity.pick() {
        tap(R.id.idphotoPickBtn)
        TestSupport.answerPick(this, TestSupport.pictureUri(portrait()))
    }

    private fun MainActivity.redo(id: Int): Bitmap {
        tap(id)
        TestSupport.waitFor { status() == done }
        return result()
    }

    /** The JPEG saved in MediaStore whose name starts with [prefix], after checking its folder. */
    private fun MainActivity.saved(prefix: String): Bitmap {
        // Scans every image row for the first name with the prefix. It asserts a .jpg name under
        // Pictures/IDPhoto and decodes that entry; if no row matches, the loop ends and the
        // AssertionError is thrown.
        contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.RELATIVE_PATH),
            null, null, null)!!.use { c ->
            while (c.moveToNext()) if (c.getString(1).startsWith(prefix)) {
                assertTrue(c.getString(1).endsWith(".jpg") && c.getString(2).startsWith("Pictures/IDPhoto"))
                val uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0))
                return contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
            }
        }
        throw AssertionError("no $prefix in MediaStore")
    }

    private fun assertColor(expected: Int, actual: Int, tol: Int = 6) {
        // d is the largest per-channel gap over red, green and blue, with alpha ignored. For
        // example, #438EDB against #458CDB gives max(2,2,0)=2, which passes the default tolerance
        // of 6.
        val d = listOf(16, 8, 0).maxOf { abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) }
        assertTrue("#%06X vs #%06X".format(expected and 0xFFFFFF, actual and 0xFFFFFF), d <= tol)
    }

    /**
     * Corners are compared with tolerance 0, so the background colour must be exact.
     */
    private fun assertCorners(bmp: Bitmap, color: Int) =
        listOf(0 to 0, bmp.width - 1 to 0, 0 to bmp.height - 1, bmp.width - 1 to bmp.height - 1)
            .forEach { (x, y) -> assertColor(color, bmp.getPixel(x, y), 0) }

    @Test
    fun pickMakesIdPhotoThenColoursSizesSaveAndPrint() {
        val a = open()
        a.pick()
        TestSupport.waitFor { a.status() == done }
        val white = a.result()
        // The default size yields 295x413; (147,206) is the centre and must show skin, meaning
        // strong red and limited blue.
        assertEquals(295 to 413, white.width to white.height)
        assertCorners(white, Color.WHITE)
        val centre = white.getPixel(147, 206)
        assertTrue(Color.red(centre) > 180 && Color.blue(centre) < 170)

        a.tap(R.id.idphotoSaveBtn)
        assertEquals("✅ 已保存到相册", a.status())
        val jpeg = a.saved("IDPhoto_")
        assertEquals(295 to 413, jpeg.width to jpeg.height)
        // The decoded JPEG may differ slightly, so the default tolerance of 6 applies.
        assertColor(centre, jpeg.getPixel(147, 206))

        // While the blue one is made, the screen draws and save and print find no result, not a recycled one.
        a.tap(R.id.idphotoColorBlue)
        val screen = a.window.decorView
        // Drawing the whole decor view into an offscreen bitmap makes the image view draw while
        // processing is still running.
        screen.draw(Canvas(Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)))
        a.tap(R.id.idphotoSaveBtn)
        assertEquals("请先处理照片", a.status())
        a.tap(R.id.idphotoPrintBtn)
        assertEquals("请先处理照片", a.status())
        TestSupport.waitFor { a.status() == done }
        val tile = a.result()
        assertCorners(tile, blue)
        a.tap(R.id.idphotoSaveBtn)
        a.tap(R.id.idphotoPrintBtn)
        assertEquals("✅ 排版已保存 (6x2张)", a.status())
        val sheet = a.saved("PrintLayout_")
        // Six 295-px tiles span 1770 px and two 413-px rows span 826 px of the 1800x1200 sheet, so
        // x 1785 and y 1000 fall in the white margin.
        assertEquals(1800 to 1200, sheet.width to sheet.height)
        // Every tile must match the on-screen tile at a corner, the centre and a lower point, with
        // tolerance 10 for JPEG.
        for (r in 0 until 2) for (c in 0 until 6) for ((x, y) in listOf(3 to 3, 147 to 206, 60 to 380))
            assertColor(tile.getPixel(x, y), sheet.getPixel(c * 295 + x, r * 413 + y), 10)
        assertColor(Color.WHITE, sheet.getPixel(1785, 100))
        assertColor(Color.WHITE, sheet.getPixel(900, 1000))

        assertCorners(a.redo(R.id.idphotoColorRed), red)
        // Index 1 selects the second size. The photo already made keeps the old size, so printing
        // still gives a 6x2 sheet. Only the redo renders the new 413x579 size.
        a.findViewById<Spinner>(R.id.idphotoSizeSpinner).setSelection(1)
        ShadowLooper.idleMainLooper()
        a.tap(R.id.idphotoPrintBtn) // the 一寸 photo made before the new size was chosen
        assertEquals("✅ 排版已保存 (6x2张)", a.status())
        val two = a.redo(R.id.idphotoColorBlue)
        assertEquals(413 to 579, two.width to two.height)
        assertCorners(two, blue)

        a.tap(R.id.tabProfile)
        ShadowLooper.idleMainLooper()
        // In this test, two saves produced a result: the white photo and the first blue one. The
        // tip expects 2.
        assertEquals("已制作 2 张证件照", a.findViewById<TextView>(R.id.profileTip).text.toString())
    }

    private fun faceVariance(bmp: Bitmap): Double {
        // Green values from x 110..179 and y 140..259 lie inside the face oval and cover part of
        // the dotted area; the result is their population variance.
        val lum = (140 until 260).flatMap { y -> (110 until 180).map { x -> Color.green(bmp.getPixel(x, y)).toDouble() } }
        val mean = lum.average()
        return lum.sumOf { (it - mean) * (it - mean) } / lum.size
    }

    @Test
    fun beautyToggleSmoothsTheFace() {
        val a = open()
        a.pick()
        TestSupport.waitFor { a.status() == done }
        val plain = faceVariance(a.result())
        a.tap(R.id.idphotoBeautyToggle)
        val smoothed = a.redo(R.id.idphotoColorWhite)
        val smooth = faceVariance(smoothed)
        // Smoothing must remove more than 30% of the face's variance.
        assertTrue("$smooth vs $plain", smooth < plain * 0.7)
        a.pick() // a new pick's result frees the one it replaces
        // Waiting for a new bitmap identity ensures the replacement has happened before the old
        // bitmap is checked.
        TestSupport.waitFor { a.result() !== smoothed }
        assertTrue(smoothed.isRecycled)
    }

    @Test
    fun rebuiltViewStartsEmptyAndProcessesAgain() {
        val a = open()
        a.pick()
        TestSupport.waitFor { a.status() == done }
        // After the rebuild, tapping a colour leaves the status unchanged and save reports that no
        // photo exists. The earlier result is no longer held.
        a.rebuildView("idphoto")
        val before = a.status()
        a.tap(R.id.idphotoColorBlue) // no photo now: only the colour is kept
        assertEquals(before, a.status())
        a.tap(R.id.idphotoSaveBtn)
        assertEquals("请先处理照片", a.status())
        a.pick()
        TestSupport.waitFor(seen = { a.status() }) { a.status() == done }
        // Blue corners show that the colour chosen with no photo loaded was used for the next
        // pick.
        assertCorners(a.result(), blue)
    }

    @Test
    fun nothingLoadedAndCloudWithoutActivationStop() {
        val a = open()
        a.tap(R.id.idphotoSaveBtn)
        assertEquals("请先处理照片", a.status())
        a.tap(R.id.idphotoPrintBtn)
        assertEquals("请先处理照片", a.status())
        // This class has no server rule. With cloud mode on and no activation, the pick ends in
        // the Pro message and not in a result.
        a.tap(R.id.idphotoCloudToggle)
        a.pick()
        TestSupport.waitFor { a.status() == "请先激活Pro会员" }
    }
}

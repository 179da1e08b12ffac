/*
 * Exercises MainActivity's video screen end to end against the CloudStandIn server. makeVideo
 * opens the screen from the home card, answers the picker with a photo and waits for a status that
 * starts with ✅ or ❌. The first test finds the MP4 through the Robolectric content resolver's
 * recorded insert and update, and checks that the file is published. It then decodes frame 0 with
 * JCodec and compares its mean colour with the photo's mean colour. The second test closes the
 * port first and expects the connection error to appear in the status.
 */
package com.evrezo.cloud

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.widget.TextView
import com.evrezo.R
import com.evrezo.TestSupport
import com.evrezo.TestSupport.waitFor
import com.evrezo.ui.MainActivity
import org.jcodec.api.awt.AWTFrameGrab
import org.jcodec.common.io.ByteBufferSeekableByteChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.nio.ByteBuffer
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class VideoScreenTest {
    @get:Rule val cloud = CloudStandIn()

    /** Opens the video screen from the home card, picks [photo] and returns the status once the work ends. */
    private fun makeVideo(photo: Bitmap): Pair<MainActivity, String> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Pops the activation page that MainActivity starts on launch, so it cannot be mistaken
        // for the picker request answered below.
        shadowOf(main).nextStartedActivityForResult // the activation page of the start
        main.findViewById<TextView>(R.id.cardVideo).performClick()
        ShadowLooper.idleMainLooper()
        main.findViewById<TextView>(R.id.videoPickBtn).performClick()
        TestSupport.answerPick(main, TestSupport.pictureUri(photo))
        val status = main.findViewById<TextView>(R.id.videoStatus)
        // Only the ✅ and ❌ prefixes mark the end of the work; any other status is still in
        // progress.
        waitFor { status.text.startsWith("✅") || status.text.startsWith("❌") }
        return main to status.text.toString()
    }

    /** Mean red, green, blue of a picture given as a pixel reader. */
    private fun mean(w: Int, h: Int, px: (Int, Int) -> Int): List<Int> {
        val sums = LongArray(3)
        // Each pixel is a packed ARGB int, so shifts of 16 and 8 and the mask 255 give red, green
        // and blue, and alpha is ignored. Android getPixel and AWT getRGB both use this layout, so
        // one reader serves both.
        for (y in 0 until h) for (x in 0 until w) px(x, y).let {
            sums[0] += (it shr 16) and 255; sums[1] += (it shr 8) and 255; sums[2] += it and 255
        }
        return sums.map { (it / (w * h)).toInt() }
    }

    @Test
    fun pickedPhotoBecomesVideoSavedToMovies() {
        val photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).apply {
            // Two bands keep the means from hiding a lost colour. For 140 columns of (230,120,40)
            // and 60 of (30,160,170), the means are red 34000/200=170, green 26400/200=132 and
            // blue 15800/200=79.
            for (y in 0 until 150) for (x in 0 until 200) setPixel(x, y, if (x < 140) Color.rgb(230, 120, 40) else Color.rgb(30, 160, 170))
        }
        val (main, status) = makeVideo(photo)
        assertEquals("✅ 视频已保存到相册", status)

        val resolver = shadowOf(main.contentResolver)
        // Exactly one insert may target the video collection; its DISPLAY_NAME must also show in
        // the preview text.
        val insert = resolver.insertStatements.single { it.uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI }
        val name = insert.contentValues.getAsString(MediaStore.Video.Media.DISPLAY_NAME)
        assertTrue(main.findViewById<TextView>(R.id.videoPreview).text.contains(name))
        // The last update must set IS_PENDING to 0, which makes the entry visible once writing is
        // done.
        val saved = resolver.updateStatements.last()
        assertEquals(0, saved.contentValues.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        val mp4 = main.contentResolver.openInputStream(saved.uri)!!.use { it.readBytes() }
        // Bytes 4 to 7 of an MP4 hold the type of its first box, which is "ftyp".
        assertEquals("ftyp", String(mp4, 4, 4, Charsets.US_ASCII))

        val frame = AWTFrameGrab.getFrame(ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(mp4)), 0)
        val want = mean(photo.width, photo.height, photo::getPixel)
        val got = mean(frame.width, frame.height, frame::getRGB)
        // A tolerance under 16 per channel allows for lossy encoding and colour conversion.
        for (c in 0..2) assertTrue("colour $c: $got vs $want", abs(got[c] - want[c]) < 16)
    }

    @Test
    fun serverFailureShowsItsError() {
        cloud.closePort()
        val (_, status) = makeVideo(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888))
        // The status carries the exception message, here the refusal from the closed loopback
        // port.
        assertTrue(status, status.startsWith("❌ Failed: Connection refused"))
    }
}

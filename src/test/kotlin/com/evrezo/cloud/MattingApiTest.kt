/*
 * Sends a 120x120 grey photo with a red 40x40 square at (40,40) to MattingApiClient.matting on the
 * CloudStandIn server and asks for a blue background. The grey must come back blue and the red
 * kept. Once the port is closed, the same call returns null and does not throw.
 */
package com.evrezo.cloud

import android.graphics.Bitmap
import android.graphics.Color
import com.evrezo.api.MattingApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MattingApiTest {
    @get:Rule val cloud = CloudStandIn()

    @Test
    fun cloudPutsFigureOnRequestedColourAndFailsToNull() {
        val photo = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(128, 128, 128))
            for (y in 40 until 80) for (x in 40 until 80) setPixel(x, y, Color.RED)
        }
        val out = MattingApiClient.matting(photo, Color.BLUE, "KEY-1", "device")!!
        assertEquals(120, out.width)
        // All four points lie in the grey area, so each must turn exactly blue; (60,60) sits
        // inside the red square and is checked only loosely.
        for ((x, y) in listOf(0 to 0, 119 to 0, 10 to 100, 119 to 119)) assertEquals(Color.BLUE, out.getPixel(x, y))
        val centre = out.getPixel(60, 60)
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60)

        cloud.closePort()
        assertNull(MattingApiClient.matting(photo, Color.BLUE, "KEY-1", "device"))
    }
}

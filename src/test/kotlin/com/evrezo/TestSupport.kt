package com.evrezo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** What several tests need: pictures as files, answers to pickers, waiting for worker threads. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The picture saved as a JPEG (or PNG) file in the cache folder, as a file:// Uri. */
    fun pictureUri(bitmap: Bitmap, name: String = "pick_${System.nanoTime()}.jpg"): Uri {
        val f = File(app.cacheDir, name)
        f.outputStream().use {
            bitmap.compress(if (name.endsWith(".png")) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, it)
        }
        return Uri.fromFile(f)
    }

    /** Answers the picker that the activity started last (GetContent / OpenDocument) with [uri]. */
    fun answerPick(activity: Activity, uri: Uri) {
        val started = shadowOf(activity).nextStartedActivityForResult
            ?: throw AssertionError("no picker was started")
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Runs the main looper until [done] holds, while worker threads go on; fails after [timeoutMs],
     * saying what [seen] reports then.
     */
    fun waitFor(timeoutMs: Long = 20000, seen: () -> Any? = { null }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out, seen: ${seen()}")
            Thread.sleep(20)
        }
    }
}

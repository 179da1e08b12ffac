package com.evrezo.screens

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrezo.TestSupport
import com.evrezo.ui.MainActivity
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** MainActivity as the launcher starts it, then the home card or tab [open] tapped. */
fun openScreen(open: Int): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.tap(open) }

fun MainActivity.tap(id: Int) = tap(findViewById<View>(id))
fun tap(v: View) { v.performClick(); ShadowLooper.idleMainLooper() }
fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
/** Destroys the view of the screen tagged [tag] and builds it again, the fragment kept (as a back stack does). */
fun MainActivity.rebuildView(tag: String) {
    val f = supportFragmentManager.findFragmentByTag(tag)!!
    supportFragmentManager.beginTransaction().detach(f).commitNow()
    supportFragmentManager.beginTransaction().attach(f).commitNow()
}
fun MainActivity.shown(id: Int): Bitmap = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

/** A 64x64 PNG picture: left half orange, right half blue (no JPEG noise). */
fun twoTone(): Bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply {
    for (y in 0 until 64) for (x in 0 until 64) setPixel(x, y, if (x < 32) Color.rgb(200, 120, 60) else Color.rgb(40, 80, 200))
}
fun pick(activity: MainActivity, bmp: Bitmap = twoTone()) = TestSupport.answerPick(activity, TestSupport.pictureUri(bmp, "p${System.nanoTime()}.png"))

/** The bytes of each picture MediaStore holds under [folder] (e.g. Pictures/AILab). */
fun gallery(folder: String): List<ByteArray> {
    val cr = TestSupport.app.contentResolver
    val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    return cr.query(uri, arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.RELATIVE_PATH} LIKE ?", arrayOf("$folder%"), null)!!.use { c ->
        List(c.count) { c.moveToPosition(it); cr.openInputStream(ContentUris.withAppendedId(uri, c.getLong(0)))!!.use { s -> s.readBytes() } }
    }
}

package com.evrezo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/**
 * 创意摄影：双重曝光、局部上色。Neither function recycles its inputs; the caller does.
 */
object CreativeProcessor {
    /** RGB distance (0..441) within which a pixel counts as the chosen colour. */
    private const val SPLASH_DISTANCE = 90

    /** The second picture, scaled to the first's size, laid half-transparent over the first. */
    fun doubleExposure(first: Bitmap, second: Bitmap): Bitmap {
        val result = first.copy(Bitmap.Config.ARGB_8888, true)
        val scaled = Bitmap.createScaledBitmap(second, first.width, first.height, true)
        Canvas(result).drawBitmap(scaled, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG).apply { alpha = 128 })
        if (scaled != second) scaled.recycle()
        return result
    }

    /** Keeps the pixels near [color] and turns the rest grey (luma). */
    fun colorSplash(bitmap: Bitmap, color: Int): Bitmap {
        val w = bitmap.width; val h = bitmap.height
        val px = IntArray(w * h)
        bitmap.getPixels(px, 0, w, 0, 0, w, h)
        val cr = Color.red(color); val cg = Color.green(color); val cb = Color.blue(color)
        for (i in px.indices) {
            val r = Color.red(px[i]); val g = Color.green(px[i]); val b = Color.blue(px[i])
            val d = (r - cr) * (r - cr) + (g - cg) * (g - cg) + (b - cb) * (b - cb)
            if (d > SPLASH_DISTANCE * SPLASH_DISTANCE) {
                val y = (0.299f * r + 0.587f * g + 0.114f * b).toInt()
                px[i] = Color.argb(Color.alpha(px[i]), y, y, y)
            }
        }
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, w, 0, 0, w, h) }
    }
}

/*
 * Applies three depth-driven effects to a bitmap at full resolution. Each method calls
 * DepthEstimator.estimate without a Context and looks up the nearest depth cell for every pixel.
 * It then uses that depth, d in 0..1, to tint, displace or blend the pixel. The depth bitmap is
 * recycled and a new ARGB_8888 bitmap is returned, leaving the input untouched.
 */
package com.evrezo.ai.depth

import android.graphics.Bitmap
import android.graphics.Color

object DepthRenderer {
    enum class Mode { HEATMAP, PARALLAX, BOKEH }

    fun renderHeatmap(bitmap: Bitmap): Bitmap {
        val depth = DepthEstimator.estimate(bitmap)
        val w = bitmap.width; val h = bitmap.height
        val dw = depth.width; val dh = depth.height
        val srcPixels = IntArray(w * h); bitmap.getPixels(srcPixels, 0, w, 0, 0, w, h)
        val depthPixels = IntArray(dw * dh); depth.getPixels(depthPixels, 0, dw, 0, 0, dw, dh)
        val result = IntArray(w * h)

        for (y in 0 until h) {
            for (x in 0 until w) {
                // Proportional lookup: in a 1024-wide image, x = 512 maps to column 128.
                val dx = (x.toFloat() / w * dw).toInt().coerceIn(0, dw - 1)
                val dy = (y.toFloat() / h * dh).toInt().coerceIn(0, dh - 1)
                // The low byte is blue, and because the map is gray any channel gives the same
                // value.
                val d = (depthPixels[dy * dw + dx] and 0xFF) / 255f
                val src = srcPixels[y * w + x]
                // Over a 70% copy of the source, red gains 30% of d and blue gains 30% of 1 - d:
                // with d = 1, a red of 100 becomes 70 + 76 = 146.
                val r = (Color.red(src) * 0.7f + d * 255 * 0.3f).toInt() and 0xFF
                val g = (Color.green(src) * 0.7f).toInt() and 0xFF
                val b = (Color.blue(src) * 0.7f + (1f - d) * 255 * 0.3f).toInt() and 0xFF
                result[y * w + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(result, 0, w, 0, 0, w, h)
        // estimate returns a fresh bitmap each call, so it is freed here.
        depth.recycle()
        return out
    }

    fun renderParallax(bitmap: Bitmap, shiftX: Float, shiftY: Float): Bitmap {
        val depth = DepthEstimator.estimate(bitmap)
        val w = bitmap.width; val h = bitmap.height
        val dw = depth.width; val dh = depth.height
        val srcPixels = IntArray(w * h); bitmap.getPixels(srcPixels, 0, w, 0, 0, w, h)
        val depthPixels = IntArray(dw * dh); depth.getPixels(depthPixels, 0, dw, 0, 0, dw, dh)
        val result = IntArray(w * h)

        for (y in 0 until h) {
            for (x in 0 until w) {
                val dx = (x.toFloat() / w * dw).toInt().coerceIn(0, dw - 1)
                val dy = (y.toFloat() / h * dh).toInt().coerceIn(0, dh - 1)
                val d = (depthPixels[dy * dw + dx] and 0xFF) / 255f
                // Backward mapping: each output pixel copies the source pixel offset by the shift
                // times d, so d = 0 stays put and offsets past the edge clamp to the border.
                val sx = (x + shiftX * d).toInt().coerceIn(0, w - 1)
                val sy = (y + shiftY * d).toInt().coerceIn(0, h - 1)
                result[y * w + x] = srcPixels[sy * w + sx]
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(result, 0, w, 0, 0, w, h)
        depth.recycle()
        return out
    }

    fun renderBokeh(bitmap: Bitmap): Bitmap {
        val depth = DepthEstimator.estimate(bitmap)
        val w = bitmap.width; val h = bitmap.height
        val dw = depth.width; val dh = depth.height
        // The blur is produced by shrinking to a quarter size and filtering back up.
        val blurSmall = Bitmap.createScaledBitmap(bitmap, w / 4, h / 4, true)
        val blurBig = Bitmap.createScaledBitmap(blurSmall, w, h, true)
        blurSmall.recycle()

        val srcPixels = IntArray(w * h); bitmap.getPixels(srcPixels, 0, w, 0, 0, w, h)
        val blurPixels = IntArray(w * h); blurBig.getPixels(blurPixels, 0, w, 0, 0, w, h)
        val depthPixels = IntArray(dw * dh); depth.getPixels(depthPixels, 0, dw, 0, 0, dw, dh)
        val result = IntArray(w * h)

        for (y in 0 until h) {
            for (x in 0 until w) {
                val dx = (x.toFloat() / w * dw).toInt().coerceIn(0, dw - 1)
                val dy = (y.toFloat() / h * dh).toInt().coerceIn(0, dh - 1)
                val d = (depthPixels[dy * dw + dx] and 0xFF) / 255f
                val src = srcPixels[y * w + x]
                val blur = blurPixels[y * w + x]
                // The blur weight is 1 - d, so d = 0.25 gives 25% source and 75% blur.
                val t = (1f - d).coerceIn(0f, 1f)
                val r = (Color.red(src) * (1f - t) + Color.red(blur) * t).toInt()
                val g = (Color.green(src) * (1f - t) + Color.green(blur) * t).toInt()
                val b = (Color.blue(src) * (1f - t) + Color.blue(blur) * t).toInt()
                result[y * w + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(result, 0, w, 0, 0, w, h)
        depth.recycle(); blurBig.recycle()
        return out
    }
}

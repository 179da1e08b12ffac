/*
 * Restyles a photo into one of six looks, each computed on the CPU from the bitmap's pixels. apply
 * first shrinks the input so its longer side is at most MAX_DIM, then hands it to one style
 * function. That function reads the pixels into an IntArray, transforms them and packs the result
 * into a new ARGB_8888 bitmap. Sketch, neon, watercolor and cartoon all use sobelEdge, which reads
 * only the red channel of each packed pixel; watercolor also blurs with boxBlur first. The object
 * keeps no state between calls beyond one constant.
 */
package com.evrezo.ai.effects

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

/**
 * Applies creative photo styles to a Bitmap.
 * Uses pixel manipulation and Sobel edge detection.
 */
object StyleTransferProcessor {

    /**
     * label is a display string carried with each style; the processing never reads it.
     */
    enum class Style(val label: String) {
        SKETCH("素描"),
        VINTAGE("复古"),
        NEON("霓虹"),
        OIL("油画"),
        WATERCOLOR("水彩"),
        CARTOON("卡通")
    }

    // Max dimension used for processing; larger inputs are scaled down first.
    private const val MAX_DIM = 1024

    /**
     * Never hands back the caller's bitmap: every branch builds a new one, and each uses
     * Color.rgb, so the result is fully opaque.
     */
    fun apply(original: Bitmap, style: Style): Bitmap {
        val bmp = scaleDown(original)
        return when (style) {
            Style.SKETCH    -> sketch(bmp)
            Style.VINTAGE   -> vintage(bmp)
            Style.NEON      -> neon(bmp)
            Style.OIL       -> oilPaint(bmp)
            Style.WATERCOLOR -> watercolor(bmp)
            Style.CARTOON   -> cartoon(bmp)
        }
    }

    // ── Scale helper ──────────────────────────────────────────────────────────

    private fun scaleDown(src: Bitmap): Bitmap {
        // Keeps the aspect ratio and truncates the new size. For example, 4000x3000 gives ratio
        // 1024/4000 = 0.256, so the result is 1024x768.
        val w = src.width; val h = src.height
        if (w <= MAX_DIM && h <= MAX_DIM) return src
        val ratio = MAX_DIM.toFloat() / maxOf(w, h)
        val newW = (w * ratio).toInt(); val newH = (h * ratio).toInt()
        return Bitmap.createScaledBitmap(src, newW, newH, true)
    }

    // ── Pixel helpers ─────────────────────────────────────────────────────────

    private fun Bitmap.toPixels(): IntArray {
        // Row-major layout with stride equal to width, so pixel (x, y) sits at y * width + x,
        // which is the indexing every style uses.
        val px = IntArray(width * height)
        getPixels(px, 0, width, 0, 0, width, height)
        return px
    }

    /**
     * The array must hold at least w * h pixels in the same row-major layout produced by toPixels.
     */
    private fun IntArray.toBitmap(w: Int, h: Int): Bitmap {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        bmp.setPixels(this, 0, w, 0, 0, w, h)
        return bmp
    }

    // ── Sketch ────────────────────────────────────────────────────────────────

    private fun sketch(bmp: Bitmap): Bitmap {
        val w = bmp.width; val h = bmp.height
        val src = bmp.toPixels()

        // Convert to grayscale
        val gray = IntArray(w * h) { i ->
            val c = src[i]
            // Luma weighting: pure green (0, 255, 0) gives 149, while pure blue gives only 29.
            val g = (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114).toInt()
            Color.rgb(g, g, g)
        }

        // Sobel edge detection
        val edges = sobelEdge(gray, w, h)

        // Invert: dark lines on white background
        val result = edges.indices.map { i ->
            val v = 255 - edges[i]
            // Inverting makes flat areas (magnitude 0) white and strong edges dark. The one-pixel
            // border that sobelEdge leaves at 0 therefore comes out white.
            Color.rgb(v, v, v)
        }.toIntArray()

        return result.toBitmap(w, h)
    }

    /**
     * Returns raw magnitudes from 0 to 255, not packed colours. Only the red channel of each input
     * pixel is read, so inputs are packed as gray (g, g, g).
     */
    private fun sobelEdge(gray: IntArray, w: Int, h: Int): IntArray {
        val out = IntArray(w * h)
        // The outer one-pixel frame is skipped so the 3x3 window stays in bounds; those entries
        // stay 0. Images 2 pixels wide or tall get no edges at all.
        for (y in 1 until h - 1) {
            for (x in 1 until w - 1) {
                val idx = y * w + x
                val p0 = Color.red(gray[(y-1)*w + x - 1])
                val p1 = Color.red(gray[(y-1)*w + x])
                val p2 = Color.red(gray[(y-1)*w + x + 1])
                val p3 = Color.red(gray[y*w + x - 1])
                val p5 = Color.red(gray[y*w + x + 1])
                val p6 = Color.red(gray[(y+1)*w + x - 1])
                val p7 = Color.red(gray[(y+1)*w + x])
                val p8 = Color.red(gray[(y+1)*w + x + 1])
                // gx responds to left-to-right change and gy to top-to-bottom change. With a
                // column of 0 to the left and 255 to the right, gx = 255 + 510 + 255 = 1020.
                val gx = (-p0 - 2*p3 - p6 + p2 + 2*p5 + p8)
                val gy = (-p0 - 2*p1 - p2 + p6 + 2*p7 + p8)
                // The magnitude is capped, so that 1020 step becomes 255, while a gentle change of
                // 40 in gx alone stays 40.
                val mag = minOf(255, Math.sqrt((gx*gx + gy*gy).toDouble()).toInt())
                out[idx] = mag
            }
        }
        return out
    }

    // ── Vintage ───────────────────────────────────────────────────────────────

    private fun vintage(bmp: Bitmap): Bitmap {
        // Classic sepia matrix
        val cm = ColorMatrix(floatArrayOf(
            0.393f, 0.769f, 0.189f, 0f, 30f,
            0.349f, 0.686f, 0.168f, 0f, 15f,
            0.272f, 0.534f, 0.131f, 0f, -5f,
            0f,     0f,     0f,     1f,  0f
        ))
        // Each output channel is a weighted sum of R, G and B plus an offset; for instance new red
        // = 0.393R + 0.769G + 0.189B + 30. The filter limits results to the valid range when
        // drawing.
        val paint = Paint().also { it.colorFilter = ColorMatrixColorFilter(cm) }
        val out = Bitmap.createBitmap(bmp.width, bmp.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bmp, 0f, 0f, paint)

        // Add vignette
        val w = out.width; val h = out.height
        val px = out.toPixels()
        // maxR is the distance from the centre to a corner, so dist below runs from 0 at the
        // centre to 1 at the corners.
        val cx = w / 2f; val cy = h / 2f; val maxR = Math.sqrt((cx*cx + cy*cy).toDouble()).toFloat()
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val dx = x - cx; val dy = y - cy
            val dist = Math.sqrt((dx*dx + dy*dy).toDouble()).toFloat() / maxR
            // Brightness falls linearly from 100% at the centre to 55% at the corners; a pixel
            // halfway out keeps 77.5%.
            val vignette = (1f - 0.45f * dist).coerceIn(0f, 1f)
            val c = px[i]
            val r = (Color.red(c) * vignette).toInt()
            val g = (Color.green(c) * vignette).toInt()
            val b = (Color.blue(c) * vignette).toInt()
            px[i] = Color.rgb(r, g, b)
        }
        return px.toBitmap(w, h)
    }

    // ── Neon ──────────────────────────────────────────────────────────────────

    private fun neon(bmp: Bitmap): Bitmap {
        val w = bmp.width; val h = bmp.height
        val src = bmp.toPixels()

        // Grayscale edge detection
        val gray = IntArray(w * h) { i ->
            val c = src[i]
            // Plain average rather than luma weights, so blue-heavy areas register as brighter
            // here than in sketch.
            val g = (Color.red(c) + Color.green(c) + Color.blue(c)) / 3
            Color.rgb(g, g, g)
        }
        val edges = sobelEdge(gray, w, h)

        // Map edges to neon colors
        val out = IntArray(w * h) { i ->
            val e = edges[i]
            val r = minOf(255, e * 2)
            val g = minOf(255, (e * 1.2).toInt())
            val b = minOf(255, (e * 0.5).toInt())
            // Weak edges (40 or less, including the border) get the dark blue base (0, 0, 20).
            // Stronger ones take red and green from e, with blue fixed at 220. For e = 100 the
            // result is (200, 120, 220). The mask drops the second colour's alpha before the OR.
            Color.rgb(0, 0, 20) or (Color.rgb(if (e > 40) r else 0, if (e > 40) g else 0, if (e > 40) 220 else 0) and 0xFFFFFF)
        }
        return out.toBitmap(w, h)
    }

    // ── Oil Paint (simplified) ────────────────────────────────────────────────

    private fun oilPaint(bmp: Bitmap): Bitmap {
        val w = bmp.width; val h = bmp.height
        val src = bmp.toPixels()
        val out = src.copyOf()
        // A radius of 6 means each output pixel samples a 13x13 window of 169 source pixels.
        // Images under 13 pixels in either dimension come back unchanged.
        val radius = 6
        val levels = 8  // colour quantization levels

        // Pixels within 6 px of the border keep their original colour.
        for (y in radius until h - radius) {
            for (x in radius until w - radius) {
                // Count intensity histogram in neighborhood
                val histo = IntArray(levels); val sumR = IntArray(levels)
                val sumG = IntArray(levels);  val sumB = IntArray(levels)
                for (dy in -radius..radius) for (dx in -radius..radius) {
                    val c = src[(y + dy) * w + (x + dx)]
                    val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
                    // Splits the mean of R, G and B into 8 buckets of 32. An average of 200 gives
                    // 200 * 8 / 256 = 6.25, which falls in bucket 6.
                    val intensity = ((r + g + b) / 3f * levels / 256f).toInt().coerceIn(0, levels - 1)
                    histo[intensity]++; sumR[intensity] += r; sumG[intensity] += g; sumB[intensity] += b
                }
                // Pick most common intensity bucket
                val dom = histo.indices.maxByOrNull { histo[it] } ?: 0
                // maxByOrNull keeps the first bucket on ties, so a tie resolves toward the darker
                // bucket.
                val count = histo[dom]
                // Same random offset for all three channels
                val noise = if (count > 0) (Math.random() * 20 - 10).toInt() else 0
                // The output pixel is the average colour of the pixels in the winning bucket, not
                // the centre pixel's colour.
                out[y * w + x] = if (count > 0) Color.rgb(
                    (sumR[dom] / count + noise).coerceIn(0, 255),
                    (sumG[dom] / count + noise).coerceIn(0, 255),
                    (sumB[dom] / count + noise).coerceIn(0, 255)
                ) else src[y * w + x]
            }
        }
        return out.toBitmap(w, h)
    }

    // ── Watercolor ────────────────────────────────────────────────────────────

    private fun watercolor(bmp: Bitmap): Bitmap {
        // Box blur + edge-dependent colour softening
        val blurred = boxBlur(bmp, 10)
        val w = blurred.width; val h = blurred.height
        val src = blurred.toPixels()

        // Edge overlay
        val gray = IntArray(w * h) { i ->
            val c = src[i]; Color.rgb(Color.red(c), Color.green(c), Color.blue(c))
        }
        val edges = sobelEdge(gray, w, h)

        val out = IntArray(w * h) { i ->
            val e = edges[i] / 255f
            val c = src[i]
            val r = (Color.red(c) * (1f - 0.5f * e) + (50 * e).toInt()).toInt().coerceIn(0, 255)
            val g = (Color.green(c) * (1f - 0.5f * e) + (50 * e).toInt()).toInt().coerceIn(0, 255)
            val b = (Color.blue(c) * (1f - 0.5f * e) + (50 * e).toInt()).toInt().coerceIn(0, 255)
            Color.rgb(r, g, b)
        }
        return out.toBitmap(w, h)
    }

    /**
     * Runs a horizontal sliding sum and then a vertical one over the intermediate result, giving a
     * (2r+1) x (2r+1) box average, 21x21 for radius 10. Out-of-range coordinates are clamped, so
     * edge pixels are repeated.
     */
    private fun boxBlur(bmp: Bitmap, radius: Int): Bitmap {
        val w = bmp.width; val h = bmp.height
        val src = bmp.toPixels()
        val tmp = IntArray(w * h); val out = IntArray(w * h)
        val r2 = radius * 2 + 1

        // Horizontal pass
        for (y in 0 until h) {
            var sumR = 0; var sumG = 0; var sumB = 0
            // Seeds the window centred on x = 0. Clamping counts the leftmost pixel radius + 1
            // times.
            for (x in -radius..radius) {
                val c = src[y * w + x.coerceIn(0, w - 1)]
                sumR += Color.red(c); sumG += Color.green(c); sumB += Color.blue(c)
            }
            for (x in 0 until w) {
                // The pixel is written before the window slides: adding the pixel at x + radius +
                // 1 and dropping the one at x - radius centres the sum on x + 1.
                tmp[y * w + x] = Color.rgb(sumR / r2, sumG / r2, sumB / r2)
                val lc = src[y * w + (x - radius).coerceIn(0, w - 1)]
                val rc = src[y * w + (x + radius + 1).coerceIn(0, w - 1)]
                sumR += Color.red(rc) - Color.red(lc)
                sumG += Color.green(rc) - Color.green(lc)
                sumB += Color.blue(rc) - Color.blue(lc)
            }
        }

        // Vertical pass
        for (x in 0 until w) {
            var sumR = 0; var sumG = 0; var sumB = 0
            for (y in -radius..radius) {
                val c = tmp[y.coerceIn(0, h-1) * w + x]
                sumR += Color.red(c); sumG += Color.green(c); sumB += Color.blue(c)
            }
            for (y in 0 until h) {
                out[y * w + x] = Color.rgb(sumR / r2, sumG / r2, sumB / r2)
                val tc = tmp[(y - radius).coerceIn(0, h-1) * w + x]
                val bc = tmp[(y + radius + 1).coerceIn(0, h-1) * w + x]
                sumR += Color.red(bc) - Color.red(tc)
                sumG += Color.green(bc) - Color.green(tc)
                sumB += Color.blue(bc) - Color.blue(tc)
            }
        }
        return out.toBitmap(w, h)
    }

    // ── Cartoon ───────────────────────────────────────────────────────────────

    private fun cartoon(bmp: Bitmap): Bitmap {
        // 1. Posterise colours + bold edges
        val w = bmp.width; val h = bmp.height
        val src = bmp.toPixels()

        // Colour quantization — group into 6 levels per channel
        val levels = 6
        // Integer division gives a step of 42, so channels snap down to 0, 42, ..., 252. A value
        // of 100 becomes 84.
        val step = 256 / levels
        val posterised = IntArray(w * h) { i ->
            val c = src[i]
            Color.rgb(
                (Color.red(c)   / step) * step,
                (Color.green(c) / step) * step,
                (Color.blue(c)  / step) * step
            )
        }

        // 2. Heavy edge detection reinforces outlines
        val gray = IntArray(w * h) { i ->
            val c = src[i]
            val g = (Color.red(c) * 0.299 + Color.green(c) * 0.587 + Color.blue(c) * 0.114).toInt()
            Color.rgb(g, g, g)
        }
        // Edges are taken from the original pixels, not the posterised ones, so the colour bands
        // themselves do not create outlines.
        val edges = sobelEdge(gray, w, h)

        // 3. Where edge is strong → draw black outline; else posterised colour
        val out = IntArray(w * h) { i ->
            val e = edges[i] / 255f
            // On the 0–255 scale this means magnitude 57 or more draws near-black.
            val edgeThreshold = 0.22f
            if (e > edgeThreshold) {
                Color.rgb(10, 10, 10)
            } else {
                // Slightly brighten the posterised colour
                val c = posterised[i]
                // Brightening can push the top level of 252 to 289, which is clamped to 255, while
                // 84 becomes 96.
                val factor = 1.15f
                val r = (Color.red(c) * factor).toInt().coerceIn(0, 255)
                val g = (Color.green(c) * factor).toInt().coerceIn(0, 255)
                val b = (Color.blue(c) * factor).toInt().coerceIn(0, 255)
                Color.rgb(r, g, b)
            }
        }
        return out.toBitmap(w, h)
    }
}

package com.evrezo.ai.face

import android.graphics.Bitmap
import android.graphics.Color

/**
 * Guided Filter for edge-preserving mask refinement.
 * Produces sharp, professional-quality segmentation masks
 * by filtering the coarse mask using the original image as guide.
 */
object GuidedFilter {

    /**
     * Apply guided filter to refine a segmentation mask.
     * @param guidance Original portrait bitmap
     * @param mask Coarse segmentation mask bitmap
     * @param radius Filter radius (higher = softer)
     * @param eps Regularization
     */
    fun filter(
        guidance: Bitmap,
        mask: Bitmap,
        radius: Int = 6,
        eps: Float = 0.0005f
    ): Bitmap {
        // The guidance bitmap is expected to match the mask's size, since every array below is
        // indexed with the mask's width and height.
        val w = mask.width
        val h = mask.height

        // Convert to float arrays: the guide's grayscale, the mask's alpha
        val I = grayscaleArray(guidance)
        val p = IntArray(w * h).also { mask.getPixels(it, 0, w, 0, 0, w, h) }.let { px -> FloatArray(w * h) { (px[it] ushr 24) / 255f } }

        // Compute local means
        val meanI = boxFilter(I, w, h, radius)
        val meanP = boxFilter(p, w, h, radius)
        val meanIp = boxFilter(multiply(I, p, w, h), w, h, radius)
        val meanII = boxFilter(multiply(I, I, w, h), w, h, radius)

        // Compute a and b coefficients
        val covIp = FloatArray(w * h) { meanIp[it] - meanI[it] * meanP[it] }
        val varI = FloatArray(w * h) { meanII[it] - meanI[it] * meanI[it] }
        // eps keeps this finite where the guide is flat and varI is 0. A larger eps pushes a
        // toward 0, so the output falls back to the local mean of p.
        val a = FloatArray(w * h) { covIp[it] / (varI[it] + eps) }
        val b = FloatArray(w * h) { meanP[it] - a[it] * meanI[it] }

        // Filter a and b
        val meanA = boxFilter(a, w, h, radius)
        val meanB = boxFilter(b, w, h, radius)

        // Output = a * I + b, a 0..1 value written as alpha 0..255
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) {
            for (x in 0 until w) {
                val i = y * w + x
                val alpha = ((meanA[i] * I[i] + meanB[i]) * 255).toInt().coerceIn(0, 255)
                result.setPixel(x, y, Color.argb(alpha, 255, 255, 255))
            }
        }
        return result
    }

    private fun grayscaleArray(bmp: Bitmap): FloatArray {
        val w = bmp.width; val h = bmp.height
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        // The shifts read only RGB and ignore alpha. Luma uses the Rec. 601 weights and is scaled
        // to the 0..1 range.
        return FloatArray(w * h) { i ->
            val c = pixels[i]
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            (0.299f * r + 0.587f * g + 0.114f * b) / 255f
        }
    }

    private fun multiply(a: FloatArray, b: FloatArray, w: Int, h: Int) =
        FloatArray(w * h) { a[it] * b[it] }

    /**
     * Simple box filter (integral image based) for performance.
     */
    private fun boxFilter(input: FloatArray, w: Int, h: Int, radius: Int): FloatArray {
        // Integral image
        val integral = FloatArray((w + 1) * (h + 1))
        for (y in 0 until h) {
            var rowSum = 0f
            for (x in 0 until w) {
                rowSum += input[y * w + x]
                // Each cell is this row's prefix sum plus the cell above, which is the sum of the
                // whole rectangle up to (x, y).
                integral[(y + 1) * (w + 1) + (x + 1)] = rowSum + integral[y * (w + 1) + (x + 1)]
            }
        }

        // Box filter using integral image
        val output = FloatArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                // The window is clipped at the borders instead of padded.
                val x1 = (x - radius).coerceAtLeast(0)
                val y1 = (y - radius).coerceAtLeast(0)
                val x2 = (x + radius).coerceAtMost(w - 1)
                val y2 = (y + radius).coerceAtMost(h - 1)

                // Inclusion-exclusion on four corners gives the window sum in constant time,
                // whatever the radius.
                val sum = integral[(y2 + 1) * (w + 1) + (x2 + 1)] -
                        integral[y1 * (w + 1) + (x2 + 1)] -
                        integral[(y2 + 1) * (w + 1) + x1] +
                        integral[y1 * (w + 1) + x1]

                // The count uses the clipped size. With radius 6 at a corner the window is 7×7 =
                // 49 pixels, not 13×13 = 169.
                val count = (x2 - x1 + 1) * (y2 - y1 + 1)
                output[y * w + x] = sum / count
            }
        }
        return output
    }
}

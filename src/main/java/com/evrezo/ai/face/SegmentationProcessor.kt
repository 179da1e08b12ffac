/*
 * Picks a model asset once at construction, and `initialize` builds a CPU `ImageSegmenter` from it
 * in image mode with confidence masks. `process` and `generateMask` stay inert and return null
 * until `initialize` succeeds, and again after `close`. `process` runs the segmenter and stretches
 * the first confidence mask to the bitmap size by nearest-neighbour sampling. It turns confidence
 * into alpha, refines that alpha with `GuidedFilter` using the photo as guide, and draws the
 * masked photo over a solid color. `blendWithMask` mixes any two bitmaps through a mask's alpha.
 */
package com.evrezo.ai.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Person segmentation for portrait background replacement.
 * Supports MODNet portrait matting (if model in assets) or falls back to default.
 */
class SegmentationProcessor(private val context: Context) {

    /**
     * Stays null if `initialize` is never called or throws.
     */
    private var segmenter: ImageSegmenter? = null
    val modelName: String

    companion object {
        private const val TAG = "Segmentation"
        const val MASK_WIDTH = 256
        private const val MODEL_MODNET = "modnet_portrait.tflite"
        private const val MODEL_DEFAULT = "selfie_segmenter.tflite"

        private fun resolveModel(context: Context): String {
            return try {
                // Opening and closing the asset only probes that it exists; any exception here,
                // not just a missing file, selects the default model.
                context.assets.open(MODEL_MODNET).close()
                Log.d(TAG, "Using MODNet model")
                MODEL_MODNET
            } catch (_: Exception) {
                Log.d(TAG, "Using default selfie segmenter")
                MODEL_DEFAULT
            }
        }
    }

    /**
     * Resolved at construction so that `initialize` can read it.
     */
    init { modelName = resolveModel(context) }

    fun initialize() {
        try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath(modelName)
                .setDelegate(Delegate.CPU)
                .build()

            val options = ImageSegmenter.ImageSegmenterOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.IMAGE)
                .setOutputConfidenceMasks(true)
                .build()

            // Any failure in creation is caught below and only logged, so `segmenter` remains
            // null.
            segmenter = ImageSegmenter.createFromOptions(context, options)
            Log.d(TAG, "Initialized with $modelName")
        } catch (e: Exception) {
            Log.e(TAG, "Init failed", e)
        }
    }

    /**
     * Full background replacement: separate person from background.
     * Uses guided filter for sharp, professional mask edges.
     */
    suspend fun process(
        bitmap: Bitmap,
        bgColor: Int = Color.WHITE,
        guidedRadius: Int = 6,
        threshold: Float = 0.25f
    ): Bitmap? = withContext(Dispatchers.Default) {
        try {
            val seg = segmenter ?: return@withContext null
            val w = bitmap.width; val h = bitmap.height

            // Run segmentation
            val image = BitmapImageBuilder(bitmap).build()
            val result = seg.segment(image) ?: return@withContext null

            // Get confidence mask
            val masks = result.confidenceMasks().orElse(null)
            // `confidenceMasks()` is an `Optional`, so `orElse(null)` plus `isNullOrEmpty` covers
            // both an absent and an empty mask list.
            if (masks.isNullOrEmpty()) return@withContext null

            // Only the mask at index 0 is read; any further masks are ignored.
            val mask = masks[0]
            val mw = mask.width; val mh = mask.height

            // Extract mask confidence values
            val floatBuffer = ByteBufferExtractor
                .extract(mask).asFloatBuffer()

            // Build mask bitmap
            val rawMask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // Maps output pixels to mask pixels by truncation. For example, with mw 256 and w
            // 1024, scaleX is 0.25, so x 1023 reads mask column 255.
            val scaleX = mw.toFloat() / w; val scaleY = mh.toFloat() / h

            for (y in 0 until h) {
                for (x in 0 until w) {
                    val mx = (x * scaleX).toInt().coerceIn(0, mw - 1)
                    val my = (y * scaleY).toInt().coerceIn(0, mh - 1)
                    // Reads the buffer as a row-major array of one float per mask pixel.
                    val conf = floatBuffer.get(my * mw + mx)
                    // Rescales confidence above the threshold to 0..255. With threshold 0.25, conf
                    // 0.625 gives 0.375 / 0.75 * 255 = 127.5, which becomes 127; conf ≤ 0.25 gives
                    // 0 and conf 1 gives 255.
                    val alpha = if (conf > threshold) ((conf - threshold) / (1f - threshold) * 255).toInt().coerceIn(0, 255) else 0
                    // The RGB is fixed white; only alpha carries the mask, which is all
                    // `GuidedFilter` reads.
                    rawMask.setPixel(x, y, Color.argb(alpha, 255, 255, 255))
                }
            }

            // Apply guided filter for sharp edges
            val refinedMask = GuidedFilter.filter(bitmap, rawMask, guidedRadius, 0.0005f)
            // Can be recycled here because `GuidedFilter.filter` has already copied its pixels
            // into arrays and returned a new bitmap.
            rawMask.recycle()

            // Composite: person on replacement color + mask
            val foreground = bitmap.copy(Bitmap.Config.ARGB_8888, false)
            val maskedForeground = applyMask(foreground, refinedMask)

            val output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            // Drawing with a null paint alpha-blends the masked photo, so transparent regions show
            // `bgColor`.
            output.eraseColor(bgColor)
            Canvas(output).drawBitmap(maskedForeground, 0f, 0f, null)

            // The input `bitmap` is not recycled; it stays with the caller.
            foreground.recycle(); maskedForeground.recycle(); refinedMask.recycle()
            output
        } catch (e: Exception) {
            // Any exception, including a bitmap recycled elsewhere, yields null.
            Log.e(TAG, "Process error", e)
            null
        }
    }

    /** Generate just the segmentation mask */
    suspend fun generateMask(bitmap: Bitmap): Bitmap? = withContext(Dispatchers.Default) {
        try {
            val seg = segmenter ?: return@withContext null
            val image = BitmapImageBuilder(bitmap).build()
            val result = seg.segment(image) ?: return@withContext null
            val masks = result.confidenceMasks().orElse(null)
            if (masks.isNullOrEmpty()) return@withContext null

            val mask = masks[0]
            val floatBuffer = ByteBufferExtractor
                .extract(mask).asFloatBuffer()

            val scaleX = mask.width.toFloat() / bitmap.width
            val scaleY = mask.height.toFloat() / bitmap.height

            val fullMask = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            for (y in 0 until bitmap.height) {
                for (x in 0 until bitmap.width) {
                    val mx = (x * scaleX).toInt().coerceIn(0, mask.width - 1)
                    val my = (y * scaleY).toInt().coerceIn(0, mask.height - 1)
                    val conf = floatBuffer.get(my * mask.width + mx)
                    // Uses a fixed 0.3 cutoff and no guided filtering. For example, conf 0.65
                    // gives 0.35 / 0.7 * 255 = 127.5, which becomes 127.
                    val alpha = if (conf > 0.3f) ((conf - 0.3f) / 0.7f * 255).toInt().coerceIn(0, 255) else 0
                    fullMask.setPixel(x, y, Color.argb(alpha, 255, 255, 255))
                }
            }
            fullMask
        } catch (e: Exception) {
            Log.e(TAG, "Mask error", e); null
        }
    }

    /**
     * Keeps the foreground RGB and replaces each pixel's alpha with the mask's alpha. `mask` is
     * read with `fg`'s width and height, so it must be at least that large.
     */
    private fun applyMask(fg: Bitmap, mask: Bitmap): Bitmap {
        val w = fg.width; val h = fg.height
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val fp = IntArray(w * h); val mp = IntArray(w * h)
        fg.getPixels(fp, 0, w, 0, 0, w, h); mask.getPixels(mp, 0, w, 0, 0, w, h)
        for (i in fp.indices) {
            val a = (mp[i] shr 24) and 0xFF
            // For example, a mask alpha of 0x80 on opaque red 0xFFFF0000 gives 0x80FF0000.
            fp[i] = (a shl 24) or (fp[i] and 0x00FFFFFF)
        }
        result.setPixels(fp, 0, w, 0, 0, w, h)
        return result
    }

    /** Blend person on new background using a mask */
    fun blendWithMask(foreground: Bitmap, background: Bitmap, mask: Bitmap): Bitmap {
        // The output takes the foreground's size; the background and mask are read with the same w
        // and h, so they must be at least that large.
        val w = foreground.width; val h = foreground.height
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val fp = IntArray(w * h); val bp = IntArray(w * h); val mp = IntArray(w * h)
        foreground.getPixels(fp, 0, w, 0, 0, w, h)
        background.getPixels(bp, 0, w, 0, 0, w, h)
        mask.getPixels(mp, 0, w, 0, 0, w, h)
        val rp = IntArray(w * h)
        for (i in fp.indices) {
            val a = (mp[i] shr 24) and 0xFF; val inv = 255 - a
            // Linear mix weighted by alpha, always opaque. For example, a = 128 with foreground
            // red 200 and background red 0 gives 200 * 128 / 255 = 100.
            rp[i] = Color.argb(255,
                (((fp[i] shr 16) and 0xFF) * a + ((bp[i] shr 16) and 0xFF) * inv) / 255,
                (((fp[i] shr 8) and 0xFF) * a + ((bp[i] shr 8) and 0xFF) * inv) / 255,
                ((fp[i] and 0xFF) * a + (bp[i] and 0xFF) * inv) / 255)
        }
        result.setPixels(rp, 0, w, 0, 0, w, h)
        return result
    }

    /**
     * Nulling the field makes later `process` and `generateMask` calls return null until
     * `initialize` runs again.
     */
    fun close() { segmenter?.close(); segmenter = null }
}

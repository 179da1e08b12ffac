/*
 * Turns a bitmap into a 256x256 grayscale depth map, either with a TensorFlow Lite model or, when
 * the model is missing or fails, by blending Sobel edge strength with brightness. The first
 * estimate call that supplies a Context copies the model from assets into filesDir and builds the
 * interpreter. After that, modelAvailable routes every call, and the state is shared by all
 * callers of the singleton.
 */
package com.evrezo.ai.depth

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt
import org.tensorflow.lite.Interpreter

/**
 * Depth estimation — tiered approach:
 * 1. MiDaS tflite (if available)
 * 2. Fallback to Sobel gradient (always works)
 */
object DepthEstimator {
    private const val TAG = "DepthEstimator"

    private const val AI_MODEL = "midas_v2_1_small.tflite"
    private const val AI_INPUT_SIZE = 256
    private const val GRAD_W = 256
    private const val GRAD_H = 256

    private var tflite: Interpreter? = null
    /** Whether the EMBEDDED tflite model loaded successfully */
    private var modelAvailable = false
    /** Whether model check already done */
    private var modelChecked = false

    /**
     * Synchronous depth estimation (uses gradient fallback or embedded AI).
     */
    fun estimate(bitmap: Bitmap, context: Context? = null): Bitmap {
        // A null context skips the check without setting modelChecked, so a later call with a
        // context can still load the model; DepthRenderer passes none, so it gets the AI path only
        // after another caller has.
        if (!modelChecked && context != null) {
            modelChecked = true
            checkModel(context)
        }
        return if (modelAvailable) estimateAI(bitmap) else estimateGradient(bitmap)
    }

    private fun checkModel(ctx: Context) {
        val f = File(ctx.filesDir, AI_MODEL)
        // The asset is copied only when the file is missing, so later starts reuse the extracted
        // copy; a failed copy is deleted so that a later start extracts it again.
        if (!f.exists()) {
            // Extract from assets on first use
            try {
                ctx.assets.open(AI_MODEL).use { i -> FileOutputStream(f).use { o -> i.copyTo(o) } }
            } catch (e: Exception) {
                // On failure the partial file is deleted and tflite stays null; since modelChecked
                // is already set, loading is not retried until the next start.
                f.delete()
                Log.e(TAG, "AI model not found, using gradient fallback", e)
                modelAvailable = false
                return
            }
        }
        try {
            tflite = Interpreter(f)
            modelAvailable = true
            Log.d(TAG, "MiDaS AI model loaded: ${f.length()/1024}KB")
        } catch (e: Exception) {
            Log.e(TAG, "AI model not found, using gradient fallback", e)
            modelAvailable = false
        }
    }

    /** Gradient mode — Sobel edge detection + grayscale blend */
    private fun estimateGradient(src: Bitmap): Bitmap {
        val sw = src.width; val sh = src.height
        val scaleX = sw.toFloat() / GRAD_W; val scaleY = sh.toFloat() / GRAD_H

        // Nearest-neighbour sampling onto the fixed grid: for a 1024-wide source scaleX is 4, so
        // grid column 10 reads source column 40.
        val gray = IntArray(GRAD_W * GRAD_H)
        for (y in 0 until GRAD_H) {
            for (x in 0 until GRAD_W) {
                val sx = (x * scaleX).toInt().coerceIn(0, sw - 1)
                val sy = (y * scaleY).toInt().coerceIn(0, sh - 1)
                val px = src.getPixel(sx, sy)
                // The weights sum to 256, so dividing by 256 keeps the value in 0..255.
                gray[y * GRAD_W + x] = (Color.red(px) * 77 + Color.green(px) * 150 + Color.blue(px) * 29) / 256
            }
        }

        var maxGrad = 0
        val sobel = IntArray(GRAD_W * GRAD_H)
        // Only interior cells are computed because the 3x3 kernel needs all eight neighbours; the
        // border stays 0.
        for (y in 1 until GRAD_H - 1) for (x in 1 until GRAD_W - 1) {
            val gx = -gray[(y-1)*GRAD_W+x-1]+gray[(y-1)*GRAD_W+x+1]-2*gray[y*GRAD_W+x-1]+2*gray[y*GRAD_W+x+1]-gray[(y+1)*GRAD_W+x-1]+gray[(y+1)*GRAD_W+x+1]
            val gy = -gray[(y-1)*GRAD_W+x-1]-2*gray[(y-1)*GRAD_W+x]-gray[(y-1)*GRAD_W+x+1]+gray[(y+1)*GRAD_W+x-1]+2*gray[(y+1)*GRAD_W+x]+gray[(y+1)*GRAD_W+x+1]
            // A black-to-white step gives gx = 1020, so the magnitude exceeds 255 and maxGrad is
            // kept for normalising below.
            val mag = sqrt((gx*gx+gy*gy).toDouble()).toInt()
            sobel[y*GRAD_W+x] = mag; if (mag > maxGrad) maxGrad = mag
        }

        val result = Bitmap.createBitmap(GRAD_W, GRAD_H, Bitmap.Config.ARGB_8888)
        for (y in 0 until GRAD_H) for (x in 0 until GRAD_W) {
            val g = if (maxGrad > 0) (sobel[y*GRAD_W+x]*255/maxGrad).coerceIn(0,255) else 0
            val b = gray[y*GRAD_W+x]
            // A 60/40 mix of edge strength and brightness: g = 255 and b = 100 give 153 + 40 =
            // 193.
            val d = (g*0.6f + b*0.4f).toInt().coerceIn(0,255)
            result.setPixel(x, y, Color.argb(255, d, d, d))
        }
        return result
    }

    /** AI mode — MiDaS inference */
    private fun estimateAI(src: Bitmap): Bitmap {
        val interpreter = tflite ?: return estimateGradient(src)
        return try {
            val resized = Bitmap.createScaledBitmap(src, AI_INPUT_SIZE, AI_INPUT_SIZE, true)
            // The input holds 1x256x256x3 float32 values in native order, with RGB interleaved per
            // pixel and scaled to 0..1.
            val input = java.nio.ByteBuffer.allocateDirect(1*3*AI_INPUT_SIZE*AI_INPUT_SIZE*4).apply {
                order(java.nio.ByteOrder.nativeOrder())
                val pixels = IntArray(AI_INPUT_SIZE*AI_INPUT_SIZE)
                resized.getPixels(pixels, 0, AI_INPUT_SIZE, 0, 0, AI_INPUT_SIZE, AI_INPUT_SIZE)
                for (pixel in pixels) {
                    putFloat(Color.red(pixel)/255f)
                    putFloat(Color.green(pixel)/255f)
                    putFloat(Color.blue(pixel)/255f)
                }
            }
            if (resized !== src) resized.recycle()
            // There is one float per grid cell, and rewind resets the position so reading starts
            // at the first value.
            val output = java.nio.ByteBuffer.allocateDirect(AI_INPUT_SIZE*AI_INPUT_SIZE*4).apply { order(java.nio.ByteOrder.nativeOrder()) }
            interpreter.run(input, output)
            output.rewind()

            val res = Bitmap.createBitmap(AI_INPUT_SIZE, AI_INPUT_SIZE, Bitmap.Config.ARGB_8888)
            var minV = Float.MAX_VALUE; var maxV = -Float.MAX_VALUE
            val depthMap = FloatArray(AI_INPUT_SIZE*AI_INPUT_SIZE)
            for (i in depthMap.indices) {
                val v = output.getFloat()
                depthMap[i] = v
                if (v < minV) minV = v; if (v > maxV) maxV = v
            }
            // Min-max normalisation to 0..255: with min 2 and max 10, a value of 6 becomes 127,
            // and a zero range gives all black.
            val range = maxV - minV
            for (y in 0 until AI_INPUT_SIZE) for (x in 0 until AI_INPUT_SIZE) {
                val v = depthMap[y*AI_INPUT_SIZE+x]
                val g = if (range > 0) ((v-minV)/range*255).toInt().coerceIn(0,255) else 0
                res.setPixel(x, y, Color.argb(255, g, g, g))
            }
            Log.d(TAG, "AI depth: min=$minV max=$maxV range=$range")
            res
        } catch (e: Exception) {
            Log.e(TAG, "AI inference failed, falling back to gradient", e)
            estimateGradient(src)
        }
    }

    val isAIMode: Boolean get() = modelAvailable
    /**
     * Both paths produce 256x256 maps.
     */
    val depthSize: Int get() = 256
}

/*
 * Detects one face with a MediaPipe face landmarker and applies up to four beauty effects to a
 * copy of the bitmap: bilateral skin smoothing, skin brightening, cheek slimming by a mesh warp,
 * and eye enlargement. initialize must run first, or process returns null, and close releases the
 * landmarker. process runs on the Default dispatcher, turns the first face's landmarks into
 * Landmark values, then feeds each stage's output bitmap to the next enabled stage in a fixed
 * order. Smoothing and whitening change only pixels inside a mask built from the face-oval
 * polygon, with circles around the eye and mouth points cut out. Slimming and eye enlargement
 * place their edits from single landmarks, and every stage uses the landmarks found on the input
 * image.
 */
package com.evrezo.ai.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.exp

class FaceMeshBeautyProcessor(private val context: Context) {
    companion object {
        private const val TAG = "FaceMeshBeauty"
        /**
         * Asset path handed to setModelAssetPath in initialize.
         */
        private const val MODEL = "face_landmarker.task"

        const val FACE_OVAL_START = 10
        const val FACE_OVAL_END = 338
        /**
         * Indices into the detected landmark list. The mask, slimming and big-eye stages look them
         * up with getOrNull, so a list too short for an index skips that step instead of throwing.
         */
        const val LEFT_EYE = 33
        const val RIGHT_EYE = 263
        const val NOSE_TIP = 1
        const val MOUTH_CENTER = 13
        const val CHIN = 152
        const val LEFT_CHEEK = 123
        const val RIGHT_CHEEK = 352
        const val FOREHEAD = 10
        /** MediaPipe's face-oval contour, going round from the forehead top */
        private val FACE_OVAL = intArrayOf(
            10, 338, 297, 332, 284, 251, 389, 356, 454, 323, 361, 288, 397, 365, 379, 378, 400, 377,
            152, 148, 176, 149, 150, 136, 172, 58, 132, 93, 234, 127, 162, 21, 54, 103, 67, 109
        )
    }

    /**
     * A level of 0 or below makes process skip that effect. skinSoftenRadius is the half-width of
     * the smoothing window, and skinSoftenSigma sets how far a neighbour's colour may differ and
     * still be averaged in.
     */
    data class BeautyConfig(
        val smoothLevel: Float = 0.4f,
        val whitenLevel: Float = 0.3f,
        val slimFaceLevel: Float = 0.2f,
        val bigEyeLevel: Float = 0.15f,
        val skinSoftenRadius: Int = 5,
        val skinSoftenSigma: Float = 25f,
        val enableSkinDetection: Boolean = true
    )

    data class BeautyResult(
        val processedBitmap: Bitmap,
        val landmarks: List<Landmark>,
        val effects: List<String>
    )

    /**
     * x and y are always multiplied by the bitmap width and height before use, so the stages treat
     * them as fractions of the image size; z is carried through unchanged.
     */
    data class Landmark(val x: Float, val y: Float, val z: Float)

    /**
     * Stays null until initialize succeeds and again after close; process checks it on every call.
     */
    private var faceLandmarker: FaceLandmarker? = null

    /**
     * Configures GPU execution, single-image mode and at most one face. Any exception is only
     * logged, leaving faceLandmarker null so later process calls return null instead of throwing.
     */
    fun initialize() {
        try {
            val baseOptions = BaseOptions.builder()
                .setModelAssetPath(MODEL)
                .setDelegate(Delegate.GPU)
                .build()
            val options = FaceLandmarker.FaceLandmarkerOptions.builder()
                .setBaseOptions(baseOptions)
                .setRunningMode(RunningMode.IMAGE)
                .setNumFaces(1)
                .setMinFaceDetectionConfidence(0.5f)
                .setMinTrackingConfidence(0.5f)
                .build()
            faceLandmarker = FaceLandmarker.createFromOptions(context, options)
            Log.d(TAG, "FaceMesh initialized with 468-point model")
        } catch (e: Exception) {
            Log.e(TAG, "FaceMesh init failed", e)
        }
    }

    // ── 主入口：完整美颜处理 ──
    suspend fun process(
        bitmap: Bitmap,
        config: BeautyConfig = BeautyConfig()
    ): BeautyResult? = withContext(Dispatchers.Default) {
        try {
            // Null here, an empty detection or any exception inside the block all give a null
            // result, so callers can't tell these cases apart.
            val landmarker = faceLandmarker ?: return@withContext null
            val mpImage = BitmapImageBuilder(bitmap).build()
            val result = landmarker.detect(mpImage) ?: return@withContext null
            if (result.faceLandmarks().isEmpty()) return@withContext null

            val faceLm = result.faceLandmarks()[0]
            val landmarks = faceLm.map { Landmark(it.x(), it.y(), it.z()) }
            val effects = mutableListOf<String>()

            // 顺序应用美颜效果
            var processed = bitmap.copy(Bitmap.Config.ARGB_8888, true)

            // Order matters: whitening brightens already smoothed pixels, and slimming and eye
            // enlargement warp the toned image. The later geometry stages still place their edits
            // from the original landmarks, so eye positions aren't adjusted for the slimming
            // shift.
            if (config.smoothLevel > 0f) {
                processed = applySkinSmoothing(processed, landmarks, config)
                // The effect labels are appended in the same order the stages ran.
                effects.add("磨皮")
            }
            if (config.whitenLevel > 0f) {
                processed = applySkinWhitening(processed, landmarks, config)
                effects.add("美白")
            }
            if (config.slimFaceLevel > 0f) {
                processed = applyFaceSlimming(processed, landmarks, config)
                effects.add("瘦脸")
            }
            if (config.bigEyeLevel > 0f) {
                processed = applyBigEyes(processed, landmarks, config)
                effects.add("大眼")
            }

            BeautyResult(processed, landmarks, effects)
        } catch (e: Exception) {
            Log.e(TAG, "Process error", e)
            null
        }
    }

    // ── 磨皮：皮肤区域双边模糊 ──
    private fun applySkinSmoothing(
        bitmap: Bitmap,
        landmarks: List<Landmark>,
        config: BeautyConfig
    ): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val resultPixels = IntArray(pixels.size)

        // 构建皮肤掩膜（用面部轮廓关键点形成区域）
        val skinMask = buildSkinMask(landmarks, w, h)
        // The radius doubles as the spatial sigma, so at the default 5 each skin pixel samples an
        // 11 by 11 window, 121 reads.
        val radius = config.skinSoftenRadius
        // The colour sigma grows with the level: the defaults give 25 × 1.4 = 35.
        val sigma = config.skinSoftenSigma * (1 + config.smoothLevel)

        for (y in 0 until h) {
            for (x in 0 until w) {
                val idx = y * w + x
                // Pixels outside the mask are copied unchanged, alpha included; smoothed pixels
                // are written opaque by Color.rgb.
                if (!skinMask[idx]) {
                    resultPixels[idx] = pixels[idx]
                    continue
                }

                // 双边滤波（同时考虑空间距离和颜色相似度）
                var totalR = 0f; var totalG = 0f; var totalB = 0f; var totalW = 0f
                val centerPixel = pixels[idx]
                val cr = Color.red(centerPixel); val cg = Color.green(centerPixel); val cb = Color.blue(centerPixel)

                for (dy in -radius..radius) {
                    for (dx in -radius..radius) {
                        // Clamping at the image border makes edge pixels be read several times,
                        // giving them extra weight near the frame.
                        val nx = (x + dx).coerceIn(0, w - 1)
                        val ny = (y + dy).coerceIn(0, h - 1)
                        val nIdx = ny * w + nx
                        // Neighbours outside the mask are ignored, so background or eye colours
                        // don't bleed into the skin.
                        if (!skinMask[nIdx]) continue

                        val np = pixels[nIdx]
                        val nr = Color.red(np); val ng = Color.green(np); val nb = Color.blue(np)

                        // 空间权重
                        val spatialDist = (dx * dx + dy * dy).toFloat()
                        val spatialWeight = exp(-spatialDist / (2f * radius * radius))

                        // 颜色权重（相似颜色获得更高权重）
                        val colorDist = (nr - cr) * (nr - cr) + (ng - cg) * (ng - cg) + (nb - cb) * (nb - cb).toFloat()
                        // Example with sigma 35: a neighbour differing by 35 in each channel gives
                        // colorDist 3675 and 2σ² = 2450, so its weight is exp(-1.5) ≈ 0.22.
                        val colorWeight = exp(-colorDist / (2f * sigma * sigma))

                        val weight = spatialWeight * colorWeight
                        totalR += nr * weight
                        totalG += ng * weight
                        totalB += nb * weight
                        totalW += weight
                    }
                }

                // 混合原始颜色和平滑后颜色
                val strength = config.smoothLevel
                // The centre pixel is in the mask and contributes weight 1 at dx = dy = 0, so
                // totalW is at least 1 here and the division is defined. The smoothed value is
                // then blended with the original by smoothLevel.
                val sr = (totalR / totalW * strength + cr * (1 - strength)).toInt().coerceIn(0, 255)
                val sg = (totalG / totalW * strength + cg * (1 - strength)).toInt().coerceIn(0, 255)
                val sb = (totalB / totalW * strength + cb * (1 - strength)).toInt().coerceIn(0, 255)

                resultPixels[idx] = Color.rgb(sr, sg, sb)
            }
        }
        result.setPixels(resultPixels, 0, w, 0, 0, w, h)
        return result
    }

    /**
     * Fills the face-oval polygon by testing every pixel with isPointInPolygon, which costs width
     * × height × vertex count. If no oval landmark exists, the mask stays all false, and smoothing
     * and whitening then change nothing.
     */
    private fun buildSkinMask(landmarks: List<Landmark>, w: Int, h: Int): BooleanArray {
        val mask = BooleanArray(w * h) { false }
        // 用面部轮廓关键点生成皮肤区域的多边形
        val oval = ArrayList<Point>()
        // The face-oval landmarks are taken in contour order as polygon vertices. Missing indices
        // are skipped.
        for (i in FACE_OVAL) {
            val lm = landmarks.getOrNull(i) ?: continue
            // Normalised coordinates are truncated to whole pixels to become polygon vertices.
            oval.add(Point((lm.x * w).toInt(), (lm.y * h).toInt()))
        }
        if (oval.isNotEmpty()) {
            // 射线法填充多边形
            for (y in 0 until h) {
                for (x in 0 until w) {
                    if (isPointInPolygon(x, y, oval)) mask[y * w + x] = true
                }
            }
        }
        // 排除眼睛、嘴巴（越界坐标被夹到图像边缘）
        for (eyeIdx in listOf(LEFT_EYE, RIGHT_EYE)) {
            val eye = landmarks.getOrNull(eyeIdx) ?: continue
            val cx = (eye.x * w).toInt(); val cy = (eye.y * h).toInt()
            // The cut-out radius is 6% of the image width for both eyes, 60 px on a 1000 px wide
            // image, whatever the face size.
            val r = (w * 0.06f).toInt()
            for (dy in -r..r) for (dx in -r..r) {
                val py = (cy + dy).coerceIn(0, h - 1)
                val px = (cx + dx).coerceIn(0, w - 1)
                if (dx * dx + dy * dy <= r * r) mask[py * w + px] = false
            }
        }
        // Without a mouth landmark the mask is returned with only the eyes removed.
        val mouth = landmarks.getOrNull(MOUTH_CENTER) ?: return mask
        val mx = (mouth.x * w).toInt(); val my = (mouth.y * h).toInt()
        val mr = (w * 0.05f).toInt()
        for (dy in -mr..mr) for (dx in -mr..mr) {
            val py = (my + dy).coerceIn(0, h - 1)
            val px = (mx + dx).coerceIn(0, w - 1)
            if (dx * dx + dy * dy <= mr * mr) mask[py * w + px] = false
        }
        return mask
    }

    // ── 美白：皮肤区域亮度提升 ──
    private fun applySkinWhitening(
        bitmap: Bitmap,
        landmarks: List<Landmark>,
        config: BeautyConfig
    ): Bitmap {
        val w = bitmap.width; val h = bitmap.height
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // The mask is rebuilt here, not shared with smoothing, so the two stages stay independent
        // of each other.
        val skinMask = buildSkinMask(landmarks, w, h)
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val resultPixels = IntArray(pixels.size)

        for (i in pixels.indices) {
            if (!skinMask[i]) { resultPixels[i] = pixels[i]; continue }
            val c = pixels[i]
            val r = Color.red(c); val g = Color.green(c); val b = Color.blue(c)
            val rf = r / 255f; val gf = g / 255f; val bf = b / 255f

            // 提升亮度，按亮度比例整体缩放 RGB
            val maxV = maxOf(rf, gf, bf); val minV = minOf(rf, gf, bf)
            // Lightness is the HSL mean of the largest and smallest channels. newL moves it part
            // of the way toward 1, by at most half the remaining gap at level 1.
            val l = (maxV + minV) / 2f
            val newL = (l + config.whitenLevel * (1 - l) * 0.5f).coerceIn(0f, 1f)
            // Black pixels have l = 0 and keep scale 1, which avoids dividing by zero. Example: l
            // = 0.5 at level 0.3 gives newL 0.575 and scale 1.15, so a red of 200 scales to 230
            // and is averaged back to 215.
            val scale = if (l > 0f) newL / l else 1f

            var nr = (rf * scale * 255f).toInt().coerceIn(0, 255)
            var ng = (gf * scale * 255f).toInt().coerceIn(0, 255)
            var nb = (bf * scale * 255f).toInt().coerceIn(0, 255)

            // 混合
            nr = ((r + nr) / 2).coerceIn(0, 255)
            ng = ((g + ng) / 2).coerceIn(0, 255)
            nb = ((b + nb) / 2).coerceIn(0, 255)

            resultPixels[i] = Color.rgb(nr, ng, nb)
        }
        result.setPixels(resultPixels, 0, w, 0, 0, w, h)
        return result
    }

    // ── 瘦脸：使用关键点进行脸部收缩变形 ──
    private fun applyFaceSlimming(
        bitmap: Bitmap,
        landmarks: List<Landmark>,
        config: BeautyConfig
    ): Bitmap {
        // The warped mesh is drawn over a copy of the input, so any area the shifted mesh no
        // longer covers shows the unwarped pixels.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        val w = bitmap.width.toFloat(); val h = bitmap.height.toFloat()

        // 脸部两侧关键点
        val leftEdge = landmarks.getOrNull(LEFT_CHEEK) ?: return result
        val rightEdge = landmarks.getOrNull(RIGHT_CHEEK) ?: return result
        val chin = landmarks.getOrNull(CHIN) ?: return result

        val cx = (chin.x * w)
        val cy = (chin.y * h)
        val lx = leftEdge.x * w
        val rx = rightEdge.x * w
        val cheekY = (leftEdge.y + rightEdge.y) / 2 * h

        // 局部脸缩法：从两侧向中心缩小
        val meshW = 20; val meshH = 30
        // A 20 by 30 grid has 21 × 31 vertices with two floats each, 1302 values, laid out row by
        // row as drawBitmapMesh expects.
        val dst = FloatArray((meshW + 1) * (meshH + 1) * 2)

        var idx = 0
        for (y in 0..meshH) for (x in 0..meshW) {
            val fx = x * w / meshW
            val fy = y * h / meshH

            // The warp zone runs from the mean cheek height down to 5% of the height below the
            // chin, and from 5% of the width outside the left cheek point to 5% outside the right
            // one.
            val inFaceZone = fy in cheekY..(cy + h * 0.05f) &&
                             fx in (lx - w * 0.05f)..(rx + w * 0.05f)

            var dx = 0f

            if (inFaceZone) {
                // 计算收缩强度（靠近两侧最强，靠近中线最弱）
                val distToCenter = abs(fx - (lx + rx) / 2)
                val maxDist = (rx - lx) / 2f
                // Strength is 0 midway between the cheek landmarks and grows to 1 at or beyond
                // them.
                val strength = (distToCenter / maxDist).coerceIn(0f, 1f)

                // 向中心收缩
                val pullFactor = config.slimFaceLevel * strength

                // Vertices left of the chin move right and the rest move left, so both sides pull
                // toward the chin line. Example: a 1000 px wide image at level 0.2 with strength 1
                // shifts a vertex by 0.2 × 1000 × 0.04 = 8 px.
                if (fx < cx) {
                    dx = pullFactor * w * 0.04f  // 向右收缩
                } else {
                    dx = -pullFactor * w * 0.04f // 向左收缩
                }
            }

            dst[idx] = fx + dx
            // Only x moves; vertical positions keep the regular grid.
            dst[idx + 1] = fy
            idx += 2
        }

        // The zero offsets and null colours mean the whole dst array is used, with no per-vertex
        // tint.
        canvas.drawBitmapMesh(bitmap, meshW, meshH, dst, 0, null, 0, null)
        return result
    }

    // ── 大眼：等比例放大眼睛区域 ──
    private fun applyBigEyes(
        bitmap: Bitmap,
        landmarks: List<Landmark>,
        config: BeautyConfig
    ): Bitmap {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)

        for (eyeIdx in listOf(LEFT_EYE, RIGHT_EYE)) {
            val eye = landmarks.getOrNull(eyeIdx) ?: continue
            // Each eye is read from the stage's input bitmap, not from result, so the second eye
            // is never sampled from the first eye's enlarged drawing.
            val cx = eye.x * bitmap.width; val cy = eye.y * bitmap.height
            // The eye region is 4 radii wide and 3 radii high around the landmark, clipped to the
            // image.
            val radius = (bitmap.width * 0.06f).toInt() // 眼部区域半径

            // 提取眼睛区域
            val srcRect = Rect(
                (cx - radius * 2).toInt().coerceAtLeast(0),
                (cy - radius * 1.5f).toInt().coerceAtLeast(0),
                (cx + radius * 2).toInt().coerceAtMost(bitmap.width),
                (cy + radius * 1.5f).toInt().coerceAtMost(bitmap.height)
            )
            if (srcRect.width() <= 0 || srcRect.height() <= 0) continue

            val eyeBmp = Bitmap.createBitmap(bitmap, srcRect.left, srcRect.top, srcRect.width(), srcRect.height())
            // 放大
            val scale = 1f + config.bigEyeLevel * 0.25f
            val scaled = Bitmap.createScaledBitmap(eyeBmp, (eyeBmp.width * scale).toInt(), (eyeBmp.height * scale).toInt(), true)
            // Centres the enlarged patch on the original region. Example: width 1000 gives radius
            // 60 and a 240 × 180 patch; level 0.15 scales it by 1.0375 to 249 × 186, so it is
            // drawn 4 px left and 3 px up.
            val dstLeft = srcRect.left - (scaled.width - eyeBmp.width) / 2
            val dstTop = srcRect.top - (scaled.height - eyeBmp.height) / 2
            // 绘制放大的眼睛（略微透明）
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { alpha = 220 }
            // An alpha of 220 out of 255 lets some of the unscaled eye show through, which softens
            // the seam at the patch edge.
            canvas.drawBitmap(scaled, dstLeft.toFloat(), dstTop.toFloat(), p)
            eyeBmp.recycle()
        }
        return result
    }

    // ── 工具方法 ──
    private fun isPointInPolygon(x: Int, y: Int, polygon: List<Point>): Boolean {
        // Even-odd ray test: j trails i, starting at the last vertex, so the closing edge back to
        // the first vertex is included.
        var inside = false; var j = polygon.size - 1
        for (i in polygon.indices) {
            // The first test passes only when the two endpoints lie on opposite sides of y, so the
            // divisor below is never zero. The crossing x uses integer division and is truncated.
            if (((polygon[i].y > y) != (polygon[j].y > y)) &&
                (x < (polygon[j].x - polygon[i].x) * (y - polygon[i].y) / (polygon[j].y - polygon[i].y) + polygon[i].x)) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    /**
     * After close, process returns null until initialize is called again.
     */
    fun close() { faceLandmarker?.close(); faceLandmarker = null }
}

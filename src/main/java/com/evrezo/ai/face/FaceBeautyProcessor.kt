/*
 * Detects faces in a bitmap with ML Kit and retouches them through a fixed chain of bitmap stages:
 * a blurred overlay on the skin area, a colour blend inside each face box, light blurs around the
 * eye, nose and mouth landmarks, a mesh warp that narrows the face, and enlarged eye patches.
 * process runs on the Default dispatcher, detects once, and hands that one face list to every
 * stage. A stage is skipped when its level is not above 0 or its flag is off. Each stage copies
 * its input and returns a new ARGB_8888 bitmap, so the caller's bitmap is only read. The detector
 * is built lazily, shared by all process calls, and released by close.
 */
package com.evrezo.ai.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.util.Log
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * 面部美化处理器
 * 
 * 面部美化功能：
 * - 磨皮效果 - 皮肤平滑
 * - 美白效果 - 肤色提亮
 * - 瘦脸效果 - 脸型优化
 * - 大眼效果 - 眼睛放大
 * - 祛痘效果 - 瑕疵去除
 */
class FaceBeautyProcessor {
    
    companion object {
        /**
         * Log tag for the warning on an empty detection and the error log in process.
         */
        private const val TAG = "FaceBeautyProcessor"
    }
    
    /**
     * 美化选项
     */
    data class BeautyOptions(
        val smoothLevel: Float = 0.6f,        // 磨皮强度 0-1
        val whitenLevel: Float = 0.4f,        // 美白强度 0-1
        val slimFaceLevel: Float = 0.3f,      // 瘦脸强度 0-1
        val bigEyeLevel: Float = 0.2f,        // 大眼强度 0-1
        val removeBlemish: Boolean = true,    // 去除瑕疵
        val skinTone: SkinTone = SkinTone.NATURAL  // 肤色效果
    )
    
    /**
     * Picks the target colour that applySkinWhitening blends face pixels toward; each constant
     * maps to one fixed RGB triple there.
     */
    enum class SkinTone {
        NATURAL,      // 自然
        COOL_WHITE,   // 冷白皮
        WARM_WHITE,   // 暖白皮
        PINK,         // 粉嫩
        HEALTHY       // 健康肤色
    }
    
    /**
     * 美化结果
     */
    data class BeautyResult(
        val processedBitmap: Bitmap,
        val faceCount: Int,
        val appliedEffects: List<String>
    )
    
    /**
     * Built on first access and then reused by every process call and by close. LANDMARK_MODE_ALL
     * is what lets getLandmark return eye, nose and mouth positions; without them the blemish and
     * big-eye stages find nothing to work on.
     */
    private val faceDetector: FaceDetector by lazy {
        val options = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .build()
        FaceDetection.getClient(options)
    }
    
    /**
     * 应用面部美化
     */
    suspend fun process(
        bitmap: Bitmap,
        options: BeautyOptions = BeautyOptions()
    ): BeautyResult? = withContext(Dispatchers.Default) {
        try {
            // Rotation 0 takes the bitmap as upright, so every box and landmark comes back in the
            // bitmap's own pixel coordinates, which the later stages index directly.
            val image = InputImage.fromBitmap(bitmap, 0)
            // await suspends on the ML Kit task without blocking the Default thread; a detection
            // failure is thrown here and ends in the catch below.
            val faces = faceDetector.process(image).await()
            
            // With no face there is nothing to mask or warp, so the caller gets null rather than
            // an unchanged copy.
            if (faces.isEmpty()) {
                Log.w(TAG, "No faces detected")
                return@withContext null
            }
            
            // The working copy keeps the caller's bitmap untouched; each stage below copies its
            // input again, so processedBitmap is replaced by each result rather than edited.
            var processedBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
            // Labels are appended in the order the stages run, so the list also records that
            // order.
            val appliedEffects = mutableListOf<String>()
            
            // 1. 磨皮处理
            if (options.smoothLevel > 0f) {
                processedBitmap = applySkinSmoothing(processedBitmap, faces, options.smoothLevel)
                appliedEffects.add("磨皮")
            }
            
            // 2. 美白处理
            if (options.whitenLevel > 0f) {
                processedBitmap = applySkinWhitening(processedBitmap, faces, options.whitenLevel, options.skinTone)
                appliedEffects.add("美白")
            }
            
            // 3. 祛痘处理
            if (options.removeBlemish) {
                processedBitmap = applyBlemishRemoval(processedBitmap, faces)
                appliedEffects.add("祛斑")
            }
            
            // 4. 瘦脸和大眼处理
            faces.forEach { face ->
                if (options.slimFaceLevel > 0f) {
                    // The warp and eye stages take one face at a time, each working on the output
                    // left by the previous face; the face boxes still come from the single
                    // detection on the original image.
                    processedBitmap = applyFaceSlimming(processedBitmap, face, options.slimFaceLevel)
                }
                if (options.bigEyeLevel > 0f) {
                    processedBitmap = applyBigEyes(processedBitmap, face, options.bigEyeLevel)
                }
            }
            
            // These two labels are added once after the loop, not once per face, so two faces
            // still give a single 瘦脸 entry.
            if (options.slimFaceLevel > 0f) appliedEffects.add("瘦脸")
            if (options.bigEyeLevel > 0f) appliedEffects.add("大眼")
            
            // faceCount is the number of detected faces, even when a stage changed nothing for
            // some of them.
            BeautyResult(
                processedBitmap = processedBitmap,
                faceCount = faces.size,
                appliedEffects = appliedEffects
            )
        } catch (e: Exception) {
            // Any exception from detection or from a stage, such as Bitmap.createBitmap rejecting
            // an empty region, is logged and turned into a null result, the same outcome as
            // finding no face.
            Log.e(TAG, "Error processing face beauty", e)
            null
        }
    }
    
    /**
     * 皮肤平滑处理
     */
    private fun applySkinSmoothing(
        bitmap: Bitmap,
        faces: List<Face>,
        level: Float
    ): Bitmap {
        // Blurred patches are drawn over a copy while each blur reads the unmodified input, so
        // where two face regions overlap, neither patch is cut from an already blurred one.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        
        // The region grows by shares of the face's own size: a face at left 200, right 400 gives
        // 180 to 420, and 5% of its height above and 20% below, clipped to the bitmap.
        faces.forEach { face ->
            val faceRect = face.boundingBox
            
            // 定义磨皮区域（按比例扩展的人脸区域）
            val smoothRegion = Rect(
                (faceRect.left - faceRect.width() * 0.1f).toInt().coerceAtLeast(0),
                (faceRect.top - faceRect.height() * 0.05f).toInt().coerceAtLeast(0),
                (faceRect.right + faceRect.width() * 0.1f).toInt().coerceAtMost(bitmap.width),
                (faceRect.bottom + faceRect.height() * 0.2f).toInt().coerceAtMost(bitmap.height)
            )
            
            // 应用模糊
            val blurred = createGaussianBlur(
                bitmap,
                smoothRegion,
                radius = (5 * level).toInt() + 3
            )
            
            // 按强度半透明叠加模糊结果
            val paint = Paint().apply {
                // Radius and opacity both scale with level: 0.6 gives radius (5*0.6).toInt()+3 = 6
                // and alpha 108 of 255, while 1.0 gives radius 8 and alpha 180, so for levels up
                // to 1 some original skin shows through.
                alpha = (180 * level).toInt().coerceIn(0, 255)
                isAntiAlias = true
            }
            
            // The patch goes back at the region's top-left corner, so it lines up pixel for pixel
            // with the area it was cut from.
            canvas.drawBitmap(blurred, smoothRegion.left.toFloat(), smoothRegion.top.toFloat(), paint)
        }
        
        return result
    }
    
    /**
     * 美白处理
     */
    private fun applySkinWhitening(
        bitmap: Bitmap,
        faces: List<Face>,
        level: Float,
        skinTone: SkinTone
    ): Bitmap {
        // Works on raw pixel arrays instead of a Canvas: one getPixels read, a per-pixel blend
        // inside the face boxes, and one setPixels write of the whole image.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        
        val resultPixels = pixels.clone()
        // One flag per pixel, indexed y * width + x like the arrays; overlapping boxes just set
        // the same flag again, so no pixel is brightened twice.
        val faceMask = BooleanArray(pixels.size) { false }
        
        // 标记人脸区域
        faces.forEach { face ->
            val bounds = face.boundingBox
            // Box edges are clamped to the bitmap, so a face box reaching past the border only
            // marks its visible part; right and bottom are exclusive.
            for (y in bounds.top.coerceAtLeast(0) until bounds.bottom.coerceAtMost(bitmap.height)) {
                for (x in bounds.left.coerceAtLeast(0) until bounds.right.coerceAtMost(bitmap.width)) {
                    val idx = y * bitmap.width + x
                    faceMask[idx] = true
                }
            }
        }
        
        // 提亮肤色
        for (i in pixels.indices) {
            // Pixels outside every face box keep their value from the cloned array.
            if (faceMask[i]) {
                val pixel = pixels[i]
                val r = Color.red(pixel)
                val g = Color.green(pixel)
                val b = Color.blue(pixel)
                
                // 计算亮度
                val luminance = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
                
                // 根据肤色类型调整
                val (targetR, targetG, targetB) = when (skinTone) {
                    // Every target has red 255; the tones differ only in how much green and blue
                    // they keep.
                    SkinTone.COOL_WHITE -> Triple(255, 255, 250)
                    SkinTone.WARM_WHITE -> Triple(255, 248, 220)
                    SkinTone.PINK -> Triple(255, 240, 245)
                    SkinTone.HEALTHY -> Triple(255, 228, 196)
                    SkinTone.NATURAL -> Triple(255, 250, 240)
                }
                
                // 混合目标颜色
                val newR = (r + (targetR - r) * level).toInt().coerceIn(0, 255)
                // Each channel moves toward its target by the fraction level: with NATURAL and
                // level 0.4, red 200 becomes 200 + (255-200)*0.4 = 222 and blue 180 becomes 180 +
                // 60*0.4 = 204; level 1 gives the target colour itself.
                val newG = (g + (targetG - g) * level).toInt().coerceIn(0, 255)
                val newB = (b + (targetB - b) * level).toInt().coerceIn(0, 255)
                
                // Color.rgb writes an opaque pixel, so alpha inside the face boxes becomes 255.
                resultPixels[i] = Color.rgb(newR, newG, newB)
            }
        }
        
        result.setPixels(resultPixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return result
    }
    
    /**
     * 祛痘处理
     */
    private fun applyBlemishRemoval(
        bitmap: Bitmap,
        faces: List<Face>
    ): Bitmap {
        // Blurs fixed-size boxes centred on each landmark that was found; a landmark ML Kit did
        // not return is null and is dropped by listOfNotNull.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        
        faces.forEach { face ->
            // 在眼、鼻、嘴角周围区域应用局部模糊来消除瑕疵
            val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
            val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
            val nose = face.getLandmark(FaceLandmark.NOSE_BASE)?.position
            val leftMouth = face.getLandmark(FaceLandmark.MOUTH_LEFT)?.position
            val rightMouth = face.getLandmark(FaceLandmark.MOUTH_RIGHT)?.position
            
            // 定义需要处理的区域
            val blemishAreas = listOfNotNull(
                leftEye?.let { 
                    // Box sizes are in pixels, not scaled to the face: 60 by 40 around each eye,
                    // 50 by 60 around the nose base, and 40 by 30 around each mouth corner. An eye
                    // at (100, 10) gives top -10, which is clamped to 0 below.
                    Rect(
                        (it.x - 30).toInt(),
                        (it.y - 20).toInt(),
                        (it.x + 30).toInt(),
                        (it.y + 20).toInt()
                    )
                },
                rightEye?.let { 
                    Rect(
                        (it.x - 30).toInt(),
                        (it.y - 20).toInt(),
                        (it.x + 30).toInt(),
                        (it.y + 20).toInt()
                    )
                },
                nose?.let { 
                    Rect(
                        (it.x - 25).toInt(),
                        (it.y - 30).toInt(),
                        (it.x + 25).toInt(),
                        (it.y + 30).toInt()
                    )
                },
                leftMouth?.let { 
                    Rect(
                        (it.x - 20).toInt(),
                        (it.y - 15).toInt(),
                        (it.x + 20).toInt(),
                        (it.y + 15).toInt()
                    )
                },
                rightMouth?.let { 
                    Rect(
                        (it.x - 20).toInt(),
                        (it.y - 15).toInt(),
                        (it.x + 20).toInt(),
                        (it.y + 15).toInt()
                    )
                }
            )
            
            // 对每个区域应用模糊
            blemishAreas.forEach { area ->
                val safeArea = Rect(
                    area.left.coerceAtLeast(0),
                    area.top.coerceAtLeast(0),
                    area.right.coerceAtMost(bitmap.width),
                    area.bottom.coerceAtMost(bitmap.height)
                )
                
                // Clamping can leave an empty box when a landmark lies at or past an edge;
                // skipping it keeps createGaussianBlur from getting a zero width or height.
                if (safeArea.width() > 0 && safeArea.height() > 0) {
                    // Radius 2 averages 5 pixels per pass, and alpha 100 of 255 blends in about
                    // 39% of the blurred patch.
                    val blurred = createGaussianBlur(bitmap, safeArea, 2)
                    val paint = Paint().apply {
                        alpha = 100
                        isAntiAlias = true
                    }
                    canvas.drawBitmap(blurred, safeArea.left.toFloat(), safeArea.top.toFloat(), paint)
                }
            }
        }
        
        return result
    }
    
    /**
     * 瘦脸处理
     */
    private fun applyFaceSlimming(
        bitmap: Bitmap,
        face: Face,
        level: Float
    ): Bitmap {
        // Moves mesh points inside the face box horizontally toward the box's centre line, and
        // drawBitmapMesh stretches the image to follow them, which narrows the face.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        
        val faceRect = face.boundingBox
        
        // 使用BitmapMesh对人脸区域做水平向内偏移来实现瘦脸效果
        val centerX = (faceRect.left + faceRect.right) / 2f
        val centerY = (faceRect.top + faceRect.bottom) / 2f
        
        // 创建网格变形
        val meshWidth = 15
        val meshHeight = 20
        // A 15 by 20 cell mesh needs 16 * 21 = 336 points of two floats each, 672 in all;
        // drawBitmapMesh reads exactly that many from offset 0.
        val verts = FloatArray((meshWidth + 1) * (meshHeight + 1) * 2)
        
        var index = 0
        for (y in 0..meshHeight) {
            for (x in 0..meshWidth) {
                // Points are spread evenly over the whole bitmap, so at width 300 the columns fall
                // every 20 pixels; points outside the face box stay put, which keeps the rest of
                // the image unchanged.
                val px = (bitmap.width * x).toFloat() / meshWidth
                val py = (bitmap.height * y).toFloat() / meshHeight
                
                // 计算到人脸中心的距离
                if (px >= faceRect.left && px <= faceRect.right && 
                    py >= faceRect.top && py <= faceRect.bottom) {
                    
                    val dx = px - centerX
                    val dy = py - centerY
                    val distance = kotlin.math.sqrt(dx * dx + dy * dy)
                    // Influence falls linearly from 1 at the centre to 0 at half the box's shorter
                    // side; beyond that a point is not moved, even inside the box.
                    val maxDist = minOf(faceRect.width(), faceRect.height()) / 2f
                    
                    // 渐变偏移效果，越靠近中心偏移越大
                    val influence = (1f - distance / maxDist).coerceIn(0f, 1f)
                    // Points right of centre move left and the others move right, by at most 20 *
                    // level pixels. For a box from 100 to 300 that is 240 high, the centre is 200;
                    // a point at x 260 on the centre row has influence 1 - 60/100 = 0.4, and at
                    // level 0.3 it moves 2.4 pixels to 257.6.
                    val offsetX = (if (dx > 0f) -level * influence else level * influence) * 20
                    
                    verts[index] = px + offsetX
                    verts[index + 1] = py
                } else {
                    verts[index] = px
                    verts[index + 1] = py
                }
                
                index += 2
            }
        }
        
        // The warped image is drawn over a copy of the same size, with no per-vertex colours
        // applied.
        canvas.drawBitmapMesh(
            bitmap,
            meshWidth,
            meshHeight,
            verts,
            0,
            null,
            0,
            null
        )
        
        return result
    }
    
    /**
     * 大眼处理
     */
    private fun applyBigEyes(
        bitmap: Bitmap,
        face: Face,
        level: Float
    ): Bitmap {
        // Each eye found is cut out, scaled up about its own centre and painted back over the
        // copy; the cut always comes from the input bitmap, not the copy.
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        
        val leftEye = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
        val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
        
        listOfNotNull(leftEye, rightEye).forEach { eyePos ->
            val eyeRadius = 25f
            // The patch is 100 by 75 pixels before edge clamping. Level 0.2 gives scale 1.06, so
            // it grows to 106 by 79 and is drawn 3 pixels left and 2 pixels up of the cut box to
            // stay centred.
            val scale = 1f + level * 0.3f
            
            // 眼部区域
            val eyeRect = Rect(
                (eyePos.x - eyeRadius * 2).toInt().coerceAtLeast(0),
                (eyePos.y - eyeRadius * 1.5f).toInt().coerceAtLeast(0),
                (eyePos.x + eyeRadius * 2).toInt().coerceAtMost(bitmap.width),
                (eyePos.y + eyeRadius * 1.5f).toInt().coerceAtMost(bitmap.height)
            )
            
            // A box clamped down to nothing, such as one for an eye reported outside the image, is
            // skipped so createBitmap never gets a zero size.
            if (eyeRect.width() <= 0 || eyeRect.height() <= 0) return@forEach
            
            // 提取眼部区域
            val eyeBitmap = Bitmap.createBitmap(
                bitmap,
                eyeRect.left,
                eyeRect.top,
                eyeRect.width(),
                eyeRect.height()
            )
            
            // 放大眼部
            val scaledBitmap = Bitmap.createScaledBitmap(
                eyeBitmap,
                (eyeBitmap.width * scale).toInt(),
                (eyeBitmap.height * scale).toInt(),
                true
            )
            
            // 绘制回原位置（居中）
            val drawLeft = eyeRect.left - (scaledBitmap.width - eyeBitmap.width) / 2
            val drawTop = eyeRect.top - (scaledBitmap.height - eyeBitmap.height) / 2
            
            val paint = Paint().apply {
                isAntiAlias = true
                // SRC_OVER is plain alpha compositing, so the opaque scaled patch fully covers
                // what lay under it.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)
            }
            
            canvas.drawBitmap(scaledBitmap, drawLeft.toFloat(), drawTop.toFloat(), paint)
        }
        
        return result
    }
    
    /**
     * 对指定区域创建模糊图像
     */
    private fun createGaussianBlur(
        bitmap: Bitmap,
        rect: Rect,
        radius: Int
    ): Bitmap {
        // The rect must lie inside the bitmap with positive size, or createBitmap throws; callers
        // clamp it to the bitmap edges first.
        val subBitmap = Bitmap.createBitmap(
            bitmap,
            rect.left,
            rect.top,
            rect.width(),
            rect.height()
        )
        
        // 简化的模糊实现
        val result = subBitmap.copy(Bitmap.Config.ARGB_8888, true)
        val width = result.width
        val height = result.height
        
        // 获取像素数据
        val pixels = IntArray(width * height)
        // Two separable box passes, horizontal then vertical, each average 2 * radius + 1 samples;
        // radius 6 averages 13 pixels per pass.
        result.getPixels(pixels, 0, width, 0, 0, width, height)
        
        // 简单的盒式模糊
        val blurred = pixels.clone()
        
        // 水平模糊
        for (y in 0 until height) {
            for (x in 0 until width) {
                var r = 0f
                var g = 0f
                var b = 0f
                var count = 0
                
                for (dx in -radius..radius) {
                    // Samples past an edge repeat the edge pixel, so border pixels lean toward
                    // their edge and count is always 2 * radius + 1.
                    val nx = (x + dx).coerceIn(0, width - 1)
                    val pixel = pixels[y * width + nx]
                    r += Color.red(pixel)
                    g += Color.green(pixel)
                    b += Color.blue(pixel)
                    count++
                }
                
                blurred[y * width + x] = Color.rgb(
                    (r / count).toInt(),
                    (g / count).toInt(),
                    (b / count).toInt()
                )
            }
        }
        
        // Copies the horizontal result back into pixels so the vertical pass reads it; without
        // this the vertical pass would start from the unblurred input and overwrite the horizontal
        // work.
        System.arraycopy(blurred, 0, pixels, 0, pixels.size)
        
        // 垂直模糊
        for (x in 0 until width) {
            for (y in 0 until height) {
                var r = 0f
                var g = 0f
                var b = 0f
                var count = 0
                
                for (dy in -radius..radius) {
                    val ny = (y + dy).coerceIn(0, height - 1)
                    val pixel = pixels[ny * width + x]
                    r += Color.red(pixel)
                    g += Color.green(pixel)
                    b += Color.blue(pixel)
                    count++
                }
                
                // Channel means are truncated by toInt and alpha is dropped, so the returned patch
                // is fully opaque; its opacity comes only from the Paint alpha the callers use.
                blurred[y * width + x] = Color.rgb(
                    (r / count).toInt(),
                    (g / count).toInt(),
                    (b / count).toInt()
                )
            }
        }
        
        result.setPixels(blurred, 0, width, 0, 0, width, height)
        
        return result
    }
    
    /**
     * Releases the shared detector; because it is lazy, calling close before any process call
     * creates the detector just to close it.
     */
    fun close() {
        faceDetector.close()
    }
}

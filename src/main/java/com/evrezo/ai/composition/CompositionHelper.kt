/*
 * Draws photo-composition guides onto a new transparent overlay bitmap the size of a frame, and
 * pairs it with fixed Chinese shooting tips for the chosen mode. It also maps a scene label to a
 * suggested mode. generateGuide makes the bitmap, canvas and one yellow 3px stroke paint, then
 * dispatches once on the mode to a draw routine and its matching tips function. Each draw routine
 * copies that paint with Paint(paint) before changing color, alpha or width, so later strokes in
 * the same routine still start from the yellow base. No state is kept between calls, and each call
 * allocates a fresh bitmap for the caller.
 */
package com.evrezo.ai.composition

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF

/**
 * 构图辅助模块
 * 提供8种构图模式的引导线和辅助功能
 */
class CompositionHelper {
    
    /**
     * NONE is the only mode for which generateGuide returns null; recommendCompositionMode never
     * returns NONE, DIAGONAL or FRAME_WITHIN_FRAME.
     */
    enum class CompositionMode {
        NONE,           // 无构图
        RULE_OF_THIRDS, // 三分法
        GOLDEN_RATIO,   // 黄金分割
        GOLDEN_SPIRAL,  // 黄金螺旋
        DIAGONAL,       // 对角线
        SYMMETRY,       // 对称
        LEADING_LINES,  // 引导线
        FRAME_WITHIN_FRAME // 框中框
    }
    
    /**
     * overlayBitmap always has exactly the width and height passed to generateGuide; suggestions
     * is the tips list for the same mode.
     */
    data class CompositionGuide(
        val mode: CompositionMode,
        val overlayBitmap: Bitmap,
        val suggestions: List<String>
    )
    
    /**
     * 生成构图引导线
     */
    fun generateGuide(
        width: Int,
        height: Int,
        mode: CompositionMode
    ): CompositionGuide? {
        /**
         * Returning here, before createBitmap, means NONE allocates no bitmap.
         */
        if (mode == CompositionMode.NONE) return null
        
        /**
         * createBitmap throws for a zero or negative width or height; a new ARGB_8888 bitmap
         * starts fully transparent, so only the drawn guides show when it is laid over a preview.
         */
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val paint = Paint().apply {
            color = Color.YELLOW
            strokeWidth = 3f
            style = Paint.Style.STROKE
            isAntiAlias = true
        }
        
        /**
         * The else branch covers only NONE, which has already returned above; it is needed because
         * the when is used as an expression.
         */
        val suggestions = when (mode) {
            CompositionMode.RULE_OF_THIRDS -> {
                drawRuleOfThirds(canvas, width, height, paint)
                getRuleOfThirdsSuggestions()
            }
            CompositionMode.GOLDEN_RATIO -> {
                drawGoldenRatio(canvas, width, height, paint)
                getGoldenRatioSuggestions()
            }
            CompositionMode.GOLDEN_SPIRAL -> {
                drawGoldenSpiral(canvas, width, height, paint)
                getGoldenSpiralSuggestions()
            }
            CompositionMode.DIAGONAL -> {
                drawDiagonal(canvas, width, height, paint)
                getDiagonalSuggestions()
            }
            CompositionMode.SYMMETRY -> {
                drawSymmetry(canvas, width, height, paint)
                getSymmetrySuggestions()
            }
            CompositionMode.LEADING_LINES -> {
                drawLeadingLines(canvas, width, height, paint)
                getLeadingLinesSuggestions()
            }
            CompositionMode.FRAME_WITHIN_FRAME -> {
                drawFrameWithinFrame(canvas, width, height, paint)
                getFrameWithinFrameSuggestions()
            }
            else -> emptyList()
        }
        
        return CompositionGuide(mode, bitmap, suggestions)
    }
    
    /**
     * 三分法构图
     */
    private fun drawRuleOfThirds(canvas: Canvas, width: Int, height: Int, paint: Paint) {
        // Float division keeps fractional positions, e.g. width 1000 puts the vertical lines at
        // 333.33 and 666.67.
        val thirdW = width / 3f
        val thirdH = height / 3f
        
        // 垂直线
        canvas.drawLine(thirdW, 0f, thirdW, height.toFloat(), paint)
        canvas.drawLine(thirdW * 2, 0f, thirdW * 2, height.toFloat(), paint)
        
        // 水平线
        canvas.drawLine(0f, thirdH, width.toFloat(), thirdH, paint)
        canvas.drawLine(0f, thirdH * 2, width.toFloat(), thirdH * 2, paint)
        
        // 交叉点
        val circlePaint = Paint(paint).apply {
            style = Paint.Style.FILL
            color = Color.RED
        }
        listOf(
            PointF(thirdW, thirdH),
            PointF(thirdW * 2, thirdH),
            PointF(thirdW, thirdH * 2),
            PointF(thirdW * 2, thirdH * 2)
        ).forEach { point ->
            canvas.drawCircle(point.x, point.y, 8f, circlePaint)
        }
    }
    
    /**
     * Each tips function builds a new list of four fixed strings, in the same order on every call.
     */
    private fun getRuleOfThirdsSuggestions(): List<String> {
        return listOf(
            "将主体放在交叉点上，画面更有张力",
            "地平线放在上1/3或下1/3处",
            "人物眼睛放在上1/3线上",
            "避免将主体放在正中央"
        )
    }
    
    /**
     * 黄金分割构图
     */
    private fun drawGoldenRatio(canvas: Canvas, width: Int, height: Int, paint: Paint) {
        // goldenW is the longer golden part measured from the left; width - goldenW mirrors it
        // from the right. For width 1000, the lines sit at 618.05 and 381.95, symmetric about the
        // center.
        val phi = 1.618f
        val goldenW = width / phi
        val goldenH = height / phi
        
        // 垂直线
        canvas.drawLine(goldenW, 0f, goldenW, height.toFloat(), paint)
        canvas.drawLine(width - goldenW, 0f, width - goldenW, height.toFloat(), paint)
        
        // 水平线
        canvas.drawLine(0f, goldenH, width.toFloat(), goldenH, paint)
        canvas.drawLine(0f, height - goldenH, width.toFloat(), height - goldenH, paint)
        
        // 交叉点
        val circlePaint = Paint(paint).apply {
            style = Paint.Style.FILL
            color = Color.GREEN
        }
        listOf(
            PointF(goldenW, goldenH),
            PointF(width - goldenW, goldenH),
            PointF(goldenW, height - goldenH),
            PointF(width - goldenW, height - goldenH)
        ).forEach { point ->
            canvas.drawCircle(point.x, point.y, 10f, circlePaint)
        }
    }
    
    private fun getGoldenRatioSuggestions(): List<String> {
        return listOf(
            "黄金分割点是最具美感的构图位置",
            "将主体放在黄金分割点附近",
            "适合拍摄风景和人像",
            "画面比例接近1:1.618最和谐"
        )
    }
    
    /**
     * 黄金螺旋构图
     */
    private fun drawGoldenSpiral(canvas: Canvas, width: Int, height: Int, paint: Paint) {
        // Draws six nested rectangles, each cut down by phi on one side, and one arc per
        // rectangle. The cut side turns left, top, right, bottom, so the rectangles wind inward.
        val phi = 1.618f
        val path = Path()
        
        var currentWidth = width.toFloat()
        var currentHeight = height.toFloat()
        var currentX = 0f
        var currentY = 0f
        
        // 绘制6个嵌套矩形
        for (i in 0 until 6) {
            val rect = RectF(currentX, currentY, currentX + currentWidth, currentY + currentHeight)
            canvas.drawRect(rect, paint)
            
            // 绘制螺旋路径
            val startAngle = when (i % 4) {
                0 -> 180f
                1 -> 270f
                2 -> 0f
                else -> 90f
            }
            // addArc uses the oval inscribed in the whole rect, so each piece is a quarter-ellipse
            // unless the rect is square. The negative sweep runs counterclockwise from startAngle,
            // and each arc starts its own contour, so the pieces are not joined by lines.
            path.addArc(rect, startAngle, -90f)
            
            // 更新尺寸
            when (i % 4) {
                0 -> {
                    currentX += currentWidth - (currentWidth / phi)
                    currentWidth /= phi
                }
                1 -> {
                    currentY += currentHeight - (currentHeight / phi)
                    currentHeight /= phi
                }
                2 -> {
                    currentWidth /= phi
                }
                else -> {
                    // The bottom is cut off, so the part that remains keeps its top edge.
                    currentHeight /= phi
                }
            }
        }
        
        // The spiral is stroked after the loop, so it is drawn in cyan, 1px wider, on top of all
        // six rectangles.
        val spiralPaint = Paint(paint).apply {
            color = Color.CYAN
            strokeWidth = 4f
        }
        canvas.drawPath(path, spiralPaint)
    }
    
    private fun getGoldenSpiralSuggestions(): List<String> {
        return listOf(
            "将主体放在螺旋中心",
            "引导视线沿着螺旋线移动",
            "适合拍摄花卉、贝壳等",
            "让主体自然融入螺旋曲线"
        )
    }
    
    /**
     * 对角线构图
     */
    private fun drawDiagonal(canvas: Canvas, width: Int, height: Int, paint: Paint) {
        // 主对角线
        canvas.drawLine(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Together with the line above, this gives the two corner-to-corner diagonals, crossing at
        // the center.
        canvas.drawLine(width.toFloat(), 0f, 0f, height.toFloat(), paint)
        
        // 辅助对角线
        val auxPaint = Paint(paint).apply {
            // Setting alpha after copying keeps the yellow color but at half opacity.
            alpha = 128
            strokeWidth = 2f
        }
        // Each auxiliary line climbs from one third to two thirds of the height across the full
        // width, e.g. height 900 gives y 297 to 603.
        canvas.drawLine(0f, height * 0.33f, width.toFloat(), height * 0.67f, auxPaint)
        canvas.drawLine(0f, height * 0.67f, width.toFloat(), height * 0.33f, auxPaint)
    }
    
    private fun getDiagonalSuggestions(): List<String> {
        return listOf(
            "利用对角线增加画面动感",
            "将主体沿对角线排列",
            "适合拍摄道路、河流、建筑",
            "创造画面的深度和延伸感"
        )
    }
    
    /**
     * 对称构图
     */
    private fun drawSymmetry(canvas: Canvas, width: Int, height: Int, paint: Paint) {
        val centerX = width / 2f
        val centerY = height / 2f
        
        // 中心线
        val centerPaint = Paint(paint).apply {
            strokeWidth = 4f
            color = Color.MAGENTA
        }
        canvas.drawLine(centerX, 0f, centerX, height.toFloat(), centerPaint)
        canvas.drawLine(0f, centerY, width.toFloat(), centerY, centerPaint)
        
        // 对称框
        val symmetryPaint = Paint(paint).apply {
            style = Paint.Style.FILL
            alpha = 30
        }
        canvas.drawRect(0f, 0f, centerX, height.toFloat(), symmetryPaint)
        canvas.drawRect(centerX, 0f, width.toFloat(), height.toFloat(), symmetryPaint)
    }
    
    private fun getSymmetrySuggestions(): List<String> {
        return listOf(
            "寻找对称的建筑或景物",
            "水面倒影创造对称美",
            "人物居中创造仪式感",
            "注意对称轴的精准对齐"
        )
    }
    
    /**
     * 引导线构图
     */
    private fun drawLeadingLines(canvas: Canvas, width: Int, height: Int, paint: Paint) {
        // The vanishing point is fixed at the frame center, so the four corner lines always meet
        // there.
        val vanishPoint = PointF(width / 2f, height / 2f)
        
        // 从四角到消失点的引导线
        val linePaint = Paint(paint).apply {
            strokeWidth = 3f
            alpha = 180
        }
        canvas.drawLine(0f, 0f, vanishPoint.x, vanishPoint.y, linePaint)
        canvas.drawLine(width.toFloat(), 0f, vanishPoint.x, vanishPoint.y, linePaint)
        canvas.drawLine(0f, height.toFloat(), vanishPoint.x, vanishPoint.y, linePaint)
        canvas.drawLine(width.toFloat(), height.toFloat(), vanishPoint.x, vanishPoint.y, linePaint)
        
        // 中间横线
        val horizontalPaint = Paint(paint).apply {
            alpha = 100
            strokeWidth = 2f
        }
        // The lines fall at 20%, 40%, 60% and 80% of the height, e.g. height 1000 gives y = 200,
        // 400, 600, 800.
        for (i in 1..4) {
            val y = height * i / 5f
            canvas.drawLine(0f, y, width.toFloat(), y, horizontalPaint)
        }
    }
    
    private fun getLeadingLinesSuggestions(): List<String> {
        return listOf(
            "利用道路、栏杆作为引导线",
            "引导线汇聚到主体",
            "创造画面的纵深感",
            "注意线条的方向和节奏"
        )
    }
    
    /**
     * 框中框构图
     */
    private fun drawFrameWithinFrame(canvas: Canvas, width: Int, height: Int, paint: Paint) {
        val mainFramePaint = Paint(paint).apply {
            strokeWidth = 5f
            color = Color.WHITE
        }
        
        // 外框
        val outerPadding = minOf(width, height) * 0.1f
        canvas.drawRect(
            outerPadding, outerPadding,
            width - outerPadding, height - outerPadding,
            mainFramePaint
        )
        
        // 内框
        val innerPadding = minOf(width, height) * 0.25f
        // Copying mainFramePaint rather than the base paint keeps the inner frame white.
        val innerFramePaint = Paint(mainFramePaint).apply {
            strokeWidth = 3f
            alpha = 150
        }
        canvas.drawRect(
            innerPadding, innerPadding,
            width - innerPadding, height - innerPadding,
            innerFramePaint
        )
        
        // 四角装饰
        val cornerLength = 40f
        val cornerPaint = Paint(mainFramePaint).apply {
            strokeWidth = 6f
        }
        
        // 左上
        canvas.drawLine(outerPadding, outerPadding, outerPadding + cornerLength, outerPadding, cornerPaint)
        canvas.drawLine(outerPadding, outerPadding, outerPadding, outerPadding + cornerLength, cornerPaint)
        
        // 右上
        canvas.drawLine(width - outerPadding, outerPadding, width - outerPadding - cornerLength, outerPadding, cornerPaint)
        canvas.drawLine(width - outerPadding, outerPadding, width - outerPadding, outerPadding + cornerLength, cornerPaint)
        
        // 左下
        canvas.drawLine(outerPadding, height - outerPadding, outerPadding + cornerLength, height - outerPadding, cornerPaint)
        canvas.drawLine(outerPadding, height - outerPadding, outerPadding, height - outerPadding - cornerLength, cornerPaint)
        
        // 右下
        canvas.drawLine(width - outerPadding, height - outerPadding, width - outerPadding - cornerLength, height - outerPadding, cornerPaint)
        canvas.drawLine(width - outerPadding, height - outerPadding, width - outerPadding, height - outerPadding - cornerLength, cornerPaint)
    }
    
    private fun getFrameWithinFrameSuggestions(): List<String> {
        return listOf(
            "利用门窗、树枝作为前景框架",
            "将主体放在内框中",
            "增加画面的层次感",
            "注意框架与主体的呼应"
        )
    }
    
    /**
     * 根据场景推荐构图模式
     */
    fun recommendCompositionMode(sceneType: String): CompositionMode {
        // lowercase() affects only the English keys, and the label is not trimmed, so a value such
        // as " portrait" falls through. Any unmatched label gives RULE_OF_THIRDS.
        return when (sceneType.lowercase()) {
            "人像", "portrait" -> CompositionMode.RULE_OF_THIRDS
            "风景", "landscape" -> CompositionMode.GOLDEN_RATIO
            "建筑", "architecture" -> CompositionMode.SYMMETRY
            "道路", "road" -> CompositionMode.LEADING_LINES
            "花卉", "flower" -> CompositionMode.GOLDEN_SPIRAL
            "街拍", "street" -> CompositionMode.LEADING_LINES
            "倒影", "reflection" -> CompositionMode.SYMMETRY
            else -> CompositionMode.RULE_OF_THIRDS
        }
    }
}

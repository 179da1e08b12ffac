/*
 * Lays out photos onto preset album pages. Each Template holds a background color, a list of
 * rounded photo slots in the 580x600 pixel space that render uses, and a decoration lambda. render
 * fills the background and center-crops each photo into the slot at the same index, clipping it to
 * rounded corners and adding a border. It then runs the template's drawDeco last, so titles,
 * shapes and dashed slot outlines are drawn over the photos. drawTree is a private helper that
 * only the mountain template's decoration calls.
 */
package com.evrezo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface

/**
 * 预生成的主题相册模板
 * 自动排版照片到模板上
 */
object ThemeTemplates {

    /**
     * Slot bounds are absolute pixels on the 580x600 page. radius is the corner radius shared by
     * the photo clip, the border and the dashed outline. render never reads label.
     */
    data class PhotoSlot(
        val label: String,
        val left: Float,
        val top: Float,
        val width: Float,
        val height: Float,
        val radius: Float = 8f
    )

    /**
     * drawDeco receives the canvas, the page width and height, and this template's slots. It runs
     * after every photo is placed.
     */
    data class Template(
        val name: String,
        val bgColor: Int,
        val accentColor: Int,
        val slots: List<PhotoSlot>,
        val drawDeco: (Canvas, Int, Int, List<PhotoSlot>) -> Unit
    )

    // ═══════════════════════════════════════════════════
    // 模板1: 山野漫游
    // ═══════════════════════════════════════════════════
    val SHANYE = Template(
        name = "山野漫游",
        bgColor = 0xFFE8F5E9.toInt(),
        accentColor = 0xFF4CAF50.toInt(),
        slots = listOf(
            PhotoSlot("主图", 20f, 80f, 340f, 340f, 12f),
            PhotoSlot("小图1", 375f, 80f, 185f, 160f, 10f),
            PhotoSlot("小图2", 375f, 255f, 185f, 165f, 10f),
        ),
        drawDeco = { canvas, w, h, slots ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // 标题
            p.color = 0xFF2E7D32.toInt(); p.textSize = 42f; p.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("⛰ 山野漫游", 20f, 50f, p)
            p.textSize = 18f; p.color = 0xFF66BB6A.toInt()
            canvas.drawText("PHOTO ALBUM", 20f, 72f, p)
            // 山
            p.style = Paint.Style.FILL
            p.color = 0xFFC8E6C9.toInt()
            val path = Path()
            path.moveTo(0f, h.toFloat())
            path.lineTo(120f, h - 140f)
            path.lineTo(200f, h - 80f)
            path.lineTo(320f, h - 180f)
            path.lineTo(450f, h - 100f)
            path.lineTo(w.toFloat(), h - 160f)
            path.lineTo(w.toFloat(), h.toFloat())
            path.close()
            canvas.drawPath(path, p)
            // 树
            drawTree(canvas, 70f, h - 185f, 0xFF81C784.toInt())
            drawTree(canvas, 380f, h - 210f, 0xFFA5D6A7.toInt())
            // 虚线框
            p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.color = 0x4481C784
            p.pathEffect = DashPathEffect(floatArrayOf(8f, 4f), 0f)
            for (s in slots) {
                // The same Paint is reused across all steps, so style, color and the dash effect
                // must be set before this loop. The dashes then trace each slot edge on top of its
                // photo, or on the bare background if the slot got no photo.
                canvas.drawRoundRect(s.left, s.top, s.left + s.width, s.top + s.height, s.radius, s.radius, p)
            }
        }
    )

    // ═══════════════════════════════════════════════════
    // 模板2: 成长档案
    // ═══════════════════════════════════════════════════
    val CHENGZHANG = Template(
        name = "成长档案",
        bgColor = 0xFFE3F2FD.toInt(),
        accentColor = 0xFF42A5F5.toInt(),
        slots = listOf(
            PhotoSlot("主图", 15f, 90f, 260f, 260f, 14f),
            PhotoSlot("照片2", 290f, 90f, 270f, 140f, 10f),
            PhotoSlot("照片3", 290f, 245f, 130f, 105f, 10f),
            PhotoSlot("照片4", 430f, 245f, 130f, 105f, 10f),
        ),
        drawDeco = { canvas, w, h, slots ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // 标题
            p.color = 0xFF1565C0.toInt(); p.textSize = 40f; p.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("🌟 成长档案", 20f, 50f, p)
            p.textSize = 17f; p.color = 0xFF64B5F6.toInt()
            canvas.drawText("GROWING UP", 20f, 70f, p)
            // 彩虹
            p.style = Paint.Style.STROKE; p.strokeWidth = 8f
            val colors = intArrayOf(0x22FFCDD2, 0x22FFF9C4, 0x22C8E6C9, 0x22BBDEFB, 0x22E1BEE7)
            // Each band sits one stroke width inside the one before it.
            colors.forEachIndexed { i, c -> p.color = c; val d = i * 8f; canvas.drawArc(380f + d, 15f + d, 560f - d, 120f - d, 180f, 180f, false, p) }
            // 星星
            p.style = Paint.Style.FILL; p.color = 0xFFFFD700.toInt(); p.textSize = 22f
            canvas.drawText("⭐", 500f, 55f, p); canvas.drawText("✨", 440f, 35f, p)
            canvas.drawText("⭐", 30f, h - 40f, p); canvas.drawText("✨", w - 60f, h - 30f, p)
            // 虚线框
            p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.color = 0x4464B5F6
            p.pathEffect = DashPathEffect(floatArrayOf(8f, 4f), 0f)
            for (s in slots) {
                // The dashed outline uses the same geometry as render's border, so it sits exactly
                // on each photo's edge.
                canvas.drawRoundRect(s.left, s.top, s.left + s.width, s.top + s.height, s.radius, s.radius, p)
            }
        }
    )

    // ═══════════════════════════════════════════════════
    // 模板3: 甜美回忆
    // ═══════════════════════════════════════════════════
    val TIANMEI = Template(
        name = "甜美回忆",
        bgColor = 0xFFFCE4EC.toInt(),
        accentColor = 0xFFEC407A.toInt(),
        slots = listOf(
            PhotoSlot("主图", 120f, 70f, 320f, 260f, 16f),
            PhotoSlot("图2", 16f, 350f, 200f, 160f, 10f),
            PhotoSlot("图3", 230f, 350f, 200f, 160f, 10f),
            PhotoSlot("图4", 445f, 350f, 115f, 160f, 10f),
        ),
        drawDeco = { canvas, w, h, slots ->
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            // 标题
            p.color = 0xFFC2185B.toInt(); p.textSize = 38f; p.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText("💕 甜美回忆", 20f, 45f, p)
            p.textSize = 16f; p.color = 0xFFF48FB1.toInt()
            canvas.drawText("SWEET MEMORIES", 20f, 63f, p)
            // 双线分割
            p.style = Paint.Style.STROKE; p.strokeWidth = 3f; p.color = 0x44F48FB1
            canvas.drawLine(0f, 78f, w.toFloat(), 78f, p)
            p.strokeWidth = 5f; p.color = 0x22F48FB1
            canvas.drawLine(0f, 82f, w.toFloat(), 82f, p)
            // 爱心
            p.style = Paint.Style.FILL; p.color = 0x33EC407A
            p.textSize = 40f
            canvas.drawText("♥", 30f, h - 30f, p); canvas.drawText("♥", w - 70f, 60f, p)
            p.textSize = 28f; p.color = 0x22EC407A
            canvas.drawText("♥", w - 50f, h - 20f, p)
            // 虚线框
            p.style = Paint.Style.STROKE; p.strokeWidth = 2f; p.color = 0x44EC407A
            p.pathEffect = DashPathEffect(floatArrayOf(8f, 4f), 0f)
            for (s in slots) {
                // Dash pattern: 8 px drawn, 4 px gap, starting at phase 0.
                canvas.drawRoundRect(s.left, s.top, s.left + s.width, s.top + s.height, s.radius, s.radius, p)
            }
        }
    )

    /**
     * Listed in template order: mountain, growth, sweet.
     */
    val ALL = listOf(SHANYE, CHENGZHANG, TIANMEI)

    // ── 将照片渲染到模板上 ──────────────────────────────
    fun render(template: Template, photos: List<Bitmap?>): Bitmap {
        // Fixed page size. All slot and decoration coordinates assume these values, and the same w
        // and h are passed to drawDeco.
        val w = 580; val h = 600
        // ARGB_8888 keeps an alpha channel, so the semi-transparent decoration colors blend over
        // the photos.
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(result)
        c.drawColor(template.bgColor)

        // Photos pair with slots by index. Extra photos beyond the slot count are ignored. A null
        // or missing entry leaves that slot showing only the background, plus the dashed outline
        // drawn later.
        template.slots.forEachIndexed { i, slot ->
            val photo = photos.getOrNull(i) ?: return@forEachIndexed
            // 缩放裁剪到槽位大小
            val sx = slot.width / photo.width; val sy = slot.height / photo.height
            // Taking the larger scale makes the photo cover the slot, cropping the overflow
            // instead of letterboxing. Example: a 1000x500 photo in a 340x340 slot gives sx=0.34
            // and sy=0.68, so s=0.68. The result is 680x340 with cx=170 and cy=0, so 170 px is
            // trimmed from each side.
            val s = maxOf(sx, sy)
            val nw = (photo.width * s).toInt(); val nh = (photo.height * s).toInt()
            val cx = ((nw - slot.width) / 2f); val cy = ((nh - slot.height) / 2f)
            // The recycle check below only frees this bitmap when it is a new object, so a photo
            // returned unscaled is left for the caller.
            val scaled = Bitmap.createScaledBitmap(photo, nw, nh, true)
            // 圆角裁剪
            c.save()
            // A clockwise rounded-rect path matching the slot, so the photo's corners are cut to
            // the slot radius.
            val path = Path().apply {
                addRoundRect(slot.left, slot.top, slot.left + slot.width, slot.top + slot.height,
                    slot.radius, slot.radius, Path.Direction.CW)
            }
            // save() before and restore() after confine this clip to one slot, so later slots and
            // the decorations draw unclipped.
            c.clipPath(path)
            // Shifting by half the overflow centers the scaled photo within the clipped slot.
            c.drawBitmap(scaled, slot.left - cx, slot.top - cy, null)
            c.restore()
            // 回收
            if (scaled != photo) scaled.recycle()
            // 照片边框
            val bp = Paint(Paint.ANTI_ALIAS_FLAG)
            // The border starts as a 3 px white stroke centered on the slot edge.
            bp.style = Paint.Style.STROKE; bp.strokeWidth = 3f; bp.color = 0xFFFFFFFF.toInt()
            c.drawRoundRect(slot.left, slot.top, slot.left + slot.width, slot.top + slot.height,
                slot.radius, slot.radius, bp)
            bp.strokeWidth = 1f; bp.color = 0x33000000
            // A 1 px faint dark line inset by one pixel, giving the white border a subtle inner
            // edge.
            c.drawRoundRect(slot.left + 1, slot.top + 1, slot.left + slot.width - 1, slot.top + slot.height - 1,
                slot.radius, slot.radius, bp)
        }
        // 装饰
        template.drawDeco(c, w, h, template.slots)
        // The caller owns the returned bitmap.
        return result
    }

    // ── 工具：画树 ──────────────────────────────────────
    private fun drawTree(canvas: Canvas, x: Float, baseY: Float, color: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL; p.color = color
        // 树干
        p.color = 0xFF795548.toInt()
        // The trunk is 6 px wide and rises 20 px from baseY, centered on x.
        canvas.drawRect(x - 3, baseY - 20, x + 3, baseY, p)
        // 树冠
        p.color = color
        // Three overlapping circles form the crown. The top one is centered 38 px above the base
        // with radius 18, so the tree reaches 56 px above baseY.
        canvas.drawCircle(x, baseY - 38, 18f, p)
        canvas.drawCircle(x - 10f, baseY - 28f, 14f, p)
        canvas.drawCircle(x + 10f, baseY - 28f, 14f, p)
    }
}

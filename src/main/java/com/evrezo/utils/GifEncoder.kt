/*
 * Turns a list of Android bitmaps into a looping animated GIF byte array. One palette of up to 256
 * colours is built from a histogram over every frame, and each frame is mapped to indices into
 * that palette. The header, the loop extension and one control block plus image per frame are then
 * written in order. Pixel data is stored as literal 9-bit LZW codes, with no real compression.
 */
package com.evrezo.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Encodes a list of frames as a looping animated GIF with a NETSCAPE2.0 block.
 */
object GifEncoder {

    @Throws(IOException::class)
    fun encodeWiggle(frames: List<Bitmap>, delayMs: Int): ByteArray {
        // An empty list throws here, and every image descriptor reuses the first frame's width and
        // height, so the frames are expected to share that size.
        val w = frames[0].width
        val h = frames[0].height

        val palette = buildPalette(frames)
        val indexed = frames.map { quantize(it, palette) }

        val bos = ByteArrayOutputStream()
        bos.write("GIF89a".toByteArray())
        writeShortLE(bos, w)
        writeShortLE(bos, h)
        // The packed byte also sets an 8-bit colour resolution and leaves the table unsorted.
        bos.write(0xF7) // global color table, 256 colors
        bos.write(0)    // background index
        bos.write(0)    // aspect
        bos.write(palette, 0, 768)

        // NETSCAPE loop
        bos.write(byteArrayOf(0x21, 0xFF.toByte(), 0x0B))
        bos.write("NETSCAPE2.0".toByteArray())
        // Sub-block of length 3 and id 1, followed by a loop count of 0, which means repeat
        // forever.
        bos.write(byteArrayOf(0x03, 0x01))
        writeShortLE(bos, 0)
        bos.write(0)

        // GIF delays are in hundredths of a second: 150 ms gives 15, while 10 ms gives 1 and is
        // raised to 2.
        val delay = (delayMs / 10).coerceIn(2, 65535)
        for (data in indexed) {
            // graphic control
            bos.write(byteArrayOf(0x21, 0xF9.toByte(), 0x04))
            // Disposal method 1 (leave the frame in place), with no transparency flag; the two
            // zeros after the delay are the unused transparent index and the block terminator.
            bos.write(4)
            writeShortLE(bos, delay)
            bos.write(0); bos.write(0)
            // image descriptor
            bos.write(0x2C)
            writeShortLE(bos, 0); writeShortLE(bos, 0)
            writeShortLE(bos, w); writeShortLE(bos, h)
            // No local colour table and no interlacing, so the global palette applies.
            bos.write(0)
            // LZW uncompressed sub-blocks
            bos.write(8)
            val lzw = encodeUncompressed(data)
            for (block in lzw) {
                bos.write(block.size)
                bos.write(block)
            }
            bos.write(0)
        }
        bos.write(0x3B)
        return bos.toByteArray()
    }

    private fun encodeUncompressed(data: ByteArray): List<ByteArray> {
        val blocks = mutableListOf<ByteArray>()
        val buf = ByteArray(256)
        var pos = 0; var bits = 0; var ref = 0

        // Writes a 9-bit code LSB-first, flushing full 255-byte sub-blocks
        fun emitCode(code: Int) {
            var c = code
            for (i in 0 until 9) {
                ref = ref or ((c and 1) shl bits); c = c shr 1; bits++
                if (bits == 8) { buf[pos++] = ref.toByte(); bits = 0; ref = 0 }
                // This is checked after every bit so that no sub-block ever holds more than 255
                // bytes, the limit of its one-byte length prefix.
                if (pos == 255) { blocks.add(buf.copyOf(255)); pos = 0 }
            }
        }

        // A clear code every 254 codes keeps the decoder's table below 512 entries, so 9 bits suffice
        data.forEachIndexed { i, b -> if (i % 254 == 0) emitCode(256); emitCode(b.toInt() and 0xFF) }
        emitCode(257) // EOI
        // Flushes a partly filled byte and then any bytes still waiting in the current sub-block.
        if (bits > 0 || pos > 0) {
            if (bits > 0) buf[pos++] = ref.toByte()
            if (pos > 0) blocks.add(buf.copyOf(pos))
        }
        return blocks
    }

    private fun buildPalette(frames: List<Bitmap>): ByteArray {
        val step = 8
        val hist = IntArray(32 * 32 * 32)
        for (f in frames) {
            val w = f.width; val h = f.height
            val px = IntArray(w * h)
            f.getPixels(px, 0, w, 0, 0, w, h)
            for (p in px) {
                // Each channel is cut to 5 bits. For example, RGB (200,100,10) gives buckets 25,
                // 12 and 1, which is index 25985, and comes back as the palette colour (200,96,8).
                val r = (p shr 16 and 0xFF) / step
                val g = (p shr 8 and 0xFF) / step
                val b = (p and 0xFF) / step
                hist[(r shl 10) or (g shl 5) or b]++
            }
        }
        // The 256 most frequent buckets become the palette, and any unused slots stay black.
        val entries = hist.mapIndexed { i, c -> i to c }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
        val pal = ByteArray(768)
        for (i in 0 until 256) {
            if (i < entries.size) {
                val idx = entries[i].first
                val r = (idx shr 10) and 0x1F
                val g = (idx shr 5) and 0x1F
                val b = idx and 0x1F
                pal[i * 3] = (r * step).toByte()
                pal[i * 3 + 1] = (g * step).toByte()
                pal[i * 3 + 2] = (b * step).toByte()
            }
        }
        return pal
    }

    private fun quantize(bmp: Bitmap, pal: ByteArray): ByteArray {
        val w = bmp.width; val h = bmp.height
        val out = ByteArray(w * h)
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val pr = IntArray(256); val pg = IntArray(256); val pb = IntArray(256)
        for (i in 0 until 256) {
            pr[i] = pal[i * 3].toInt() and 0xFF
            pg[i] = pal[i * 3 + 1].toInt() and 0xFF
            pb[i] = pal[i * 3 + 2].toInt() and 0xFF
        }
        for (i in px.indices) {
            val p = px[i]
            val r = (p shr 16) and 0xFF
            val g = (p shr 8) and 0xFF
            val b = p and 0xFF
            var best = 0; var bestD = Int.MAX_VALUE
            // The nearest entry is found by squared RGB distance over all 256 slots. Because the
            // comparison is strict, ties go to the lower index.
            for (j in 0 until 256) {
                val dr = r - pr[j]; val dg = g - pg[j]; val db = b - pb[j]
                val d = dr * dr + dg * dg + db * db
                if (d < bestD) { bestD = d; best = j }
            }
            out[i] = best.toByte()
        }
        return out
    }

    /**
     * Writes the low byte first, so 300 is written as 0x2C followed by 0x01.
     */
    private fun writeShortLE(os: ByteArrayOutputStream, v: Int) {
        os.write(v and 0xFF)
        os.write((v shr 8) and 0xFF)
    }
}

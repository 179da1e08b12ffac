/*
 * Builds a short MP4 that flips between two bitmaps. Both images are scaled to a common size, each
 * frame is converted to NV12 YUV, and an H.264 encoder's output goes into a MediaMuxer. One loop
 * feeds an input buffer and drains an output buffer on each pass. The muxer starts once, from a
 * format-change signal or the first data buffer, before any sample is written. Returns true after
 * both are stopped and released, or false after any exception, with both released.
 */
package com.evrezo.utils

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

object Mp4WiggleEncoder {

    private const val FPS = 15
    private const val BITRATE = 1_500_000
    private const val MAX_WIDTH = 480

    fun encodeWiggle(left: Bitmap, right: Bitmap, outputFile: File): Boolean {
        var codec: MediaCodec? = null
        var muxer: MediaMuxer? = null
        return try {
            // Width is capped at MAX_WIDTH from the narrower image and never upscaled, then both
            // sides are rounded down to a multiple of 16. For example, 4000x3000 gives scale 0.12,
            // then 480x360, then 480x352. Sides under 16 pixels become zero, and
            // createScaledBitmap then throws into the false path.
            val scale = minOf(MAX_WIDTH.toFloat() / minOf(left.width, right.width), 1f)
            val w = (minOf(left.width, right.width) * scale).toInt() / 16 * 16
            val h = (minOf(left.height, right.height) * scale).toInt() / 16 * 16

            val ls = Bitmap.createScaledBitmap(left, w, h, true)
            val rs = Bitmap.createScaledBitmap(right, w, h, true)

            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                setInteger(MediaFormat.KEY_BIT_RATE, BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
            }

            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            muxer = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            codec.start()

            // 抖动帧序列: 左右交替，共20帧
            val wiggleFrames = listOf(ls, rs, ls, rs, ls, rs, ls, rs, ls, rs, ls, rs, ls, rs, ls, rs, ls, rs, ls, rs)
            val totalFrames = wiggleFrames.size
            val bufInfo = MediaCodec.BufferInfo()
            var track = -1
            var muxerStarted = false
            var frameIdx = 0
            // NV12 holds a full Y plane plus one interleaved U/V pair per 2x2 block, so 480x352
            // needs 253440 bytes.
            val yuvSize = w * h * 3 / 2
            val yuvBuffer = ByteArray(yuvSize)

            while (true) {
                // 喂入帧
                val inIdx = codec.dequeueInputBuffer(10_000L)
                if (inIdx >= 0) {
                    if (frameIdx < totalFrames) {
                        bitmapToYUV420(wiggleFrames[frameIdx], yuvBuffer, w, h)
                        val buf: ByteBuffer = codec.getInputBuffer(inIdx)!!
                        buf.clear()
                        buf.put(yuvBuffer)
                        val pts = computePts(frameIdx, FPS)
                        // The end-of-stream flag rides on the last real frame rather than an empty
                        // buffer, so no input is queued after it.
                        codec.queueInputBuffer(inIdx, 0, yuvSize, pts, if (frameIdx == totalFrames - 1) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        frameIdx++
                    }
                }

                // 取出编码
                val outIdx = codec.dequeueOutputBuffer(bufInfo, 10_000L)
                if (outIdx >= 0) {
                    val outBuf: ByteBuffer = codec.getOutputBuffer(outIdx)!!
                    // Codec-config buffers are dropped because the muxer takes that data from
                    // codec.outputFormat when the track is added.
                    if ((bufInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        codec.releaseOutputBuffer(outIdx, false)
                    } else {
                        if (bufInfo.size > 0) {
                            outBuf.position(bufInfo.offset)
                            outBuf.limit(bufInfo.offset + bufInfo.size)
                            if (!muxerStarted) {
                                track = muxer.addTrack(codec.outputFormat)
                                muxer.start()
                                muxerStarted = true
                            }
                            muxer.writeSampleData(track, outBuf, bufInfo)
                        }
                        codec.releaseOutputBuffer(outIdx, false)
                        // Leaving only on the output end-of-stream flag drains every queued frame
                        // before stop.
                        if ((bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                    }
                } else if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (!muxerStarted) {
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    }
                }
            }

            codec.stop(); codec.release()
            muxer.stop(); muxer.release()

            // Only recycles a scaled copy, leaving the caller's bitmap untouched when no resize
            // happened.
            if (ls != left) ls.recycle()
            if (rs != right) rs.recycle()
            true
        } catch (e: Exception) {
            try { codec?.release() } catch (_: Exception) {}
            try { muxer?.release() } catch (_: Exception) {}
            false
        }
    }

    /**
     * Uses BT.601 limited-range integer coefficients. Chroma comes from the top-left pixel of each
     * 2x2 block rather than an average, and U precedes V in each pair.
     */
    private fun bitmapToYUV420(bmp: Bitmap, yuv: ByteArray, w: Int, h: Int) {
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val ySize = w * h
        for (j in 0 until h) {
            for (i in 0 until w) {
                val p = px[j * w + i]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                val y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                yuv[j * w + i] = y.coerceIn(0, 255).toByte()
                if (j % 2 == 0 && i % 2 == 0) {
                    val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    // Each chroma row of w bytes holds w/2 pairs, so even pixel (i,j) maps to pair
                    // i/2 of row j/2 after the Y plane.
                    val uvIdx = ySize + (j / 2) * w + (i / 2) * 2
                    yuv[uvIdx] = u.coerceIn(0, 255).toByte()
                    yuv[uvIdx + 1] = v.coerceIn(0, 255).toByte()
                }
            }
        }
        px.fill(0)
    }

    /**
     * The result is in microseconds: at 15 fps, frame 3 lands at 200000 and frame 19, the last of
     * 20, at 1266666.
     */
    private fun computePts(frameIdx: Int, fps: Int): Long {
        return frameIdx * 1_000_000L / fps
    }
}

/*
 * Runs a camera2 camera, front or back. It shows a preview by turning every second YUV preview
 * frame into a rotated bitmap in an ImageView, and it turns still captures into saved photos,
 * creative edits or a video request. openCamera picks the lens and the output sizes, builds two
 * ImageReaders whose listeners run on the "cam2" handler thread, and opens the device. The
 * device's onOpened then calls startPreview, which configures a session over both reader surfaces
 * and keeps the repeating preview request builder. Zoom and flash changes edit that shared builder
 * and resend it, and takePhoto copies its crop region into each still request. The isCapturing
 * flag links takePhoto to the capture reader's listener, which routes each JPEG by pendingVideo
 * and creativeMode.
 */
package com.evrezo.ui

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evrezo.R
import com.evrezo.api.VideoApiClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlinx.coroutines.launch

class CameraFragment : Fragment() {
    private lateinit var previewImage: ImageView
    private lateinit var ghostOverlay: ImageView
    private lateinit var statusText: TextView
    private lateinit var captureButton: TextView
    private lateinit var flashBtn: TextView
    private lateinit var flipBtn: TextView
    private lateinit var creativeBtn: TextView
    private lateinit var videoBtn: TextView
    private lateinit var zoomBar: android.widget.SeekBar
    /**
     * Set by generateVideo and cleared by the capture listener, which then sends that one still to
     * startVideoGeneration instead of saving it or handing it to a creative mode.
     */
    private var pendingVideo = false
    private lateinit var scaleDetector: ScaleGestureDetector

    // ── 相机状态 ──
    private var dev: CameraDevice? = null
    /**
     * Non-null only after the session's onConfigured runs. Until then takePhoto refuses to
     * capture, and applyZoom and cycleFlash send nothing.
     */
    private var captureSession: CameraCaptureSession? = null
    /**
     * Created in openCamera and set back to null only by closeCamera. onResume treats null here as
     * "camera closed" and reopens.
     */
    private var previewReader: ImageReader? = null
    private var captureReader: ImageReader? = null
    /**
     * Started once from onViewCreated and quit in onDestroyView. Every reader listener and camera
     * callback is delivered on this thread through bgHandler.
     */
    private var bgThread: HandlerThread? = null
    private var bgHandler: Handler? = null

    // ── 参数 ──
    private var lensFacing = CameraCharacteristics.LENS_FACING_BACK
    /**
     * cycleFlash steps this through 0 to 3. takePhoto maps the same values onto the still request.
     */
    private var flashMode = 0  // 0关 1自动 2常亮 3手电筒
    private var sensorOrientation = 0
    /**
     * applyZoom returns without doing anything while this is null, which is the case until
     * openCamera reads the active array.
     */
    private var sensorArraySize: Rect? = null  // 传感器有效区域，用于 zoom 计算
    /**
     * The zoom bar maps its range 0..100 linearly onto 1..maxZoom, so this value sets the top of
     * the scale.
     */
    private var maxZoom = 4f
    private var zoomLevel = 1f
    /**
     * Built in onConfigured. applyZoom and cycleFlash mutate it and resend it, and takePhoto reads
     * its crop region from it.
     */
    private var previewBuilder: CaptureRequest.Builder? = null
    private var lastBrightness = 128f

    // ── 创意模式 ──
    private enum class CreativeMode { NONE, DOUBLE_EXPOSURE, COLOR_SPLASH }
    /**
     * While this is NONE, a plain capture goes to savePhoto.
     */
    private var creativeMode = CreativeMode.NONE
    /**
     * Holds the first double-exposure shot until the second one arrives. exitCreativeMode recycles
     * it.
     */
    private var firstPhoto: Bitmap? = null  // 双重曝光第一张

    // ── 拍照状态 ──
    private var isCapturing = false

    // ── 帧节流：降低预览帧处理频率 ──
    private var frameSkip = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }

    /**
     * Binds the views and the listeners, then starts the background thread before opening the
     * camera, because openCamera hands bgHandler to the readers and to the device.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        previewImage = view.findViewById(R.id.previewImage)
        captureButton = view.findViewById(R.id.captureButton)
        flashBtn = view.findViewById(R.id.flashBtn)
        flipBtn = view.findViewById(R.id.flipBtn)
        creativeBtn = view.findViewById(R.id.creativeBtn)
        videoBtn = view.findViewById(R.id.videoBtn)
        ghostOverlay = view.findViewById(R.id.ghostOverlay)
        statusText = view.findViewById(R.id.statusText)
        zoomBar = view.findViewById(R.id.zoomBar)

        // 返回按钮
        view.findViewById<TextView>(R.id.cameraBackBtn)?.setOnClickListener {
            (requireActivity() as? MainActivity)?.switchToTab("home")
        }

        // ── 按钮事件 ──
        captureButton.setOnClickListener { takePhoto() }
        flashBtn.setOnClickListener { cycleFlash() }
        flipBtn.setOnClickListener { flipCamera() }
        creativeBtn.setOnClickListener { showCreativeMenu() }
        videoBtn.setOnClickListener { generateVideo() }

        // ── 缩放 ──
        zoomBar.max = 100
        // Only moves made by the user recompute zoom. The pinch handler sets progress itself, and
        // this check keeps that from feeding back in.
        zoomBar.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Example: progress 50 with maxZoom 4 gives 1 + 0.5 × 3 = 2.5×.
                    zoomLevel = 1f + (progress / 100f) * (maxZoom - 1f)
                    applyZoom()
                }
            }
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })

        // ── 双指缩放 ──
        scaleDetector = ScaleGestureDetector(requireActivity(), object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // Scale factors multiply into the current level. For example, zoom 2 with factor
                // 1.1 becomes 2.2, and the result is clamped to 1..maxZoom.
                zoomLevel = (zoomLevel * detector.scaleFactor).coerceIn(1f, maxZoom)
                applyZoom()
                // Keeps the bar in step with the pinch: 2.2× with maxZoom 4 gives (1.2 / 3) × 100
                // = 40.
                zoomBar.progress = ((zoomLevel - 1f) / (maxZoom - 1f) * 100).toInt()
                return true
            }
        })
        // Returning the detector's result means the preview consumes the touches it handles.
        previewImage.setOnTouchListener { _, e -> scaleDetector.onTouchEvent(e) }

        // ── 后台线程 ──
        startBgThread()

        // ── 权限 ──
        if (hasPerm()) openCamera()
        else requestPermissions(arrayOf(Manifest.permission.CAMERA), 100)
    }

    /**
     * Only the CAMERA permission is checked. Storage writes go through MediaStore or the app's own
     * files directory.
     */
    private fun hasPerm() = ContextCompat.checkSelfPermission(
        requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Only the first result is looked at, since only CAMERA is requested. On denial the camera
     * simply stays closed and no message is shown.
     */
    override fun onRequestPermissionsResult(code: Int, perms: Array<String>, res: IntArray) {
        if (res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    // ══════════════════════════════════════════
    //  相机生命周期
    // ══════════════════════════════════════════
    private fun openCamera() {
        // Runs on the main thread. The work continues on bgHandler through the device and reader
        // callbacks set up here.
        val mgr = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            var camId: String? = null
            val ids = mgr.cameraIdList
            // The first camera id whose facing matches lensFacing is used, in the order
            // cameraIdList returns.
            for (id in ids) {
                val c = mgr.getCameraCharacteristics(id)
                if (c.get(CameraCharacteristics.LENS_FACING) == lensFacing) { camId = id; break }
            }
            if (camId == null) { status("无可用相机"); return }

            val chars = mgr.getCameraCharacteristics(camId)
            sensorOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            // Falls back to 4× when the key is absent.
            maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 4f
            sensorArraySize = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: run {
                status("传感器错误"); return
            }

            // With no stream configuration map the method returns without a status message.
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
            val jpegSizes = map.getOutputSizes(ImageFormat.JPEG)
            // Picks the largest 4:3 size no wider than 3264, with the ratio within 0.05; for
            // example 3264×2448 (1.333) passes and 3264×1836 (1.778) fails. If none passes, it
            // takes the largest size no wider than 3264, then the largest size of all, then
            // 1600×1200. Areas are computed in Long.
            val capSz = jpegSizes?.filter { it.width <= 3264 && abs(it.width.toFloat()/it.height - 4f/3f) < 0.05f }
                ?.maxByOrNull { it.width.toLong() * it.height.toLong() }
                ?: jpegSizes?.filter { it.width <= 3264 }?.maxByOrNull { it.width.toLong() * it.height.toLong() }
                ?: jpegSizes?.maxByOrNull { it.width.toLong() * it.height.toLong() }
                ?: Size(1600, 1200)

            // 预览尺寸：匹配拍照比例
            val photoRatio = capSz.width.toFloat() / capSz.height.toFloat()
            val previewSizes = map.getOutputSizes(SurfaceTexture::class.java)
            // Picks the size within 640×640 whose aspect is closest to the photo's; for a 4:3
            // photo, 640×480 wins over 640×360. If none fits, it tries sizes up to 960 wide, then
            // the first size listed, then 640×480. An empty filter gives null and falls through.
            val pvSz = previewSizes?.filter { it.width <= 640 && it.height <= 640 }
                ?.minByOrNull { abs(it.width.toFloat()/it.height - photoRatio) }
                ?: previewSizes?.filter { it.width <= 960 }
                    ?.minByOrNull { abs(it.width.toFloat()/it.height - photoRatio) }
                ?: previewSizes?.firstOrNull()
                ?: Size(640, 480)

            // The preview is delivered as YUV_420_888 and converted in code. With two buffers,
            // each image must be closed promptly or the reader stops delivering.
            previewReader = ImageReader.newInstance(pvSz.width, pvSz.height, ImageFormat.YUV_420_888, 2)
            previewReader!!.setOnImageAvailableListener({ r ->
                // 帧节流：每2帧取1
                frameSkip = (frameSkip + 1) % 2
                // Skipped callbacks still acquire and close the image, which frees the buffer for
                // the next frame.
                if (frameSkip != 0) { r.acquireLatestImage()?.close(); return@setOnImageAvailableListener }
                val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                try {
                    // YuvImage can only output JPEG, so the frame goes NV21 → JPEG at quality 50 →
                    // Bitmap before it can be shown.
                    val nv21 = yuvToNV21(img)
                    val yuv = YuvImage(nv21, ImageFormat.NV21, img.width, img.height, null)
                    val out = ByteArrayOutputStream()
                    yuv.compressToJpeg(Rect(0, 0, img.width, img.height), 50, out)
                    // The image is closed as soon as its bytes are copied, so the reader gets its
                    // buffer back before decoding and rotation.
                    img.close()
                    val jpg = out.toByteArray(); out.close()
                    var bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
                    // Back lens: rotate by the sensor orientation; for example, 90 turns a 640×480
                    // frame into 480×640. Front lens: mirror horizontally first, then rotate by
                    // the negative orientation.
                    if (bmp != null && (sensorOrientation != 0 || lensFacing == CameraCharacteristics.LENS_FACING_FRONT)) {
                        val mat = Matrix()
                        if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) { mat.preScale(-1f, 1f); mat.postRotate(-sensorOrientation.toFloat()) }
                        else mat.postRotate(sensorOrientation.toFloat())
                        val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mat, true)
                        // createBitmap can return the source itself, so the source is recycled
                        // only when a new bitmap came back.
                        if (rotated != bmp) bmp.recycle()
                        bmp = rotated
                    }
                    val finalBmp = bmp
                    // Views may only be touched on the main thread, so the result is posted there.
                    requireActivity().runOnUiThread {
                        if (finalBmp != null) {
                            // 回收之前的 Bitmap 防内存泄漏
                            val old = (previewImage.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap
                            // The bitmap shown before is recycled once it is replaced, unless it
                            // is the same object.
                            if (old != null && old != finalBmp) old.recycle()
                            previewImage.setImageBitmap(finalBmp)
                        }
                    }
                } catch (e: Exception) {
                }
            }, bgHandler)

            // The full-size stills also arrive as YUV and go through the same NV21 → JPEG path, at
            // quality 92.
            captureReader = ImageReader.newInstance(capSz.width, capSz.height, ImageFormat.YUV_420_888, 2)
            captureReader!!.setOnImageAvailableListener({ r ->
                val img = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                // Images that arrive while no capture is pending are closed and dropped. The flag
                // is cleared before processing, so the next takePhoto can run.
                if (!isCapturing) { img.close(); return@setOnImageAvailableListener }
                isCapturing = false
                try {
                    val nv21 = yuvToNV21(img)
                    val yuv = YuvImage(nv21, ImageFormat.NV21, img.width, img.height, null)
                    val out = ByteArrayOutputStream()
                    yuv.compressToJpeg(Rect(0, 0, img.width, img.height), 92, out)
                    img.close()
                    val jpg = out.toByteArray(); out.close()
                    // The video path receives the JPEG without rotation. The creative and save
                    // paths get it rotated by rotateJpeg.
                    if (pendingVideo) {
                        pendingVideo = false
                        requireActivity().runOnUiThread { startVideoGeneration(jpg) }
                    } else if (creativeMode != CreativeMode.NONE) {
                        // handleCreativePhoto and savePhoto both run on the cam2 thread here.
                        handleCreativePhoto(rotateJpeg(jpg))
                    } else {
                        savePhoto(rotateJpeg(jpg))
                    }
                } catch (e: Exception) { isCapturing = false }
            }, bgHandler)

            // Opening is asynchronous. onOpened stores the device and starts the preview.
            // Disconnect or error closes it and clears dev, and takePhoto then reports the camera
            // as not ready.
            mgr.openCamera(camId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { dev = camera; startPreview() }
                override fun onDisconnected(camera: CameraDevice) { camera.close(); dev = null }
                override fun onError(camera: CameraDevice, error: Int) { camera.close(); dev = null }
            }, bgHandler)
        } catch (e: Exception) { status("相机失败: ${e.message}") }
    }

    /**
     * Returns at once if the device has not opened yet. It is called only from onOpened.
     */
    private fun startPreview() {
        val d = dev ?: return
        try {
            val prSurf = previewReader?.surface ?: run { status("预览未就绪"); return }
            val crSurf = captureReader?.surface ?: run { status("拍照未就绪"); return }
            // Both surfaces go into the session, because a still request can only target surfaces
            // that were configured in it.
            d.createCaptureSession(listOf(prSurf, crSurf), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    captureSession = s
                    // The repeating request targets only the preview surface. The capture reader
                    // receives images only from requests that takePhoto sends.
                    val req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(prSurf)
                        set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                    }
                    previewBuilder = req
                    // This preview request has no crop region, so any zoom set earlier is applied
                    // again only by the next applyZoom.
                    s.setRepeatingRequest(req.build(), null, bgHandler)
                    status("📸 点击拍照")
                }
                override fun onConfigureFailed(s: CameraCaptureSession) { status("预览失败") }
            }, bgHandler)
        } catch (e: Exception) { status("预览异常: ${e.message}") }
    }

    // ══════════════════════════════════════════
    //  拍照
    // ══════════════════════════════════════════
    private fun takePhoto() {
        // Each early return below clears isCapturing again, so a missing device, reader, handler
        // or session cannot leave captures locked out.
        if (isCapturing) return
        isCapturing = true
        try {
            val d = dev ?: run { status("相机未就绪"); isCapturing = false; return }
            val cr = captureReader?.surface ?: run { status("拍照未就绪"); isCapturing = false; return }
            val handler = bgHandler ?: run { status("后台未就绪"); isCapturing = false; return }
            // The session exists only once it is configured; until then no capture can be sent.
            val session = captureSession ?: run { status("相机未就绪"); isCapturing = false; return }
            // The still request targets only the capture reader. Its image comes back through that
            // reader's listener, not through this callback.
            d.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(cr)
                set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                // The still takes the preview's zoom crop, so the photo matches what was shown.
                previewBuilder?.get(CaptureRequest.SCALER_CROP_REGION)?.let { set(CaptureRequest.SCALER_CROP_REGION, it) }
                // 闪光灯模式映射
                val fm = when (flashMode) {
                    2 -> CameraMetadata.FLASH_MODE_SINGLE    // 常亮
                    3 -> CameraMetadata.FLASH_MODE_TORCH     // 手电筒
                    else -> CameraMetadata.FLASH_MODE_OFF    // 关/自动由AE控制
                }
                set(CaptureRequest.FLASH_MODE, fm)
                if (flashMode == 1) set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
            }.also { session.capture(it.build(), object : CameraCaptureSession.CaptureCallback() {
                // A failed capture delivers no image, so the flag is cleared here instead.
                override fun onCaptureFailed(s: CameraCaptureSession, r: CaptureRequest, f: CaptureFailure) { isCapturing = false; status("拍照失败") }
            }, handler) }
        } catch (e: Exception) { isCapturing = false }
    }

    /**
     * Applies the same mirror and rotation as the preview, then re-encodes at quality 90. It
     * returns the input unchanged when no rotation is needed, when decoding yields null, or on any
     * exception.
     */
    private fun rotateJpeg(jpg: ByteArray): ByteArray {
        if (sensorOrientation == 0 && lensFacing != CameraCharacteristics.LENS_FACING_FRONT) return jpg
        return try {
            var bmp = BitmapFactory.decodeByteArray(jpg, 0, jpg.size) ?: return jpg
            val mat = Matrix()
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) { mat.preScale(-1f, 1f); mat.postRotate(-sensorOrientation.toFloat()) }
            else mat.postRotate(sensorOrientation.toFloat())
            val rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, mat, true)
            if (rotated != bmp) bmp.recycle()
            bmp = rotated
            // The rotated bitmap is compressed and then recycled inside also, before the bytes are
            // taken from the stream.
            ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it); bmp.recycle() }.toByteArray()
        } catch (e: Exception) { jpg }
    }

    /**
     * Called on the cam2 thread. The file name carries the current time in milliseconds, so two
     * saves in the same millisecond get the same name.
     */
    private fun savePhoto(jpg: ByteArray) {
        val fileName = "Camera_${System.currentTimeMillis()}.jpg"
        var saved = false
        var inAppDir = false
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // The Pictures/EvreZo relative path is set only on Android Q and later; older
                // versions get no relative path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EvreZo")
            }
            val uri = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw java.io.IOException("相册不可用")
            requireActivity().contentResolver.openOutputStream(uri)?.use { it.write(jpg) }
            saved = true
        } catch (e: Exception) {
            // Runs whenever the MediaStore insert or write failed; the status names the app
            // directory only when this copy was written.
            try {
                val dir = File(requireActivity().filesDir, "EvreZo")
                if (!dir.exists()) dir.mkdirs()
                FileOutputStream(File(dir, fileName)).use { it.write(jpg) }
                inAppDir = true
            } catch (_: Exception) {}
        }
        // The status reports which of the two writes succeeded. The "done" toast is shown in every
        // case.
        requireActivity().runOnUiThread { status(if (saved) "✅ 已保存" else if (inAppDir) "已保存到应用目录" else "保存失败"); Toast.makeText(requireActivity(), "拍照完成", Toast.LENGTH_SHORT).show() }
    }

    // ══════════════════════════════════════════
    //  缩放
    // ══════════════════════════════════════════
    private fun applyZoom() {
        // Crops a centred window of size sensor / zoom. For example, a 4000×3000 array at 2× gives
        // a 2000×1500 crop, Rect(1000, 750, 3000, 2250).
        val sensor = sensorArraySize ?: return
        val z = zoomLevel.coerceIn(1f, maxZoom)
        val cw = (sensor.width() / z).toInt()
        val ch = (sensor.height() / z).toInt()
        val cx = sensor.centerX() - cw / 2
        val cy = sensor.centerY() - ch / 2
        // Before the session is configured the builder is null, so the crop is dropped. zoomLevel
        // is kept and used by the next call.
        previewBuilder?.set(CaptureRequest.SCALER_CROP_REGION, Rect(cx, cy, cx + cw, cy + ch))
        val pb = previewBuilder ?: return
        try { captureSession?.setRepeatingRequest(pb.build(), null, bgHandler) } catch (_: Exception) {}
    }

    // ══════════════════════════════════════════
    //  闪光灯
    // ══════════════════════════════════════════
    private fun cycleFlash() {
        // Steps 0 → 1 → 2 → 3 → 0, and the label follows the new value.
        flashMode = (flashMode + 1) % 4
        val s = when (flashMode) {
            0 -> "⚡关"
            1 -> "⚡A"
            2 -> "⚡开"
            else -> "🔦"
        }
        flashBtn.text = s
        val pb = previewBuilder ?: return
        // Mirrors the still mapping on the preview. In mode 3 the torch stays lit during the
        // preview, and going back to 0 sets flash off again.
        when (flashMode) {
            1 -> { pb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH); pb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF) }
            2 -> { pb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON); pb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE) }
            3 -> { pb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON); pb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH) }
            else -> { pb.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON); pb.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF) }
        }
        // Resending the repeating request is what makes the change take effect. Without a session
        // nothing is sent.
        try { captureSession?.setRepeatingRequest(pb.build(), null, bgHandler) } catch (_: Exception) {}
    }

    // ══════════════════════════════════════════
    //  创意模式
    // ══════════════════════════════════════════
    private fun showCreativeMenu() {
        // The creative button works as a toggle: while any mode is active, tapping it leaves that
        // mode instead of opening the menu.
        if (creativeMode != CreativeMode.NONE) { exitCreativeMode(); return }
        // The item order must match the indexes in the when below.
        val items = arrayOf("🎬 双重曝光", "🎨 局部上色（拍照）", "🖼 局部上色（选图）")
        android.app.AlertDialog.Builder(requireActivity())
            .setTitle("创意摄影")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> toggleCreative(CreativeMode.DOUBLE_EXPOSURE)
                    1 -> toggleCreative(CreativeMode.COLOR_SPLASH)
                    2 -> pickImageForColorSplash()
                }
            }
            .show()
    }

    /**
     * Registered as a property initializer, so registration happens when the fragment is
     * constructed, which the Activity Result API requires to happen before the fragment is
     * created.
     */
    private val colorSplashPicker: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> handleColorSplashPickResult(uri) }

    /**
     * Recycles any held first shot, resets the mode and the buttons, and clears the status text.
     */
    private fun exitCreativeMode() {
        firstPhoto?.recycle()
        firstPhoto = null
        creativeMode = CreativeMode.NONE
        resetCreativeUI()
        status("")
    }

    /**
     * Exits first, so a half-finished double exposure is recycled before the new mode starts.
     */
    private fun toggleCreative(mode: CreativeMode) {
        exitCreativeMode()
        creativeMode = mode
        resetCreativeUI()
        firstPhoto = null
        when (mode) {
            CreativeMode.DOUBLE_EXPOSURE -> {
                creativeBtn.setTextColor(0xFFFFFFFF.toInt())
                captureButton.text = "📸①"
                status("🎬 双重曝光：拍第一张")
            }
            CreativeMode.COLOR_SPLASH -> {
                creativeBtn.setTextColor(0xFFFFFFFF.toInt())
                captureButton.text = "📸🎨"
                status("🎨 局部上色：拍一张，然后点选保留颜色")
            }
            else -> {}
        }
    }

    /**
     * Changes only the button look; it does not touch creativeMode.
     */
    private fun resetCreativeUI() {
        creativeBtn.setTextColor(0x88FFFFFF.toInt())
        captureButton.text = "📸"
    }

    // 拍照后处理
    private fun handleCreativePhoto(jpg: ByteArray) {
        // Decode failure or a null bitmap only reports an error; the mode stays active. This runs
        // on the cam2 thread, so the colour splash is posted to the main thread to build its
        // dialog.
        val bmp = try {
            BitmapFactory.decodeByteArray(jpg, 0, jpg.size)
        } catch (e: Exception) { null } ?: run {
            requireActivity().runOnUiThread { status("捕获失败") }
            return
        }

        when (creativeMode) {
            CreativeMode.DOUBLE_EXPOSURE -> handleDoubleExposure(bmp)
            CreativeMode.COLOR_SPLASH -> requireActivity().runOnUiThread { handleColorSplash(bmp) }
            else -> bmp.recycle()
        }
    }

    private fun handleDoubleExposure(bmp: Bitmap) {
        // The first shot is only kept. The second one starts the blend, using this bitmap as the
        // second layer.
        if (firstPhoto == null) {
            // 第一张
            firstPhoto = bmp
            requireActivity().runOnUiThread {
                captureButton.text = "📸②"
                status("🎬 拍第二张（将叠加到第一张上）")
            }
        } else {
            // 第二张 — 执行双重曝光
            requireActivity().runOnUiThread { status("🎬 混合中...") }
            // Blending runs on a new thread. After the result dialog opens, both source bitmaps
            // are recycled on the main thread and the result bitmap belongs to the dialog.
            Thread {
                try {
                    val result = CreativeProcessor.doubleExposure(firstPhoto!!, bmp)
                    requireActivity().runOnUiThread {
                        showResultDialog(result, "双重曝光")
                        resetCreativeUI()
                        firstPhoto?.recycle()
                        firstPhoto = null
                        bmp.recycle()
                    }
                } catch (e: Exception) {
                    requireActivity().runOnUiThread { status("混合失败: ${e.message}"); exitCreativeMode() }
                }
            }.start()
        }
    }

    /**
     * Shows the bitmap in a dialog. The down event records where the finger landed and the click
     * that follows uses it, so a single tap picks the colour to keep.
     */
    private fun handleColorSplash(bmp: Bitmap) {
        requireActivity().runOnUiThread {
            status("🎨 点击图片选择要保留的颜色")
        }
        // Where the finger went down, inside the view's padding.
        var tap: FloatArray? = null
        val dialogView = ImageView(requireActivity()).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Returning false lets the view go on to deliver the click.
            setOnTouchListener { _, e -> if (e.action == MotionEvent.ACTION_DOWN) tap = floatArrayOf(e.x - paddingLeft, e.y - paddingTop); false }
            setOnClickListener { v ->
                val iv = v as ImageView
                // The tap maps through the inverse of the image matrix onto the picture; a click
                // without a touch (keyboard, accessibility) takes the centre.
                val p = tap?.also { Matrix().apply { iv.imageMatrix.invert(this) }.mapPoints(it) } ?: floatArrayOf(bmp.width / 2f, bmp.height / 2f)
                val color = bmp.getPixel(p[0].toInt().coerceIn(0, bmp.width - 1), p[1].toInt().coerceIn(0, bmp.height - 1))

                // Dropping the listener keeps a second tap from starting a second job on the same
                // bitmap.
                iv.setOnClickListener(null)
                requireActivity().runOnUiThread { status("🎨 处理中...") }
                Thread {
                    try {
                        val result = CreativeProcessor.colorSplash(bmp, color)
                        requireActivity().runOnUiThread {
                            showResultDialog(result, "局部上色")
                            resetCreativeUI()
                        }
                    } catch (e: Exception) {
                        requireActivity().runOnUiThread { status("处理失败: ${e.message}"); exitCreativeMode() }
                    }
                }.start()
            }
        }
        // Cancel leaves the mode and recycles the bitmap being shown.
        android.app.AlertDialog.Builder(requireActivity())
            .setView(dialogView)
            .setTitle("点击要保留的颜色区域")
            .setNegativeButton("取消") { _, _ -> exitCreativeMode(); bmp.recycle() }
            .show()
    }

    /**
     * Opens the system document picker for images; the result goes to handleColorSplashPickResult.
     */
    private fun pickImageForColorSplash() {
        colorSplashPicker.launch(arrayOf("image/*"))
    }

    // 选图后处理
    private fun handleColorSplashPickResult(uri: Uri?) {
        // A null uri means the picker was closed without a choice.
        if (uri == null) { exitCreativeMode(); return }
        creativeMode = CreativeMode.COLOR_SPLASH
        creativeBtn.setTextColor(0xFFFFFFFF.toInt())
        requireActivity().runOnUiThread { status("🎨 处理中...") }
        // The image is decoded off the main thread. handleColorSplash is then called on the main
        // thread to build its dialog.
        Thread {
            try {
                val bmp = requireActivity().contentResolver.openInputStream(uri)?.use {
                    BitmapFactory.decodeStream(it)
                }
                if (bmp != null) {
                    requireActivity().runOnUiThread {
                        // 显示选图结果供点选保留色
                        handleColorSplash(bmp)
                    }
                } else {
                    requireActivity().runOnUiThread { status("图片加载失败"); exitCreativeMode() }
                }
            } catch (e: Exception) {
                requireActivity().runOnUiThread {
                    status("加载失败: ${e.message}")
                    exitCreativeMode()
                }
            }
        }.start()
    }

    // 显示结果对话框
    private fun showResultDialog(bmp: Bitmap, title: String) {
        // adjustViewBounds with maxHeight 1200 limits a tall result to 1200 px high while keeping
        // its aspect.
        val iv = ImageView(requireActivity()).apply {
            setImageBitmap(bmp)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            maxHeight = 1200
        }
        android.app.AlertDialog.Builder(requireActivity())
            .setTitle("✅ $title")
            .setView(iv)
            .setPositiveButton("保存") { _, _ ->
                saveCreativeResult(bmp, title)
            }
            .setNegativeButton("放弃") { _, _ ->
                bmp.recycle()
                exitCreativeMode()
            }
            .setOnDismissListener {
                status("")
            }
            .show()
    }

    // 保存创意结果
    private fun saveCreativeResult(bmp: Bitmap, title: String) {
        // Runs on a new thread and compresses at quality 95. The relative path is set without an
        // SDK check, unlike in savePhoto. On success the mode is left.
        Thread {
            try {
                val name = title + "_" + System.currentTimeMillis()
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, "$name.jpg")
                    put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/EvreZo")
                }
                val uri = requireActivity().contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
                )
                uri?.let {
                    requireActivity().contentResolver.openOutputStream(it)?.use { os ->
                        bmp.compress(Bitmap.CompressFormat.JPEG, 95, os)
                    }
                }
                bmp.recycle()
                requireActivity().runOnUiThread {
                    Toast.makeText(requireActivity(), "已保存到 Pictures/EvreZo", Toast.LENGTH_SHORT).show()
                    exitCreativeMode()
                    status("✅ 已保存")
                }
            } catch (e: Exception) {
                requireActivity().runOnUiThread { status("保存失败: ${e.message}") }
            }
        }.start()
    }

    // ══════════════════════════════════════════
    //  切换摄像头
    // ══════════════════════════════════════════
    private fun flipCamera() {
        // Toggles the facing, then tears down the session, the readers and the device before
        // openCamera builds new ones for the other lens.
        lensFacing = if (lensFacing == CameraCharacteristics.LENS_FACING_BACK)
            CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        captureSession?.close(); captureSession = null
        previewReader?.close(); captureReader?.close()
        dev?.close(); dev = null
        openCamera()
    }

    // ── 线程 ──
    private fun startBgThread() {
        // A running thread is reused. The handler is bound to the new thread's looper.
        if (bgThread?.isAlive == true) return
        bgThread = HandlerThread("cam2").apply { start(); bgHandler = Handler(looper) }
    }

    /**
     * Writes directly on the main thread and posts otherwise, so it can be called from the camera
     * callbacks and worker threads. An empty message still makes the view visible.
     */
    internal fun status(msg: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            statusText.text = msg
            statusText.visibility = View.VISIBLE
        } else {
            requireActivity().runOnUiThread {
                statusText.text = msg
                statusText.visibility = View.VISIBLE
            }
        }
    }

    // ── YUV → NV21 ──
    private fun yuvToNV21(img: Image): ByteArray {
        // NV21 is the whole Y plane followed by interleaved V,U pairs at half resolution. For
        // 640×480 that is 307200 + 153600 = 460800 bytes.
        val w = img.width; val h = img.height
        val su = img.planes[1]; val sv = img.planes[2]
        val ySize = w * h
        val nv21 = ByteArray(ySize + ySize / 2)
        val y = img.planes[0]; y.buffer.rewind()
        val yStride = y.rowStride
        // When rows carry no padding the plane is copied in one call; otherwise each row is copied
        // separately from its stride offset.
        if (yStride == w) {
            y.buffer.get(nv21, 0, ySize)
        } else {
            for (row in 0 until h) { y.buffer.position(row * yStride); y.buffer.get(nv21, row * w, w) }
        }
        su.buffer.rewind(); sv.buffer.rewind()
        val uRow = su.rowStride; val vRow = sv.rowStride
        val pixU = su.pixelStride; val pixV = sv.pixelStride
        // Each chroma sample is read by absolute index from its row stride and pixel stride, so
        // both planar (pixel stride 1) and interleaved (pixel stride 2) layouts are handled.
        for (row in 0 until h / 2) {
            for (col in 0 until w / 2) {
                val ui = row * uRow + col * pixU
                val vi = row * vRow + col * pixV
                // NV21 stores V before U in each pair.
                nv21[ySize + row * w + col * 2] = sv.buffer.get(vi)
                nv21[ySize + row * w + col * 2 + 1] = su.buffer.get(ui)
            }
        }
        return nv21
    }

    // ── 生命周期 ──
    override fun onPause() { super.onPause(); if (!isCapturing) closeCamera() }
    /**
     * Reopens only when the camera is neither open nor opening (the readers exist from openCamera
     * until closeCamera) and the permission is granted.
     */
    override fun onResume() { super.onResume(); if (previewReader == null && hasPerm()) openCamera() }
    /**
     * The camera is closed before the thread quits. quitSafely lets messages already queued finish
     * first.
     */
    override fun onDestroyView() { super.onDestroyView(); closeCamera(); bgThread?.quitSafely() }
    /**
     * The capture listener sees the flag and passes the unrotated still to startVideoGeneration.
     */
    private fun generateVideo() {
        pendingVideo = true
        status("🎬 点击拍照以生成视频...")
        takePhoto()
    }

    /**
     * Runs on the main thread. The coroutine belongs to the view's lifecycle, so it is cancelled
     * when the view is destroyed. The button turns gold while the request runs and is dimmed again
     * afterwards.
     */
    private fun startVideoGeneration(photoJpg: ByteArray) {
        status("🎬 正在生成视频...")
        videoBtn.setTextColor(0xFFFFD700.toInt())
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = BitmapFactory.decodeByteArray(photoJpg, 0, photoJpg.size)
            val result = VideoApiClient.generate("product", "AI Camera Pro", "Photo to Video", "$9.90", bitmap)
            // The video is saved only when the call succeeded and returned data; otherwise the
            // error is shown.
            if (result.success && result.videoData != null) {
                saveVideoToGallery(result.videoData)
                status("✅ 视频已保存到相册")
                Toast.makeText(requireActivity(), "视频已保存到相册/Movies", Toast.LENGTH_LONG).show()
            } else {
                status("❌ Failed: ${result.error}")
            }
            videoBtn.setTextColor(0x88FFFFFF.toInt())
        }
    }

    /**
     * Closes the session first, then the readers, then the device. Setting previewReader to null
     * lets onResume reopen the camera.
     */
    private fun closeCamera() {
        captureSession?.close(); captureSession = null
        previewReader?.close(); previewReader = null
        captureReader?.close(); captureReader = null
        dev?.close(); dev = null
    }
}

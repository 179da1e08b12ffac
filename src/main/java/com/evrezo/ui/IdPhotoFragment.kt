/*
 * Builds an ID photo from a picked image: the image is decoded and shrunk off the main thread,
 * kept as originalBitmap, and handed to runPipeline, which copies it and sends the copy either to
 * the on-device SegmentationProcessor or to MattingApiClient with the chosen background colour.
 * Either path can soften the result in smoothSkin, then crops and scales it to the size chosen in
 * the spinner and swaps it into resultBitmap on the UI thread. The colour buttons rerun the
 * pipeline from originalBitmap, while save and print read only resultBitmap. The fragment recycles
 * each bitmap it stores when that bitmap is replaced or when the view is destroyed.
 */
package com.evrezo.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evrezo.R
import com.evrezo.ai.face.SegmentationProcessor
import com.evrezo.api.MattingApiClient
import com.evrezo.utils.LicenseManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ─── 证件照制作模块 ───
 * 调用 SegmentationProcessor 换背景
 * 1. 选照片
 * 2. 人像分割 → 选择背景色
 * 3. 标准尺寸（一寸/二寸/小一寸/大一寸/小二寸/美国/日本签证）
 * 4. 美颜
 * 5. 排版打印（六寸/相纸）
 */
class IdPhotoFragment : Fragment() {

    private lateinit var imageView: ImageView
    private lateinit var pickBtn: TextView
    private lateinit var colorWhite: TextView
    private lateinit var colorBlue: TextView
    private lateinit var colorRed: TextView
    private lateinit var sizeSpinner: Spinner
    private lateinit var beautyToggle: Switch
    private lateinit var cloudToggle: Switch
    private lateinit var saveBtn: TextView
    private lateinit var printBtn: TextView
    private lateinit var statusText: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The downscaled decoded photo and the source for every rerun; it is replaced and recycled on
     * the UI thread when a new photo is loaded.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * The latest finished photo at the target pixel size, which is shown, saved and tiled for
     * print; it is null while no result exists or while a rerun is pending.
     */
    private var resultBitmap: Bitmap? = null
    /**
     * Created on the first local run and reused by later runs; processorLock makes creation and
     * each process call happen one job at a time.
     */
    private var processor: SegmentationProcessor? = null
    private val processorLock = Mutex()
    /**
     * The background colour passed to both pipelines; a colour tap changes it and then calls
     * reprocess so a new job reads it.
     */
    private var bgColor = Color.WHITE
    /**
     * An index into sizes that only cropToIdSize reads, so a spinner change affects the next
     * processed result and not the one on screen.
     */
    private var selectedSizeIdx = 0

    // 标准尺寸 (宽x高 px@300dpi)
    private val sizes = arrayOf(
        intArrayOf(295, 413) to "一寸",      // 25x35mm
        intArrayOf(413, 579) to "二寸",      // 35x49mm
        intArrayOf(260, 378) to "小一寸",    // 22x32mm
        intArrayOf(390, 567) to "大一寸",    // 33x48mm
        intArrayOf(413, 531) to "小二寸",    // 35x45mm
        intArrayOf(600, 600) to "美国签证",  // 51x51mm
        intArrayOf(450, 450) to "日本签证",  // 38x38mm
    )

    /**
     * Registered as a field initializer so it exists before the fragment starts; a null uri, as
     * when the picker is dismissed, does nothing.
     */
    private val pickLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()) { uri ->
        uri?.let { loadAndProcess(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_idphoto, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imageView = view.findViewById(R.id.idphotoImage)
        pickBtn = view.findViewById(R.id.idphotoPickBtn)
        colorWhite = view.findViewById(R.id.idphotoColorWhite)
        colorBlue = view.findViewById(R.id.idphotoColorBlue)
        colorRed = view.findViewById(R.id.idphotoColorRed)
        sizeSpinner = view.findViewById(R.id.idphotoSizeSpinner)
        beautyToggle = view.findViewById(R.id.idphotoBeautyToggle)
        cloudToggle = view.findViewById(R.id.idphotoCloudToggle)
        saveBtn = view.findViewById(R.id.idphotoSaveBtn)
        printBtn = view.findViewById(R.id.idphotoPrintBtn)
        statusText = view.findViewById(R.id.idphotoStatus)
        progressBar = view.findViewById(R.id.idphotoProgress)

        // 返回
        view.findViewById<TextView>(R.id.idphotoBackBtn)?.setOnClickListener {
            (requireActivity() as? MainActivity)?.switchToTab("home")
        }

        pickBtn.setOnClickListener { pickLauncher.launch("image/*") }

        colorWhite.setOnClickListener { bgColor = Color.WHITE; reprocess() }
        colorBlue.setOnClickListener { bgColor = Color.parseColor("#438EDB"); reprocess() }
        colorRed.setOnClickListener { bgColor = Color.parseColor("#CC3333"); reprocess() }

        // 尺寸下拉
        val adapter = ArrayAdapter(requireActivity(),
            android.R.layout.simple_spinner_item,
            sizes.map { it.second })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sizeSpinner.adapter = adapter
        sizeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                selectedSizeIdx = pos
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
        }

        saveBtn.setOnClickListener { saveResult() }
        printBtn.setOnClickListener { printLayout() }
    }

    // ─── 加载 + 处理 ───
    private fun loadAndProcess(uri: Uri) {
        progressBar.visibility = View.VISIBLE
        status("加载中...")

        // Decoding runs on the IO dispatcher in the view's lifecycle scope, so the job is
        // cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. 加载
                val stream = requireActivity().contentResolver.openInputStream(uri)
                var bmp = BitmapFactory.decodeStream(stream)
                stream?.close()
                // decodeStream returns null for data it cannot decode; the job then stops with the
                // spinner hidden.
                if (bmp == null) { ui { status("加载失败"); progressBar.visibility = View.GONE }; return@launch }

                // 缩小（长边不超过1024px）
                val maxDim = 1024
                // Example: a 2048x1536 photo gives r = 1024/2048 = 0.5 and becomes 1024x768; a
                // photo already within 1024 on both sides is kept as it is.
                if (bmp.width > maxDim || bmp.height > maxDim) {
                    val r = maxDim.toFloat() / maxOf(bmp.width, bmp.height)
                    val nw = (bmp.width * r).toInt(); val nh = (bmp.height * r).toInt()
                    val scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true)
                    // The full-size decode is freed right away, so only the scaled copy stays in
                    // memory.
                    bmp.recycle(); bmp = scaled
                }
                val loaded = bmp
                // The swap happens on the UI thread, in step with the click handlers that read
                // originalBitmap there.
                ui { originalBitmap?.recycle(); originalBitmap = loaded; status("AI 识别中...") }

                // 2. 换背景 + 美颜
                runPipeline(loaded)

            } catch (e: Exception) {
                ui { status("错误: ${e.message}"); progressBar.visibility = View.GONE }
            }
        }
    }

    // ─── 处理管线 ───
    private fun runPipeline(bmp: Bitmap) {
        // The toggles are read once per run, so flipping one mid-job takes effect on the next run.
        val useBeauty = beautyToggle.isChecked
        val useCloud = cloudToggle.isChecked
        // The job works on its own copy, since loading a new photo recycles the original.
        val src = bmp.copy(Bitmap.Config.ARGB_8888, false)

        if (useCloud) {
            runCloudPipeline(src, useBeauty)
        } else {
            runLocalPipeline(src, useBeauty)
        }
    }

    // ── 本地模式 ──
    private fun runLocalPipeline(bmp: Bitmap, useBeauty: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // One job at a time creates and uses the shared processor.
                val result = processorLock.withLock {
                    // The null check sits inside the lock, so two jobs cannot both create and
                    // initialize a processor.
                    if (processor == null) {
                        processor = SegmentationProcessor(requireActivity().applicationContext)
                        processor?.initialize()
                    }
                    processor?.process(bmp, bgColor, 6, 0.25f)
                }
                // A null from process, or a processor still null after setup, ends the job with a
                // retry message.
                if (result == null) {
                    ui { status("识别失败，请重试"); progressBar.visibility = View.GONE }
                    return@launch
                }
                // smoothSkin returns a new bitmap, so the unsmoothed one is freed; without
                // smoothing, result itself moves on.
                val final = if (useBeauty) { smoothSkin(result).also { result.recycle() } } else result
                val sized = cropToIdSize(final)
                // The comparison keeps final alive when cropToIdSize hands back the same object.
                if (final != sized) final.recycle()

                ui {
                    // A new pick leaves the previous result in place until this one replaces it.
                    val old = resultBitmap
                    resultBitmap = sized
                    imageView.setImageBitmap(sized)
                    // The old bitmap is freed only after the view shows the new one, so the
                    // ImageView never draws a recycled bitmap.
                    old?.recycle()
                    status("✅ 处理完成 (本地)")
                    progressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                ui { status("处理失败: ${e.message}"); progressBar.visibility = View.GONE }
            }
        }
    }

    // ── 云端模式 ──
    private fun runCloudPipeline(bmp: Bitmap, useBeauty: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                ui { status("☁️ 上传云端处理中...") }

                // A missing key stops the job before any upload; the device id is fetched first
                // either way.
                val token = LicenseManager.getActiveKey()
                val deviceId = LicenseManager.getDeviceId(requireActivity())

                if (token == null) {
                    ui { status("请先激活Pro会员"); progressBar.visibility = View.GONE }
                    return@launch
                }

                // The cloud path receives the colour and the credentials; a null result is
                // reported as a network failure.
                val result = MattingApiClient.matting(bmp, bgColor, token, deviceId)
                if (result == null) {
                    ui { status("云端处理失败，请检查网络"); progressBar.visibility = View.GONE }
                    return@launch
                }

                val final = if (useBeauty) { smoothSkin(result).also { result.recycle() } } else result
                val sized = cropToIdSize(final)
                if (final != sized) final.recycle()

                ui {
                    val old = resultBitmap
                    resultBitmap = sized
                    imageView.setImageBitmap(sized)
                    old?.recycle()
                    status("✅ 云端精修完成")
                    progressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                ui { status("云端失败: ${e.message}"); progressBar.visibility = View.GONE }
            }
        }
    }

    // ─── 重新处理 ───
    private fun reprocess() {
        // With no loaded photo the colour change is only stored and is used on the next pick.
        val bmp = originalBitmap ?: return
        // The old result leaves the screen and resultBitmap before it is freed, so nothing shows,
        // saves or prints a recycled bitmap while the new one is made.
        resultBitmap?.let { imageView.setImageBitmap(null); resultBitmap = null; it.recycle() }
        progressBar.visibility = View.VISIBLE
        status("切换中...")
        runPipeline(bmp)
    }

    // ─── 美颜（模糊图叠加磨皮） ───
    private fun smoothSkin(bmp: Bitmap): Bitmap {
        // 用模糊+原图叠加
        val blur = Bitmap.createScaledBitmap(bmp,
            bmp.width / 4, bmp.height / 4, true)  // 先缩小
        // Shrinking to a quarter and scaling back with filtering gives a cheap blur; for example,
        // a 400x600 input passes through 100x150. An input under 4 px on either side gives a zero
        // size, which createScaledBitmap rejects with an exception that the pipeline's catch
        // reports.
        val upBlur = Bitmap.createScaledBitmap(blur, bmp.width, bmp.height, true)
        blur.recycle()

        // 原图上半透明叠加模糊图 → 磨皮效果
        val result = bmp.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        // Alpha 80 of 255 lays the blur at about 31% opacity over a mutable copy, so the input
        // bitmap is left for the caller to free.
        val paint = Paint().apply { alpha = 80 }
        canvas.drawBitmap(upBlur, 0f, 0f, paint)
        upBlur.recycle()
        return result
    }

    // ─── 裁剪为标准尺寸 ───
    private fun cropToIdSize(bmp: Bitmap): Bitmap {
        val targetSize = sizes[selectedSizeIdx].first
        // The target's width over height; the crop keeps the image's full extent on the limiting
        // side and trims the other side.
        val targetRatio = targetSize[0].toFloat() / targetSize[1]
        val bmpRatio = bmp.width.toFloat() / bmp.height

        // Example: a 1024x768 image for 一寸 has ratio 1.33, above 295/413 ≈ 0.714, so it keeps
        // height 768 and width (768*0.714).toInt() = 548, starts at x = 238 and y = 0, and is then
        // scaled to 295x413.
        val (cropW, cropH) = if (bmpRatio > targetRatio) {
            val h = bmp.height; val w = (h * targetRatio).toInt(); w to h
        } else {
            val w = bmp.width; val h = (w / targetRatio).toInt(); w to h
        }

        val x = (bmp.width - cropW) / 2
        val y = (bmp.height - cropH) / 2
        // The clamps keep the rectangle inside the image if rounding pushes an edge past it.
        val cropped = Bitmap.createBitmap(bmp, x.coerceAtLeast(0), y.coerceAtLeast(0),
            cropW.coerceAtMost(bmp.width - x), cropH.coerceAtMost(bmp.height - y))
        // The output always has the exact target pixel size, and printLayout relies on that when
        // it tiles.
        val scaled = Bitmap.createScaledBitmap(cropped, targetSize[0], targetSize[1], true)
        cropped.recycle()
        return scaled
    }

    // ─── 保存结果 ───
    private fun saveResult() {
        val bmp = resultBitmap ?: run { status("请先处理照片"); return }
        try {
            val baos = ByteArrayOutputStream()
            // The JPEG is encoded once at quality 100, so the gallery write and the file fallback
            // both write the same bytes.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val bytes = baos.toByteArray(); baos.close()

            val fileName = "IDPhoto_${System.currentTimeMillis()}.jpg"

            // MediaStore
            try {
                val v = android.content.ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                    // RELATIVE_PATH is only set on Android Q and later, where MediaStore has that
                    // column; older versions use the default images location.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IDPhoto")
                }
                // A null insert becomes an exception, so that case falls through to the file
                // fallback with every other gallery failure.
                val u = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                    ?: throw java.io.IOException("相册不可用")
                requireActivity().contentResolver.openOutputStream(u)?.use { o -> o.write(bytes) }
                status("✅ 已保存到相册")
                Toast.makeText(requireActivity(), "证件照已保存", Toast.LENGTH_SHORT).show()
                return
            } catch (_: Exception) {}

            // File fallback
            val dir = File(requireActivity().filesDir, "IDPhoto")
            if (!dir.exists()) dir.mkdirs()
            FileOutputStream(File(dir, fileName)).use { it.write(bytes) }
            status("已保存到应用目录")
        } catch (e: Exception) {
            status("保存失败: ${e.message}")
        }
    }

    // ─── 六寸排版 ───
    private fun printLayout() {
        val bmp = resultBitmap ?: run { status("请先处理照片"); return }
        // The photo keeps the size it was made at, even if the spinner has changed since.
        val size = intArrayOf(bmp.width, bmp.height)
        val layoutW = 1800  // 6寸 @300dpi: 6*300=1800px
        val layoutH = 1200  // 4寸 @300dpi: 4*300=1200px

        // Integer division counts whole photos only: 一寸 at 295x413 gives 1800/295 = 6 columns and
        // 1200/413 = 2 rows, which is 12 photos, and the leftover margin stays white.
        val cols = layoutW / size[0]
        val rows = layoutH / size[1]

        val layout = Bitmap.createBitmap(layoutW, layoutH, Bitmap.Config.ARGB_8888)
        // The sheet is filled with white so the gaps around the tiles print as blank paper.
        layout.eraseColor(Color.WHITE)
        val canvas = Canvas(layout)

        for (r in 0 until rows) {
            for (c in 0 until cols) {
                // A null paint draws at native size, so each tile steps by the photo's size in
                // pixels.
                canvas.drawBitmap(bmp, (c * size[0]).toFloat(), (r * size[1]).toFloat(), null)
            }
        }

        try {
            val baos = ByteArrayOutputStream()
            layout.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val bytes = baos.toByteArray(); baos.close()
            // The sheet is freed once it is encoded and before the gallery write; if compress
            // throws, the catch reports it instead.
            layout.recycle()
            val fileName = "PrintLayout_${System.currentTimeMillis()}.jpg"
            val v = android.content.ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IDPhoto")
            }
            val u = requireActivity().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v)
                ?: throw java.io.IOException("相册不可用")
            requireActivity().contentResolver.openOutputStream(u)?.use { o -> o.write(bytes) }
            status("✅ 排版已保存 (${cols}x${rows}张)")
            Toast.makeText(requireActivity(), "排版完成，可直接冲洗", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            status("排版失败: ${e.message}")
        }
    }

    /**
     * Touches a view, so it is called from UI-thread code or through ui.
     */
    private fun status(msg: String) { statusText.text = msg }
    /**
     * Posts view updates from the IO jobs to the main thread.
     */
    private fun ui(block: () -> Unit) { requireActivity().runOnUiThread(block) }

    /**
     * This releases the processor and both bitmaps with the view, because the launched jobs are
     * cancelled with the same lifecycle. The fields are cleared, so a rebuilt view makes a new
     * processor and starts with no photo.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        processor?.close(); processor = null
        originalBitmap?.recycle(); originalBitmap = null
        resultBitmap?.recycle(); resultBitmap = null
    }
}

/*
 * Lets the user pick an image, apply one of six style effects to it, and save the styled result as
 * a JPEG. The image picker feeds loadImage, which decodes the image into originalBitmap and resets
 * any earlier result. Style buttons call applyStyle, which always works from originalBitmap off
 * the main thread, then stores resultBitmap and reveals the save button. saveResult writes
 * resultBitmap to app-private storage and then to the shared image collection, so a style must be
 * applied before anything can be saved. onDestroyView recycles both bitmaps.
 */
package com.evrezo.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.content.ContentValues

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.evrezo.R
import com.evrezo.ai.effects.StyleTransferProcessor
import com.evrezo.ai.effects.StyleTransferProcessor.Style

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DesignFragment : Fragment() {

    private lateinit var imagePreview: ImageView
    private lateinit var hintText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnSave: TextView

    /**
     * Styles are always computed from this source bitmap, never from resultBitmap, so switching
     * styles replaces the effect instead of stacking it.
     */
    private var originalBitmap: Bitmap? = null
    private var resultBitmap: Bitmap? = null
    private var currentStyle: StyleTransferProcessor.Style? = null

    /**
     * GetContent opens the system content picker. The uri is null when the user cancels, and then
     * nothing changes.
     */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { loadImage(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_design, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        imagePreview = view.findViewById(R.id.imagePreview)
        hintText = view.findViewById(R.id.hintText)
        progressBar = view.findViewById(R.id.progressBar)
        btnSave = view.findViewById(R.id.btnSave)

        // If the host activity is not a MainActivity, the cast yields null and the click does
        // nothing.
        view.findViewById<TextView>(R.id.designBackBtn)?.setOnClickListener {
            (requireActivity() as? MainActivity)?.switchToTab("home")
        }

        view.findViewById<TextView>(R.id.btnPickImage)?.setOnClickListener {
            pickImage.launch("image/*")
        }

        // Unlike the back and pick buttons, these lookups have no null check, so each of these six
        // ids must exist in fragment_design.
        setupStyleButton(view, R.id.styleSketch, Style.SKETCH)
        setupStyleButton(view, R.id.styleVintage, Style.VINTAGE)
        setupStyleButton(view, R.id.styleNeon, Style.NEON)
        setupStyleButton(view, R.id.styleOil, Style.OIL)
        setupStyleButton(view, R.id.styleWatercolor, Style.WATERCOLOR)
        setupStyleButton(view, R.id.styleCartoon, Style.CARTOON)

        btnSave.setOnClickListener { saveResult() }
    }

    private fun setupStyleButton(view: View, id: Int, style: Style) {
        view.findViewById<TextView>(id).setOnClickListener {
            applyStyle(style)
        }
    }

    /**
     * Decodes the image at full size. decodeStream returns null for data it cannot decode, and
     * that case only shows a toast.
     */
    private fun loadImage(uri: Uri) {
        try {
            val stream = requireActivity().contentResolver.openInputStream(uri)
            val bmp = BitmapFactory.decodeStream(stream)
            stream?.close()
            if (bmp != null) {
                originalBitmap = bmp
                // Clearing the old result and hiding the save button stops a result made from the
                // previous image from being saved after a new one loads.
                resultBitmap = null
                currentStyle = null
                imagePreview.setImageBitmap(bmp)
                imagePreview.visibility = View.VISIBLE
                hintText.visibility = View.GONE
                btnSave.visibility = View.GONE
                toast("图片已加载")
            } else {
                toast("无法加载图片")
            }
        } catch (e: Exception) {
            toast("加载失败: " + e.message)
        }
    }

    private fun applyStyle(style: Style) {
        val bmp = originalBitmap
        if (bmp == null) {
            toast("请先选择图片")
            return
        }

        // The preview is swapped for the progress bar until the coroutine finishes either way.
        progressBar.visibility = View.VISIBLE
        imagePreview.visibility = View.GONE

        // The view lifecycle scope is cancelled when the view is destroyed, so the UI updates
        // below never run against a destroyed view.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Dispatchers.Default keeps the CPU-heavy effect off the main thread. Execution
                // then resumes on the scope's main dispatcher for the view updates.
                val result = withContext(Dispatchers.Default) {
                    StyleTransferProcessor.apply(bmp, style)
                }
                resultBitmap = result
                currentStyle = style
                imagePreview.setImageBitmap(result)
                imagePreview.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                btnSave.visibility = View.VISIBLE
                toast(style.label + "风格已应用")
            } catch (e: Exception) {
                // On failure the preview comes back showing whatever it showed before, and the
                // save button's visibility is left as it was.
                progressBar.visibility = View.GONE
                imagePreview.visibility = View.VISIBLE
                toast("处理失败: " + e.message)
            }
        }
    }

    private fun saveResult() {
        val bmp = resultBitmap
        if (bmp == null) {
            toast("没有可保存的结果")
            return
        }

        // The millisecond timestamp gives each save a distinct name, and both copies use the same
        // name.
        val fileName = "AIStyle_" + System.currentTimeMillis() + ".jpg"

        // 先保存到应用目录
        var inAppDir = false
        // The app-private copy is written first. inAppDir records whether it succeeded so the
        // gallery branch can pick its fallback message.
        try {
            val dir = File(requireActivity().filesDir, "EvreZo")
            if (!dir.exists()) dir.mkdirs()
            FileOutputStream(File(dir, fileName)).use {
                // 95 is the JPEG quality on the 0–100 scale.
                bmp.compress(Bitmap.CompressFormat.JPEG, 95, it)
            }
            inAppDir = true
        } catch (e: Exception) {
            // Failure here is ignored; the gallery copy below is still attempted
        }

        // 再保存到系统相册
        try {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH is only supported from API 29 (Q). On older versions the entry
                // goes to MediaStore's default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EvreZo")
                }
            }
            val resolver = requireActivity().contentResolver
            val uri = resolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values
            )
            // insert returns null when no entry could be created, and then no bytes are written.
            uri?.let {
                val out = resolver.openOutputStream(it)
                out?.use { s -> bmp.compress(Bitmap.CompressFormat.JPEG, 95, s) }
            }
            if (uri != null) {
                toast("已保存到相册")
            } else {
                // Without a gallery entry, the message reports the app-private copy if that step
                // succeeded.
                toast(if (inAppDir) "已保存到应用目录" else "保存失败")
            }
        } catch (e: Exception) {
            toast(if (inAppDir) "已保存到应用目录" else "保存失败")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Either bitmap may be null here. recycle frees their pixel memory, and the fields are
        // cleared so a rebuilt view starts with no picture.
        originalBitmap?.recycle(); originalBitmap = null
        resultBitmap?.recycle(); resultBitmap = null
    }

    /**
     * requireActivity throws if the fragment is no longer attached to an activity.
     */
    private fun toast(msg: String) {
        Toast.makeText(requireActivity(), msg, Toast.LENGTH_SHORT).show()
    }
}

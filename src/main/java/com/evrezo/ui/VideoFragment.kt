/*
 * Lets the user pick one image, has the cloud turn it into a short MP4 and saves that video to the
 * device's movies. The picker's result starts startVideoGeneration, which decodes the image on the
 * IO dispatcher, waits for VideoApiClient.generate and then updates the status, preview and
 * progress views on the main thread. The binding exists only between onCreateView and
 * onDestroyView, so each callback reads it through a null check. saveVideoToGallery writes through
 * MediaStore first and falls back to a file in the public Movies folder.
 */
package com.evrezo.ui

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evrezo.api.VideoApiClient
import com.evrezo.databinding.FragmentVideoBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ─── 照片变视频 ───
 * 选一张照片 → 云端生成短视频 → 保存到相册 Movies
 */
class VideoFragment : Fragment() {
    private var binding: FragmentVideoBinding? = null

    /** Registered at construction, as the Activity Result API requires; a cancelled pick is null. */
    private val pickLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { startVideoGeneration(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FragmentVideoBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        b.videoBackBtn.setOnClickListener { (requireActivity() as? MainActivity)?.switchToTab("home") }
        b.videoPickBtn.setOnClickListener { pickLauncher.launch("image/*") }
    }

    private fun startVideoGeneration(uri: Uri) {
        // A pick result can arrive while there is no view; then nothing starts.
        val b = binding ?: return
        b.videoProgress.visibility = View.VISIBLE
        b.videoStatus.text = "🎬 正在生成视频..."
        // This scope belongs to the view's lifecycle, so the job is cancelled when the view is
        // destroyed and the captured b is not touched afterwards.
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                // Any failure to open or decode gives null, and generate then returns a failed
                // result instead of throwing here.
                try { requireActivity().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
            }
            val result = VideoApiClient.generate("product", "AI Camera Pro", "Photo to Video", "$9.90", bitmap)
            if (result.success && result.videoData != null) {
                val filename = saveVideoToGallery(result.videoData)
                b.videoStatus.text = "✅ 视频已保存到相册"
                // The size is truncated to whole KB: 150000 bytes shows as 146KB.
                b.videoPreview.text = "🎬 $filename\n${result.videoData.size / 1024}KB"
                Toast.makeText(requireActivity(), "视频已保存到相册/Movies", Toast.LENGTH_LONG).show()
            } else {
                b.videoStatus.text = "❌ Failed: ${result.error}"
            }
            // Reached on both success and failure.
            b.videoProgress.visibility = View.GONE
        }
    }

    override fun onDestroyView() { super.onDestroyView(); binding = null }
}

/** Saves an MP4 to the gallery's Movies and returns its file name. */
internal fun Fragment.saveVideoToGallery(videoData: ByteArray): String {
    // 保存到相册
    val filename = "MagicVideo_${System.currentTimeMillis()}.mp4"
    try {
        val values = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Video.Media.DISPLAY_NAME, filename)
            put(android.provider.MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            // Pending keeps the entry hidden while its bytes are written; it is cleared at the
            // update below.
            put(android.provider.MediaStore.Video.Media.IS_PENDING, 1)
        }
        val uri = requireActivity().contentResolver.insert(
            android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        // When insert returns null, nothing is written, yet the file name is still returned.
        uri?.let {
            requireActivity().contentResolver.openOutputStream(it)?.use { os -> os.write(videoData) }
            values.clear()
            values.put(android.provider.MediaStore.Video.Media.IS_PENDING, 0)
            requireActivity().contentResolver.update(it, values, null, null)
        }
    } catch (_: Exception) {
        // Reached on any exception in the MediaStore path; this direct write can itself throw to
        // the caller.
        val moviesDir = android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_MOVIES)
        java.io.File(moviesDir, filename).writeBytes(videoData)
    }
    return filename
}

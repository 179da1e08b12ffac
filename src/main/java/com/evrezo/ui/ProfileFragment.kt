/*
 * Fills the profile screen with a version label, free space on the data partition, VIP status and
 * a count of ID photos made. The count adds the entries of the app's private IDPhoto folder to
 * MediaStore rows whose names start with IDPhoto_. A back label asks the hosting MainActivity to
 * switch to home. The clear button deletes everything under the cache directory and then refreshes
 * the free-space text. Both helpers turn any exception into a fallback value.
 */
package com.evrezo.ui

import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.evrezo.R
import com.evrezo.vip.VipManager
import java.io.File

class ProfileFragment : Fragment() {
    /**
     * Inflated without attaching; the fragment manager attaches the view to the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_profile, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val versionText = view.findViewById<TextView>(R.id.profileVersion)
        val storageText = view.findViewById<TextView>(R.id.profileStorage)
        val tipText = view.findViewById<TextView>(R.id.profileTip)
        val vipText = view.findViewById<TextView>(R.id.profileVip)
        val clearBtn = view.findViewById<TextView>(R.id.profileClearCache)

        versionText.text = "版本 v1.1"
        storageText.text = "存储: ${getFreeSpace()}"
        // Read once when the view is created; MainActivity hides and shows this fragment instead
        // of recreating it, so the text does not refresh on later visits.
        val isVip = VipManager.isVip()
        vipText.text = if (isVip) "⭐ VIP会员" else "免费用户"
        // Non-VIP users keep the colour set by the layout.
        if (isVip) vipText.setTextColor(0xFFFFD700.toInt())

        val dir = File(requireActivity().filesDir, "IDPhoto")
        // A missing folder or a failed listing both count as 0. Subfolders are counted as entries
        // too. The ID photos saved to MediaStore, IdPhotoFragment's usual way, count as well.
        val count = (if (dir.exists()) dir.listFiles()?.size ?: 0 else 0) + savedIdPhotos()
        tipText.text = "已制作 $count 张证件照"

        // The ?. lets the layout omit this label, and the as? cast makes the click do nothing
        // under any other host.
        view.findViewById<TextView>(R.id.profileBackBtn)?.setOnClickListener {
            (requireActivity() as? MainActivity)?.switchToTab("home")
        }
        clearBtn.setOnClickListener {
            try {
                // Deletes the children of cacheDir, not the directory itself.
                requireActivity().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
                storageText.text = "存储: ${getFreeSpace()}"
                Toast.makeText(requireActivity(), "缓存已清除", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { Toast.makeText(requireActivity(), "清除失败", Toast.LENGTH_SHORT).show() }
        }
    }
    /** The IDPhoto_*.jpg rows in MediaStore; a failed query counts as 0. */
    private fun savedIdPhotos(): Int = try {
        // Only the row count is used, so the projection asks for _ID alone, and use closes the
        // cursor.
        requireActivity().contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.MediaColumns._ID), "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?",
            arrayOf("IDPhoto_%"), null)?.use { it.count } ?: 0
    } catch (e: Exception) { 0 }
    /**
     * Integer division truncates; for example, 5,368,709,120 available bytes / 1024 / 1024 gives
     * "5120MB 可用".
     */
    private fun getFreeSpace(): String = try {
        val s = StatFs(Environment.getDataDirectory().path)
        "${s.availableBytes / 1024 / 1024}MB 可用"
    } catch (e: Exception) { "未知" }
}

package com.evrezo.api

import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Photo to video in the cloud: the server turns one photo into a short MP4. */
object VideoApiClient {

    /** success with the MP4's bytes in videoData, or not with the reason in error. */
    class VideoResult(val success: Boolean, val videoData: ByteArray? = null, val error: String? = null)

    /**
     * Sends the photo with the template's texts; the network work runs on the IO dispatcher.
     * Nothing throws: a failure comes back as a result with success false.
     */
    suspend fun generate(template: String, title: String, subtitle: String, price: String, photo: Bitmap?): VideoResult =
        withContext(Dispatchers.IO) {
            try {
                if (photo == null) return@withContext VideoResult(false, error = "图片无效")
                val json = JSONObject().apply {
                    put("template", template)
                    put("title", title)
                    put("subtitle", subtitle)
                    put("price", price)
                    put("image", photo.toBase64Jpeg())
                }
                VideoResult(true, videoData = postJson("/video", json, timeoutMs = 120000))
            } catch (e: Exception) {
                VideoResult(false, error = e.message ?: "网络连接失败")
            }
        }
}

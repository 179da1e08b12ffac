package com.evrezo.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import org.json.JSONObject

/** Cloud matting for Pro users: the server puts the person on a new background colour. */
object MattingApiClient {
    private const val TAG = "MattingApi"

    /**
     * Blocks (callers run it on the IO dispatcher). Returns the picture on [bgColor], or null on
     * any failure.
     */
    fun matting(bitmap: Bitmap, bgColor: Int, token: String, deviceId: String): Bitmap? = try {
        val json = JSONObject().apply {
            put("key", token)
            put("machine_id", deviceId)
            put("bg_color", String.format("#%06X", bgColor and 0xFFFFFF))
            put("image", bitmap.toBase64Jpeg())
        }
        val png = postJson("/matting", json)
        BitmapFactory.decodeByteArray(png, 0, png.size)
    } catch (e: Exception) {
        Log.e(TAG, "Matting failed", e)
        null
    }
}

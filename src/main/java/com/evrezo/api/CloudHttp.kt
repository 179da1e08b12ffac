package com.evrezo.api

import android.graphics.Bitmap
import android.util.Base64
import com.evrezo.utils.LicenseManager
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POSTs [json] to the cloud server (the same one as LicenseManager) and returns the response body.
 * A reply outside 2xx throws an IOException carrying the server's message.
 */
internal fun postJson(path: String, json: JSONObject, timeoutMs: Int = 60000): ByteArray {
    val conn = URL("${LicenseManager.serverUrl()}$path").openConnection() as HttpURLConnection
    try {
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = timeoutMs
        conn.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
        val responseCode = conn.responseCode
        if (responseCode in 200..299) return conn.inputStream.use { it.readBytes() }
        val err = try { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() } catch (_: Exception) { null }
        val msg = try { JSONObject(err ?: "{}").let { it.optString("message", it.optString("error", "")) } } catch (_: Exception) { "" }
        throw IOException(msg.ifEmpty { "服务器错误 $responseCode" })
    } finally {
        conn.disconnect()
    }
}

/** The picture as a base64 JPEG, the form in which the cloud takes pictures. */
internal fun Bitmap.toBase64Jpeg(): String {
    val out = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG, 92, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

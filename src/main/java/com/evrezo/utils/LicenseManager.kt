/*
 * Stores and checks a license activation for this device in private shared preferences. init must
 * run before isActivated or a successful activate touches the preferences; getActiveKey alone
 * returns null while they are unset. activate posts the trimmed code and a device id to the
 * server's /activate endpoint on a background thread and saves both on success. isActivated then
 * requires the saved device id to match the current one, so saved data copied to another device
 * reads as not activated.
 */
package com.evrezo.utils

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import com.evrezo.ui.ActivateActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object LicenseManager {

    const val SERVER_URL = "http://203.0.113.10:7890"
    /** System property that points the app at another server (tests and the start use it). */
    const val SERVER_PROPERTY = "evrezo.server"
    private const val PREFS_NAME = "aicp_license"
    private const val KEY_CODE = "active_code"
    private const val KEY_DEVICE = "device_id"

    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Takes the first 16 characters of ANDROID_ID, or the literal "unknown" when it is null, so
     * all devices without an id share one value.
     */
    fun getDeviceId(ctx: Context): String {
        val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        return (aid ?: "unknown").take(16)
    }

    /** The server in use: the [SERVER_PROPERTY] setting when given, else [SERVER_URL]. */
    fun serverUrl(): String = System.getProperty(SERVER_PROPERTY) ?: SERVER_URL

    fun getActiveKey(): String? = if (!::prefs.isInitialized) null else prefs.getString(KEY_CODE, null)

    fun isActivated(ctx: Context): Boolean {
        if (prefs.getString(KEY_CODE, null) == null) return false
        val cachedDevice = prefs.getString(KEY_DEVICE, null)
        // A stored code with a null or different device id yields false.
        return cachedDevice == getDeviceId(ctx)
    }

    fun isPro(ctx: Context): Boolean = isActivated(ctx)

    fun showUpgradeDialog(ctx: Context) {
        AlertDialog.Builder(ctx)
            .setTitle("✨ Pro 专属功能")
            .setMessage("解锁全部30款贴纸 | 6款滤镜 | 证件照 | 3D拍照\n永久买断仅需 ¥9.9")
            .setPositiveButton("立即升级") { _, _ ->
                ctx.startActivity(Intent(ctx, ActivateActivity::class.java))
            }
            .setNegativeButton("稍后再说", null)
            .show()
    }

    /**
     * The callback runs on the worker thread, so callers that touch views must switch threads
     * themselves.
     */
    fun activate(ctx: Context, code: String, callback: (Boolean, String) -> Unit) {
        Thread {
            try {
                val deviceId = getDeviceId(ctx)
                val json = JSONObject().apply {
                    put("key", code.trim())
                    put("machine_id", deviceId)
                }
                val url = URL("${serverUrl()}/activate")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.outputStream.write(json.toString().toByteArray(Charsets.UTF_8))
                // Reading responseCode sends the request. Error bodies come from errorStream, and
                // when that is missing a JSON message carrying the status code is built so the
                // parse below still works.
                val responseCode = conn.responseCode
                val responseText = if (responseCode in 200..299) {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                } else {
                    val err = try { conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText() } catch (_: Exception) { null }
                    err ?: """{"message":"服务器错误 $responseCode"}"""
                }
                val result = JSONObject(responseText)
                // Only success true saves the code. The failure text falls back from message to
                // error to a fixed default, and a body that is not JSON throws and reaches the
                // network-failure message.
                if (result.optBoolean("success", false)) {
                    prefs.edit().putString(KEY_CODE, code.trim()).putString(KEY_DEVICE, deviceId).apply()
                    callback(true, "激活成功 ✅")
                } else {
                    val msg = result.optString("message", result.optString("error", "激活码无效"))
                    callback(false, msg)
                }
            } catch (e: Exception) {
                callback(false, "网络连接失败，请检查网络后重试")
            }
        }.start()
    }
}

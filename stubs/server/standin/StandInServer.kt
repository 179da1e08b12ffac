/*
 * A STAND-IN for the app's licence and cloud server, which can't be had here (tests and the start only).
 * It answers on 127.0.0.1 with what the app's clients expect, computed from each request:
 *   POST /activate  always refuses (no key is ever accepted): {"success": false, "message": ...}
 *   POST /video     a short MP4 (a slow zoom over the uploaded photo), made with JCodec
 *   POST /matting   the photo as PNG, pixels close to the mean colour of its border set to bg_color
 * Errors are a 4xx/5xx with {"message": ...}. It sets nothing global: point the app at start()'s URL.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.jcodec.api.awt.AWTSequenceEncoder
import org.json.JSONObject
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.abs

class StandInServer {
    private var server: HttpServer? = null

    /** Binds a free loopback port and returns the base URL, e.g. http://127.0.0.1:41234. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/activate") { ex -> handle(ex) { activate(it) } }
        s.createContext("/video") { ex -> handle(ex) { video(it) } }
        s.createContext("/matting") { ex -> handle(ex) { matting(it) } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() { server?.stop(0); server = null }

    private class Reply(val code: Int, val type: String, val body: ByteArray)
    private class Refusal(val code: Int, message: String) : Exception(message)

    private fun json(code: Int, o: JSONObject) = Reply(code, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun handle(ex: HttpExchange, route: (JSONObject) -> Reply) {
        val reply = try {
            if (ex.requestMethod != "POST") throw Refusal(405, "只接受 POST")
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            route(try { JSONObject(body) } catch (e: Exception) { throw Refusal(400, "请求不是 JSON") })
        } catch (e: Refusal) {
            json(e.code, JSONObject().put("message", e.message))
        } catch (e: Exception) {
            json(500, JSONObject().put("message", "服务器内部错误: $e"))
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun activate(req: JSONObject): Reply {
        val key = req.optString("key").trim()
        val msg = if (key.isEmpty()) "激活码为空" else "激活码无效：$key"
        return json(200, JSONObject().put("success", false).put("message", msg))
    }

    private fun photo(req: JSONObject): BufferedImage {
        val data = req.optString("image")
        if (data.isEmpty()) throw Refusal(400, "缺少图片")
        val bytes = try { Base64.getDecoder().decode(data) } catch (e: IllegalArgumentException) { throw Refusal(400, "图片不是 base64") }
        return ImageIO.read(ByteArrayInputStream(bytes)) ?: throw Refusal(400, "图片无法解码")
    }

    /** About 1.5 s at 10 fps: the photo, scaled to at most 160 px wide (even sizes), zooming in slowly to 1.2x. */
    private fun video(req: JSONObject): Reply {
        val src = photo(req)
        val w = (minOf(160, src.width) / 2 * 2).coerceAtLeast(2)
        val h = (src.height * w / src.width / 2 * 2).coerceAtLeast(2)
        val file = File.createTempFile("standin", ".mp4")
        try {
            val enc = AWTSequenceEncoder.createSequenceEncoder(file, 10)
            val frames = 15
            for (i in 0 until frames) {
                val zoom = 1.0 + 0.2 * i / frames
                val cw = (src.width / zoom).toInt(); val ch = (src.height / zoom).toInt()
                val x = (src.width - cw) / 2; val y = (src.height - ch) / 2
                val frame = BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR)
                val g = frame.createGraphics()
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                g.drawImage(src, 0, 0, w, h, x, y, x + cw, y + ch, null)
                g.dispose()
                enc.encodeImage(frame)
            }
            enc.finish()
            return Reply(200, "video/mp4", file.readBytes())
        } finally {
            file.delete()
        }
    }

    /** The background is what is close (sum of channel differences < 90) to the mean colour of the border. */
    private fun matting(req: JSONObject): Reply {
        if (req.optString("key").isBlank()) throw Refusal(401, "需要激活码")
        val bg = try { Integer.parseInt(req.optString("bg_color").removePrefix("#"), 16) } catch (e: NumberFormatException) { throw Refusal(400, "bg_color 应为 #RRGGBB") }
        val src = photo(req)
        val w = src.width; val h = src.height
        var r = 0L; var g = 0L; var b = 0L; var n = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (x != 0 && y != 0 && x != w - 1 && y != h - 1) continue
            val p = src.getRGB(x, y)
            r += p shr 16 and 255; g += p shr 8 and 255; b += p and 255; n++
        }
        val mr = (r / n).toInt(); val mg = (g / n).toInt(); val mb = (b / n).toInt()
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val p = src.getRGB(x, y)
            val d = abs((p shr 16 and 255) - mr) + abs((p shr 8 and 255) - mg) + abs((p and 255) - mb)
            out.setRGB(x, y, if (d < 90) bg else p)
        }
        val png = ByteArrayOutputStream().also { ImageIO.write(out, "png", it) }.toByteArray()
        return Reply(200, "image/png", png)
    }
}

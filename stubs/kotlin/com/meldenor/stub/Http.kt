// Part of the replacement of the streaming service's API server (see ApiServer.kt): request
// reading, the JSON envelope, and files served with HTTP range requests (the media for libVLC,
// the update installer).
package com.meldenor.stub

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The server's JSON: the client's own DTOs, every field written, missing fields read as null. */
val stubJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
    coerceInputValues = true
}

/** A refused call: answered as `{ok:false, error:{code, message}}` with [status]. */
class Failure(val status: Int, val code: String, message: String) : Exception(message)

fun fail(status: Int, code: String, message: String): Nothing = throw Failure(status, code, message)

/** One request: its query parameters and body text. */
class Call(val exchange: HttpExchange, val body: String) {
    val method: String = exchange.requestMethod
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { p -> p.substringBefore('=').let(::decode) to p.substringAfter('=', "").let(::decode) }
    val platform: String = exchange.requestHeaders.getFirst("X-App-Platform") ?: "pc"

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun int(name: String): Int = query[name]?.toIntOrNull() ?: fail(400, "BAD_REQUEST", "الطلب ناقص: $name")

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
}

/** The JSON body as [T], the client's request DTO. */
inline fun <reified T> Call.read(): T = try {
    stubJson.decodeFromString<T>(body.ifBlank { "{}" })
} catch (e: IllegalArgumentException) {
    fail(400, "BAD_REQUEST", "طلب غير صالح.")
}

fun okEnvelope(data: JsonElement): JsonObject = buildJsonObject {
    put("ok", true)
    put("data", data)
}

fun errorEnvelope(code: String, message: String): JsonObject = buildJsonObject {
    put("ok", false)
    put("error", buildJsonObject { put("code", code); put("message", message) })
}

fun HttpExchange.sendJson(status: Int, body: JsonElement) = sendText(status, body.toString(), "application/json; charset=utf-8")

fun HttpExchange.sendText(status: Int, text: String, type: String) {
    val bytes = text.toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/**
 * Serves [file] whole (200) or the one byte range asked for (206 with Content-Range; 416 past the
 * end), so a player can seek. HEAD answers the headers only.
 */
fun HttpExchange.sendFile(file: File) {
    if (!file.isFile) return sendJson(404, errorEnvelope("NOT_FOUND", "الملف غير موجود."))
    val length = file.length()
    responseHeaders.set("Content-Type", contentType(file.name))
    responseHeaders.set("Accept-Ranges", "bytes")
    val range = requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
    var start = 0L
    var end = length - 1
    var status = 200
    if (range != null) {
        val (a, b) = range.destructured
        if (a.isEmpty()) {
            start = (length - (b.toLongOrNull() ?: 0)).coerceAtLeast(0)
        } else {
            start = a.toLong()
            if (b.isNotEmpty()) end = minOf(b.toLong(), length - 1)
        }
        if (start >= length || start > end) {
            responseHeaders.set("Content-Range", "bytes */$length")
            sendResponseHeaders(416, -1)
            return close()
        }
        status = 206
        responseHeaders.set("Content-Range", "bytes $start-$end/$length")
    }
    val count = end - start + 1
    if (requestMethod == "HEAD") {
        responseHeaders.set("Content-Length", count.toString())
        sendResponseHeaders(status, -1)
        return close()
    }
    sendResponseHeaders(status, count)
    try {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (n < 0) break
                responseBody.write(buf, 0, n)
                left -= n
            }
        }
    } catch (_: IOException) {
        // The player closed the connection to seek elsewhere.
    } finally {
        close()
    }
}

private fun contentType(name: String) = when (name.substringAfterLast('.').lowercase()) {
    "mp4" -> "video/mp4"
    "mkv" -> "video/x-matroska"
    "srt" -> "application/x-subrip; charset=windows-1256"
    else -> "application/octet-stream"
}

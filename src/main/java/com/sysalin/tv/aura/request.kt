/*
 * Fetches an arena API path over HTTP and returns the body as JSON. It throws on a non-200 status,
 * a non-JSON content type or an oversized body, and the finally block disconnects the connection
 * on every path.
 */
package com.sysalin.tv.aura

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

private fun request(path: String): JSONObject {
        val connection = (URL("https://sports-api.example/v1/arena/$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 5_000; readTimeout = 10_000
        }
        try {
            if (connection.responseCode != 200) {
                // 404 and 503 get their own message, distinct from other non-200 codes.
                throw IOException(if (connection.responseCode == 503 || connection.responseCode == 404) "Arena necesita activar el servidor deportivo." else "No pudimos actualizar la agenda.")
            }
            // A missing content type becomes empty, so it fails this check.
            if (!(connection.contentType.orEmpty()).contains("application/json", true)) throw IOException("Arena necesita publicar el servidor deportivo.")
            val bytes = connection.inputStream.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // Limits the response body to 4,000,000 bytes.
                    check(out.size() + read <= 4_000_000)
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
            // Decodes as UTF-8 whatever charset the content type names.
            return JSONObject(String(bytes, Charsets.UTF_8))
        } finally { connection.disconnect() }
    }

/*
 * Exchanges an eight-digit code for service credentials by posting it to an HTTPS endpoint and
 * turning the JSON reply into an AuraSession. configured() gates redeem before any network call.
 * The base address must parse as an https URI with a host, and with no user info, query or
 * fragment. redeem then checks the code, sends it, caps and validates the reply, and reports every
 * rejection as an IllegalArgumentException carrying a user-facing message.
 */
package com.sysalin.tv.aura

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object CodeAccess {
    /**
     * Any parse exception from URI is caught and reported as not configured.
     */
    fun configured(): Boolean = runCatching {
        val uri = URI("")
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null
    }.getOrDefault(false)

    suspend fun redeem(code: String): AuraSession = withContext(Dispatchers.IO) {
        if (!configured()) throw IllegalArgumentException("El ingreso por código todavía no está activado.")
        require(code.matches(Regex("[0-9]{8}"))) { "Introduce los ocho dígitos." }
        val endpoint = "".trimEnd('/') + "/v1/redeem"
        val connection = (URI(endpoint).toURL().openConnection() as HttpURLConnection).apply {
            connectTimeout = 7_000
            readTimeout = 7_000
            // Redirects are not followed, so a 3xx reply falls through to the non-200 rejection
            // below.
            instanceFollowRedirects = false
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Cache-Control", "no-store")
        }
        try {
            connection.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalArgumentException(if (connection.responseCode == 429) "Demasiados intentos. Espera unos minutos." else "Código incorrecto, usado o vencido. Solicita otro.")
            }
            val body = connection.inputStream.use { input ->
                ByteArrayOutputStream().also { out ->
                    val buffer = ByteArray(1024)
                    // At most 8193 bytes are read. After eight full 1024-byte reads the size is
                    // 8192, so the next read is limited to one byte. If that byte arrives, a size
                    // of 8193 ends the loop and the size check below rejects the body.
                    while (out.size() <= 8192) {
                        val read = input.read(buffer, 0, minOf(buffer.size, 8193 - out.size()))
                        if (read < 0) break
                        out.write(buffer, 0, read)
                    }
                }.toByteArray()
            }
            if (body.size > 8192) throw IllegalArgumentException("Respuesta de activación inválida.")
            JSONObject(body.toString(Charsets.UTF_8)).let {
                val serviceId = it.optInt("service", -1)
                val email = it.optString("user")
                val password = it.optString("password")
                // Absent fields read as -1 or blank, so a reply missing service, user or password
                // fails here too.
                if (!AuraServices.valid(serviceId) || email.isBlank() || password.isBlank() || email.length > 200 || password.length > 200) {
                    throw IllegalArgumentException("Respuesta de activación inválida.")
                }
                AuraSession(serviceId, email, password)
            }
        } finally {
            connection.disconnect()
        }
    }
}

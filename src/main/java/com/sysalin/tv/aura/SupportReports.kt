/*
 * Keeps support reports as a JSON array in private shared preferences and posts them one at a time
 * to a support endpoint over HTTPS. report() builds a row or reuses a recent matching one, saves
 * it, then tries to send it at once; flush() retries unsent rows in order. Both run on the IO
 * dispatcher under the same mutex, so each read, change and save of the stored queue is serialized
 * within one instance. A row is marked received only after send() accepts the server's receipt,
 * and pruned() later drops received rows older than a day.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class SupportReports(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("aura_support_v1", Context.MODE_PRIVATE)
    /**
     * The installation id is created once and committed, so later instances reuse the same value.
     */
    private val installation = prefs.getString("installation", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("installation", it).commit()
    }
    private val gate = Mutex()

    /**
     * A missing or unparsable stored queue is treated as empty instead of failing.
     */
    private fun rows(): JSONArray = try { JSONArray(prefs.getString("queue", "[]")) } catch (_: Exception) { JSONArray() }

    suspend fun report(
        session: AuraSession,
        item: AuraCatalog.Item?,
        diagnostic: String
    ): Boolean = withContext(Dispatchers.IO) {
        gate.withLock {
            val queue = rows()
            val now = System.currentTimeMillis()
            // Reuse a report for the same service and item created within the last five minutes
            val duplicate = (0 until queue.length()).mapNotNull { queue.optJSONObject(it) }.firstOrNull {
                it.optInt("service") == session.service &&
                    it.optString("item_id") == (item?.id ?: "") &&
                    now - it.optLong("created_at") < 5 * 60 * 1000L
            }
            // A reused row is kept as stored, so the new diagnostic text is not recorded.
            val row = duplicate ?: JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("installation", installation)
                .put("service", session.service)
                .put("item_id", item?.id ?: "")
                .put("item_type", item?.type ?: "live")
                .put("title", SupportPolicy.clean(item?.title ?: "Sin reproducción activa", 160))
                .put("diagnostic", SupportPolicy.clean(diagnostic, 2048))
                .put("device", SupportPolicy.clean(Build.MANUFACTURER + " " + Build.MODEL, 120))
                .put("android", Build.VERSION.SDK_INT)
                .put("version", "0.174.0-beta")
                .put("created_at", now)
                .put("received", false)
            if (duplicate == null) {
                // The 40-row cap and the failed commit both throw IllegalStateException out of
                // report() instead of returning false.
                check(queue.length() < 40) { "Hay demasiados reportes pendientes. Intenta más tarde." }
                queue.put(row)
                check(prefs.edit().putString("queue", queue.toString()).commit()) {
                    "No se pudo guardar el reporte."
                }
            }
            // A reused row that was already received returns true without being sent again.
            if (row.optBoolean("received")) return@withLock true
            val sent = send(row)
            if (sent) {
                // The row is the same object held in queue, either appended above or found there,
                // so this flag is already in queue when it is pruned and saved.
                row.put("received", true)
                check(prefs.edit().putString("queue", pruned(queue, now).toString()).commit())
            }
            sent
        }
    }

    private fun pruned(queue: JSONArray, now: Long): JSONArray = JSONArray().also { next ->
        for (index in 0 until queue.length()) {
            val row = queue.optJSONObject(index) ?: continue
            // Unsent rows are always kept, and received rows are kept only for 24 hours after
            // created_at; e.g. a received row created 25 hours ago is dropped.
            if (!row.optBoolean("received") || now - row.optLong("created_at") < 24 * 60 * 60 * 1000L) {
                next.put(row)
            }
        }
    }

    suspend fun flush(): Boolean = withContext(Dispatchers.IO) {
        gate.withLock {
            val queue = rows()
            for (index in 0 until queue.length()) {
                // Cancellation is checked between sends, so a cancelled flush stops before the
                // next network call.
                currentCoroutineContext().ensureActive()
                val report = queue.optJSONObject(index)
                if (report == null || report.optBoolean("received")) continue
                // The first failure stops the loop so later rows wait; rows already marked in this
                // pass are still saved below.
                if (!send(report)) break
                report.put("received", true)
            }
            // The result is only whether this save succeeded, so it can be true even when a send
            // failed.
            prefs.edit().putString("queue", pruned(queue, System.currentTimeMillis()).toString()).commit()
        }
    }

    private suspend fun send(report: JSONObject): Boolean {
        currentCoroutineContext().ensureActive()
        val endpoint = URI("https://support-reports.example")
        // Rejects an endpoint that is not https, has no host, or carries credentials, a query or a
        // fragment, before any connection opens.
        if (endpoint.scheme != "https" || endpoint.host == null || endpoint.userInfo != null ||
            endpoint.query != null || endpoint.fragment != null
        ) return false
        var connection: HttpURLConnection? = null
        return try {
            connection = URI(endpoint.toString().trimEnd('/') + "/v1/reports").toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 6_000
            connection.readTimeout = 6_000
            // Redirects are not followed, so a 3xx reply fails the status check.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            // Parsing a copy means removing received does not change the stored row.
            val payload = JSONObject(report.toString()).apply { remove("received") }
                .toString().toByteArray(Charsets.UTF_8)
            // Oversized payloads fail before any bytes are written, and finally still disconnects.
            if (payload.size > 12_000) return false
            connection.outputStream.use { it.write(payload) }
            if (connection.responseCode !in 200..299) return false
            // Read at most one byte past the limit so oversized bodies can be rejected
            val body = connection.inputStream.use { stream ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // E.g. a 5000-byte body stops after 4097 bytes and is then rejected by the 4096
                // check.
                while (output.size() < 4_097) {
                    val read = stream.read(buffer, 0, minOf(buffer.size, 4_097 - output.size()))
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // A success status alone is not enough; SupportPolicy.receipt must also accept the
            // body for this report id.
            body.size <= 4_096 && SupportPolicy.receipt(String(body, Charsets.UTF_8), report.getString("id"))
        } catch (e: CancellationException) { throw e } catch (_: Exception) { false } finally {
            connection?.disconnect()
        }
    }
}

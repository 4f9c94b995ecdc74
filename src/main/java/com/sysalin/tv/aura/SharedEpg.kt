/*
 * Keeps a per-key cache of programme guide rows that each service publishes, so another service
 * showing the same channel can reuse them. publish merges this service's public rows into one JSON
 * file per key, named by the key's SHA-256 hex digest, under a services map keyed by service id.
 * rows gathers every other service's stored rows plus rows from bundled asset files listed in an
 * index. A single lock in the companion serialises file access and the index cache across all
 * instances. The enabled preference, true by default, turns both off.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class SharedEpg(private val context: Context, private val service: Int) {
    private val prefs: SharedPreferences = context.getSharedPreferences("aura_shared_epg_v1", Context.MODE_PRIVATE)
    private val dir = File(context.filesDir, "epg-shared-v1")
    fun enabled() = prefs.getBoolean("enabled", true)
    fun enable(value: Boolean) { prefs.edit().putBoolean("enabled", value).apply() }
    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

    fun publish(item: AuraCatalog.Item, category: String, rows: List<JSONObject>, now: Long) {
        if (!enabled()) return
        // An empty key from SharedEpgPolicy means the item cannot be shared, so nothing is
        // written.
        val key = SharedEpgPolicy.key(item, category).ifEmpty { return }
        val public = SharedEpgPolicy.publicRows(rows, service, now).ifEmpty { return }
        synchronized(lock) {
            runCatching {
                dir.mkdirs()
                val file = File(dir, "${hash(key)}.json")
            // A missing or unparsable file starts over with a fresh root holding the key and an
            // empty services map.
            val root = runCatching {
                JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
            }.getOrDefault(JSONObject().put("key", key).put("services", JSONObject()))
            // The file is only changed when it belongs to this exact key; otherwise publish
            // returns without writing.
            if (root.optString("key") != key) return
            val services = root.optJSONObject("services") ?: JSONObject().also { root.put("services", it) }
            val old = services.optJSONArray(service.toString())
            val existing = buildList {
                repeat(min(old?.length() ?: 0, 64)) { old?.optJSONObject(it)?.let(::add) }
            }
            // Only the first 64 stored rows are read and the merge is also capped at 64, so one
            // service's list stays bounded.
            val merged = EpgHistory.choose(public, existing, now).take(64)
            services.put(service.toString(), JSONArray().apply { merged.forEach(::put) })
            val bytes = root.toString().toByteArray()
            // Files over 262144 bytes (256 KiB) are not written, leaving the previous version in
            // place.
            if (bytes.size <= 262144) {
                val atomic = AtomicFile(file)
                val stream = atomic.startWrite()
                // On a failed write, failWrite drops the partial file and the error is rethrown to
                // the outer runCatching, which swallows it.
                runCatching { stream.write(bytes); atomic.finishWrite(stream) }.onFailure { atomic.failWrite(stream); throw it }
                // Keep only the 200 most recently modified shared entries.
                dir.listFiles()?.filter { it.extension == "json" }
                    ?.sortedByDescending { it.lastModified() }?.drop(200)?.forEach(File::delete)
            }
            }
        }
    }

    fun rows(item: AuraCatalog.Item, category: String, now: Long): List<JSONObject> {
        if (!enabled()) return emptyList()
        val key = SharedEpgPolicy.key(item, category).ifEmpty { return emptyList() }
        val result = mutableListOf<JSONObject>()
        synchronized(lock) {
            runCatching {
                val file = File(dir, "${hash(key)}.json")
                // A missing file has length 0 and passes this check; opening it then throws, which
                // runCatching swallows, so result stays empty.
                if (file.length() <= 262144) {
            val root = JSONObject(AtomicFile(file).openRead().bufferedReader().use { it.readText() })
            if (root.optString("key") == key) {
                val services = root.optJSONObject("services") ?: JSONObject()
                AuraServices.ids().forEach { sibling ->
                    if (sibling != service) services.optJSONArray(sibling.toString())?.let { old ->
                        repeat(min(old.length(), 64)) { old.optJSONObject(it)?.let(result::add) }
                    }
                }
            }
                }
            }
        }
        runCatching {
            val bundled = synchronized(lock) {
                bundledIndex ?: JSONObject(context.assets.open("research-epg/shared-index.json")
                    .bufferedReader().use { it.readText() }).also { bundledIndex = it }
            }
            val files = bundled.optJSONArray(key) ?: return result
            repeat(min(files.length(), 6)) { fileIndex ->
                val name = files.optString(fileIndex)
                // Only names in the same hex-digest form as published files are opened.
                if (!Regex("[a-f0-9]{64}\\.json").matches(name)) return@repeat
                val file = context.assets.open("research-epg/$name").bufferedReader().use { JSONObject(it.readText()) }
                val source = file.optInt("service", -1)
                if (source != service && AuraServices.valid(source)) {
                    val rows = file.optJSONArray("programs") ?: return@repeat
                    result += SharedEpgPolicy.publicRows(List(min(rows.length(), 80)) { rows.optJSONObject(it) }.filterNotNull(), source, now)
                }
            }
        }
        return result
    }

    companion object {
        private val lock = Any()
        private var bundledIndex: JSONObject? = null
    }
}

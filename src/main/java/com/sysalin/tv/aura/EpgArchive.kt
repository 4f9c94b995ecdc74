/*
 * Keeps a small per-session archive of EPG history rows as JSON files in app storage, with one
 * file per item and assignment. Saving filters rows through SharedEpgPolicy.archiveRows, writes
 * them atomically, then prunes old files; loading reads back at most 80 objects through
 * EpgHistory.real. Both paths cap files at 256 KiB and swallow errors.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Small capped on-device archive of EPG history rows. */
internal class EpgArchive(context: Context, session: AuraSession) {
    /**
     * Hashing service and user gives each account its own folder.
     */
    private val directory = File(context.filesDir, "epg-history/${hash("${session.service}:${session.user}")}")

    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }

    private fun file(item: AuraCatalog.Item, assignment: String): File =
        File(directory, hash("${item.id}:${item.title}:${item.category}:${item.epgId}:$assignment") + ".json")

    fun load(item: AuraCatalog.Item, assignment: String): List<JSONObject> = try {
        val source = file(item, assignment)
        if (source.length() > 256 * 1024) {
            emptyList()
        } else {
            val text = AtomicFile(source).openRead().bufferedReader().use { it.readText() }
            val array = JSONArray(text)
            EpgHistory.real((0 until minOf(array.length(), 80)).mapNotNull { array.optJSONObject(it) })
        }
    } catch (_: Exception) {
        emptyList()
    }

    fun save(item: AuraCatalog.Item, rows: List<JSONObject>, assignment: String) {
        // When no rows survive the policy, nothing is written and the existing file stays.
        val kept = SharedEpgPolicy.archiveRows(rows, System.currentTimeMillis() / 1000).takeIf(List<JSONObject>::isNotEmpty) ?: return
        try {
            directory.mkdirs()
            val array = JSONArray()
            kept.forEach(array::put)
            val bytes = array.toString().toByteArray()
            if (bytes.size > 256 * 1024) return
            val target = file(item, assignment)
            val atomic = AtomicFile(target)
            val output = atomic.startWrite()
            try {
                output.write(bytes)
                atomic.finishWrite(output)
            } catch (exception: Exception) {
                // Discards the partial write; the rethrow reaches the outer catch.
                atomic.failWrite(output)
                throw exception
            }
            // Keeps the 300 most recently modified files, including this one.
            directory.listFiles()?.filter { it.extension == "json" }?.sortedByDescending { it.lastModified() }?.drop(300)?.forEach(File::delete)
        } catch (_: Exception) {
        }
    }
}

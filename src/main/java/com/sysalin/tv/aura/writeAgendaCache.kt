/*
 * Writes agenda JSON to a temp file, renames it over the cache file, then prunes stale agenda
 * files.
 */
package com.sysalin.tv.aura

import android.content.Context
import java.io.File
import org.json.JSONObject

fun writeAgendaCache(c: Context, day: String, sport: String, j: JSONObject) {
        val file = ArenaData.file(c, day, sport)
        val temporary = File("${file.path}.tmp")
        temporary.writeText(j.toString())
        // If the rename fails, the temp file is discarded.
        if (!temporary.renameTo(file)) temporary.delete()
        // Cutoff is 4 × 24 × 60 × 60 × 1000 = 345,600,000 ms.
        c.cacheDir.listFiles()?.filter { it.name.startsWith("arena-agenda-") && System.currentTimeMillis() - it.lastModified() > 4 * 24 * 60 * 60 * 1000L }?.forEach(File::delete)
    }

/*
 * Looks up a day-and-sport snapshot in memory first, else parses its cache file or the day-only
 * file, returning null if either step fails.
 */
package com.sysalin.tv.aura

import android.content.Context
import org.json.JSONObject

fun readCachedSnapshot(c: Context, day: String, sport: String): ArenaSnapshot? = ArenaData.memory["$day:$sport"]
        ?: runCatching {
            val file = ArenaData.file(c, day, sport)
            ArenaData.parse(JSONObject((if (file.exists()) file else ArenaData.file(c, day)).readText()), true)
        }.getOrNull()

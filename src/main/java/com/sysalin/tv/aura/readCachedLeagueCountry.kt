/*
 * Reads the saved country and savedAt time, or null if reading or parsing fails.
 */
package com.sysalin.tv.aura

import java.io.File
import org.json.JSONObject

fun readCachedLeagueCountry(f: File) = runCatching { JSONObject(f.readText()).let { it.optLong("savedAt") to it.optString("country") } }.getOrNull()

/*
 * Writes country and savedAt as JSON, with failures returned inside a Result.
 */
package com.sysalin.tv.aura

import java.io.File
import org.json.JSONObject

fun saveLeagueCountry(f: File, country: String, at: Long) = runCatching { f.writeText(JSONObject().put("country", country).put("savedAt", at).toString()) }

package com.sysalin.tv.aura

import java.io.File

import org.json.JSONObject

// Guarda JSON del equipo en cache local con marca de tiempo
internal fun saveTeamCache(file: File, json: JSONObject): Result<Unit> = runCatching {
    // Mutates the caller's JSON with savedAt; write errors become failed Result.
    file.writeText(json.put("savedAt", System.currentTimeMillis()).toString())
}

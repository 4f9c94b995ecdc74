package com.sysalin.tv.aura

import java.io.File

import org.json.JSONObject

// Lee JSON del equipo desde cache local
internal fun readTeamCache(file: File): JSONObject? = runCatching {
    // Missing, unreadable or malformed files yield null instead of throwing.
    JSONObject(file.readText())
}.getOrNull()

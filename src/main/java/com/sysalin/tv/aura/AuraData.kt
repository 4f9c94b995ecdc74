package com.sysalin.tv.aura

import org.json.JSONObject

/**
 * Extensiones compartidas sobre datos JSON.
 */
fun JSONObject.clean(key: String): String = optString(key).takeIf { it != "null" }.orEmpty()

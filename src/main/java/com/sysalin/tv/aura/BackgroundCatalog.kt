package com.sysalin.tv.aura

import android.content.Context
import android.net.Uri
import org.json.JSONObject

object BackgroundCatalog {
    @Volatile private var data: Map<String, CountryPhoto>? = null
    /**
     * Parses once and caches the result; a read or parse failure caches an empty map, which is not
     * retried.
     */
    @Synchronized fun rows(c: Context): Map<String, CountryPhoto> = data ?: runCatching {
        val o = JSONObject(c.assets.open("aura_backgrounds.json").bufferedReader().use { it.readText() })
        val hosts = listOf("upload.wikimedia.org", "thumb.wikimedia.org", "aura-preview.example")
        o.keys().asSequence().mapNotNull { code ->
            val v = o.optJSONObject(code) ?: return@mapNotNull null
            val url = v.optString("url")
            val uri = Uri.parse(url)
            // Drops entries whose url is not https on a listed host, along with non-object values.
            if (uri.scheme != "https" || uri.host !in hosts) return@mapNotNull null
            code to CountryPhoto(
                code,
                url,
                v.optString("article"),
                v.optString("author"),
                v.optString("license"),
                v.optString("source"),
                v.optString("licenseUrl"),
            )
        }.toMap()
    }.getOrDefault(emptyMap()).also { data = it }
    fun lookup(c: Context, key: String) = rows(c)[key]
}

/*
 * Fetches one page of trending titles for a media type and time window, with a 4 s connect timeout
 * and a 6 s read timeout.
 */
package com.sysalin.tv.aura

import org.json.JSONObject

internal suspend fun trendingJson(
    media: String,
    window: String,
    page: Int,
): JSONObject = TmdbMetadata.get(
    "trending/$media/$window?page=$page",
    connectMs = 4000,
    readMs = 6000,
)

/*
 * Groups one client's key, id, version, user agent, context map and integer priority.
 */
package com.sysalin.tv.aura.trailer

internal data class YouTubeClient(
    val key: String,
    val id: String,
    val version: String,
    val userAgent: String,
    val context: Map<String, Any>,
    val priority: Int,
)

package com.sysalin.tv.aura.trailer

/**
 * A resolved trailer ready to play. [videoUrl] is always set; [audioUrl] is set only when the
 * video has a separate audio stream.
 */
data class TrailerPlaybackSource(
    val videoUrl: String,
    val audioUrl: String? = null,
)

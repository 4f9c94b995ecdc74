package com.sysalin.tv.aura.trailer

/**
 * One stream a player answer offers. [score] ranks quality within its group (height and frame
 * rate for video, bitrate for audio); [priority] is the answering client's, lower first.
 */
internal data class StreamCandidate(
    val url: String,
    val ext: String,
    val codecs: String,
    val width: Int,
    val height: Int,
    val fps: Int,
    val audioLanguage: String,
    val isDefaultAudioTrack: Boolean,
    val hasN: Boolean,
    val priority: Int,
    val score: Long,
)

/** The delivery shapes a trailer can be played from, in the order they are tried. */
internal enum class PlaybackSourceKind { ADAPTIVE, HLS_MANIFEST, PROGRESSIVE }

/** Every client was asked to sign in, which a fresh watch config usually clears. */
internal class StaleConfigException : Exception("sign in required")

/** YouTube answered HTTP 429. */
internal class RateLimitedException(message: String) : Exception(message)

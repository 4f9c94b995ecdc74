@file:JvmName("VideoDecoderSupportKt")

package com.sysalin.tv.aura.trailer

import androidx.media3.common.MimeTypes

/** Matches the `codecs="..."` value in a video mime type. */
private val CODECS_PARAM_REGEX = Regex("""codecs="([^"]+)"""", RegexOption.IGNORE_CASE)

/**
 * Returns the trimmed quoted value, e.g. `video/mp4; codecs="avc1.4d401f"` gives "avc1.4d401f", or
 * null when absent or blank.
 */
fun videoCodecsParam(formatMimeType: String): String? =
    CODECS_PARAM_REGEX.find(formatMimeType)?.groupValues?.getOrNull(1)?.trim()
        ?.takeIf { it.isNotEmpty() }

/** Maps a video `vcodec` string (e.g. av01.0.09M.08) to its Media3 sample MIME type, or null. */
fun videoCodecMimeType(codecs: String): String? {
    val codec = codecs.trim().lowercase()
    return when {
        codec.startsWith("av01") -> MimeTypes.VIDEO_AV1
        // Both spellings are needed because "vp09" does not start with "vp9".
        codec.startsWith("vp09") || codec.startsWith("vp9") -> MimeTypes.VIDEO_VP9
        codec.startsWith("avc1") -> MimeTypes.VIDEO_H264
        codec.startsWith("hev1") || codec.startsWith("hvc1") -> MimeTypes.VIDEO_H265
        else -> null
    }
}

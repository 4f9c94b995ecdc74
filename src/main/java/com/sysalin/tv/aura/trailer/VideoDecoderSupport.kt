package com.sysalin.tv.aura.trailer

import android.content.Context
import androidx.media3.common.Format
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import java.util.concurrent.ConcurrentHashMap

/** Whether the device has a decoder for a stream's reported [codecs]/[width]/[height]/[fps]. */
object VideoDecoderSupport {
    private val cache = ConcurrentHashMap<String, Boolean>()
    /** Media3's format check needs a context; the trailer player sets the application's. */
    lateinit var context: Context

    fun canDecode(codecs: String, width: Int, height: Int, fps: Int): Boolean {
        // Every parameter is in the key, so the same codec at another size or frame rate is
        // checked separately.
        val key = "$codecs|$width|$height|$fps"
        cache[key]?.let { return it }
        val mimeType = videoCodecMimeType(codecs)
        // Be permissive for codecs we don't recognize so unknown labels are never wrongly filtered.
        val supported = if (mimeType == null) {
            true
        } else {
            val format = Format.Builder()
                .setSampleMimeType(mimeType)
                .setCodecs(codecs)
                .apply {
                    // Non-positive sizes or rates are left unset, so the check then ignores them.
                    if (width > 0 && height > 0) setWidth(width).setHeight(height)
                    if (fps > 0) setFrameRate(fps.toFloat())
                }
                .build()
            try {
                MediaCodecUtil.getDecoderInfos(mimeType, false, false)
                    .any { it.isFormatSupported(context, format) }
            } catch (_: Exception) {
                // A failed decoder query counts as supported, matching unknown codecs.
                true
            }
        }
        // When two threads race, both return whichever result was stored first.
        return cache.putIfAbsent(key, supported) ?: supported
    }
}

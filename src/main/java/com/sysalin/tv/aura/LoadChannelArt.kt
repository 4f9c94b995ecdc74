/*
 * Chooses between a channel's logo and a catalog alternative by decoding both through
 * ChannelArt.decode and comparing LogoQuality scores over their pixels.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.graphics.Bitmap

// The channel's own logo is preferred. The catalog's art for the EPG id is
// tried only when the own logo is missing or needs an alternative, and is
// used only if it scores higher.
internal suspend fun loadChannelArt(context: Context, art: String, epgId: String): Bitmap? {
    val primary = ChannelArt.decode(context, art)
    // A missing primary scores -1, so any decoded alternative that scores 0 or more wins.
    val primaryScore = primary?.let { qualityOf(it) } ?: -1
    val usePrimary = primary != null &&
        !LogoQuality.needsAlternative(primaryScore, primary.width, primary.height)
    if (usePrimary || epgId.isBlank()) return primary
    val alternative = ChannelArt.catalog(context)[epgId.trim()] ?: return primary
    // The same URL would decode the same image, so the second decode is skipped.
    if (alternative == art) return primary
    val swap = ChannelArt.decode(context, alternative) ?: return primary
    // A tie keeps the primary.
    return if (qualityOf(swap) > primaryScore) swap else primary
}

private fun qualityOf(bitmap: Bitmap): Int {
    val px = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return LogoQuality.score(px, bitmap.width, bitmap.height)
}

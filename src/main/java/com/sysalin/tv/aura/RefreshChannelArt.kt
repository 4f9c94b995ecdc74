/*
 * Empties both disk caches used for channel art, and leaves the in-memory bitmap cache alone.
 */
package com.sysalin.tv.aura

import android.content.Context
import java.io.File

// Deletes the cached logo catalog and all cached art files.
internal suspend fun refreshChannelArt(context: Context) {
    File(context.cacheDir, "channel-logos-v2.json").delete()
    File(context.cacheDir, "channel-art").listFiles()?.forEach { it.delete() }
}

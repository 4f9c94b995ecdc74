/*
 * Turns a logo URL into a trimmed bitmap, caching its raw bytes on disk under a SHA-256 hex name
 * of the URL. The bytes are decoded at no more than about 512 pixels per side, passed through
 * LogoPixels.clean, cropped to visible pixels and put in ChannelArt.cache under the URL. Any
 * failure gives null, but coroutine cancellation is rethrown.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

internal suspend fun decodeChannelArt(context: Context, url: String): Bitmap? {
    return try {
        val dir = File(context.cacheDir, "channel-art").apply { mkdirs() }
        // The hex digest is a 64-character file name, whatever characters the URL holds.
        val key = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Disk copies younger than a day are reused; stale or missing ones are
        // fetched again and overwritten.
        val file = File(dir, key)
        val data = if (file.exists() && System.currentTimeMillis() - file.lastModified() < 86400000L) {
            file.readBytes()
        } else {
            val fetched = ChannelArt.fetch(url, 1500000)
            // The count is taken before the new file is written, so with 121 files present the 30
            // oldest go and the new file makes 92.
            val count = dir.listFiles()?.size ?: 0
            // Keeps the folder bounded: past 120 files, the 30 oldest are deleted.
            if (count > 120) {
                dir.listFiles().orEmpty()
                    .sortedBy { it.lastModified() }
                    .take(30)
                    .forEach { it.delete() }
            }
            file.writeBytes(fetched)
            fetched
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // The bounds-only pass reads the size without allocating pixels, and data that cannot be
        // decoded stops here.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) return null
        val opts = BitmapFactory.Options()
        // inSampleSize starts at 0, read as 1, and doubles until both sides fit: 1600x900 needs 4,
        // giving 400x225.
        while (bounds.outWidth / opts.inSampleSize.coerceAtLeast(1) > 512 ||
            bounds.outHeight / opts.inSampleSize.coerceAtLeast(1) > 512
        ) {
            opts.inSampleSize = if (opts.inSampleSize < 1) 2 else opts.inSampleSize * 2
        }
        val source = BitmapFactory.decodeByteArray(data, 0, data.size, opts) ?: return null
        val w = source.width
        val h = source.height
        val px = IntArray(w * h)
        source.getPixels(px, 0, w, 0, 0, w, h)
        val cleaned = LogoPixels.clean(px, w, h)
        val cleanedBitmap = Bitmap.createBitmap(cleaned, w, h, Bitmap.Config.ARGB_8888)
        // Trim to the bounding box of pixels with alpha above 32.
        var minX = w; var minY = h; var maxX = 0; var maxY = 0
        for (y in 0 until h) {
            for (x in 0 until w) {
                if ((cleaned[y * w + x] ushr 24) > 32) {
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }
        // If no pixel passes, or the box is a single row or column, the whole cleaned bitmap is
        // kept.
        val bounded = if (minX < maxX && minY < maxY) {
            Bitmap.createBitmap(cleanedBitmap, minX, minY, maxX - minX + 1, maxY - minY + 1)
        } else {
            cleanedBitmap
        }
        ChannelArt.cache.put(url, bounded)
        bounded
    } catch (e: CancellationException) {
        // Rethrown so the caller's coroutine still stops instead of receiving null.
        throw e
    } catch (_: Exception) {
        null
    }
}

/*
 * Downloads or reuses one region's gzip-compressed XMLTV guide and returns the region, the guide
 * and a stale flag. Concurrent callers share a Semaphore that limits how many fetches run at once,
 * and an AtomicInteger that the progress messages read. Every parse runs under
 * ExternalEpg.parseGate, so only one guide is decoded at a time.
 */
package com.sysalin.tv.aura

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

// Fetches one region's guide. On failure it falls back to the cached copy, if any, and marks the result as stale.
internal suspend fun fetchEpgGuide(
    network: Semaphore,
    completed: AtomicInteger,
    epg: ExternalEpg,
    name: String,
    region: String,
    progress: suspend (String) -> Unit,
    force: Boolean,
    now: Long,
    url: String
): Triple<String, XmlTvGuide?, Boolean> {
    try {
        network.withPermit {
            progress("Actualizando $region · ${completed.get()}/4")
            val cache = File(epg.context.cacheDir, "epg-$name")
            // A cache modified within 21_600_000 ms (six hours) is reused unless force is set: a
            // file that is 5 hours old is read, and one that is 7 hours old is fetched again.
            val guide = if (!force && cache.exists() && now - cache.lastModified() <= 21_600_000L) {
                ExternalEpg.parseGate.withLock { FileInputStream(cache).use { file -> GZIPInputStream(file).use { XmlTvGuide.read(it, now / 1000) } } }
            } else {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 8_000
                connection.readTimeout = 15_000
                // Downloading into a separate .part file keeps a partial or broken download from
                // overwriting the last good cache.
                val temporary = File(epg.context.cacheDir, "epg-$name.part")
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("La fuente EPG no respondió")
                    connection.inputStream.use { input ->
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(32 * 1024)
                            var total = 0
                            while (true) {
                                // Checking before each 32 KiB read lets a cancelled coroutine stop
                                // in the middle of a download.
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // The limit counts compressed bytes: 25_165_824 is 24 × 1024 ×
                                // 1024, so a 24 MiB body passes and one more byte throws.
                                if (total > 25_165_824) throw IOException("Guía comprimida demasiado grande")
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                    // The rename runs only after the parse returns, so the cache is replaced only
                    // by a file that parsed without throwing.
                    ExternalEpg.parseGate.withLock { FileInputStream(temporary).use { file -> GZIPInputStream(file).use { XmlTvGuide.read(it, now / 1000) } } }
                        .also { if (!temporary.renameTo(cache)) throw IOException("No se pudo guardar la guía") }
                } finally {
                    connection.disconnect()
                    temporary.delete()
                }
            }
            completed.incrementAndGet()
            progress("Guías revisadas: ${completed.get()}/4")
            return Triple(region, guide, false)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        completed.incrementAndGet()
        val cache = File(epg.context.cacheDir, "epg-$name")
        val guide = try {
            // This reads the cache with the earlier of now and the file's modification time, both
            // in seconds.
            if (cache.exists()) ExternalEpg.parseGate.withLock { FileInputStream(cache).use { file -> GZIPInputStream(file).use { XmlTvGuide.read(it, minOf(now / 1000, cache.lastModified() / 1000)) } } }
            else null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (fallbackError: Exception) {
            null
        }
        // The guide is null when no cache exists or the cache fails to parse.
        return Triple(region, guide, true)
    }
}

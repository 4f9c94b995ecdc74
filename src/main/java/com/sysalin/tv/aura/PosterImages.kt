/*
 * Keeps one shared Coil image loader with an 8 MiB memory cache and a 32 MiB disk cache, builds
 * 240×360 poster requests, and preloads posters for catalog rows. The loader is built lazily, and
 * every caller gets the same instance. warm waits for RemoteMotion to go idle, then loads posters
 * for up to 24 rows, with at most two in flight. prime runs warm on eight rows and stops after 220
 * ms.
 */
package com.sysalin.tv.aura

import android.content.Context
import coil3.ImageLoader
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.ImageRequest
import coil3.size.Scale
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import okio.Path.Companion.toOkioPath

/** A small disk-backed Coil cache for low-resolution Aura posters. */
internal object PosterImages {
    /**
     * Volatile so the unlocked read in loader sees an instance that another thread published.
     */
    @Volatile private var instance: ImageLoader? = null
    /**
     * Two permits cap warm at two concurrent poster loads across all callers.
     */
    private val gate = Semaphore(2)

    fun loader(context: Context): ImageLoader {
        instance?.let { return it }
        return synchronized(this) {
            // This second check inside the lock stops two threads that both saw null from each
            // building a loader.
            instance?.let { return@synchronized it }
            ImageLoader.Builder(context.applicationContext)
                .memoryCache { MemoryCache.Builder().maxSizeBytes(8L * 1024 * 1024).build() }
                .diskCache {
                    DiskCache.Builder()
                        .directory(File(context.cacheDir, "aura-posters-v1").toOkioPath())
                        .maxSizeBytes(32L * 1024 * 1024)
                        .build()
                }
                .build()
                .also { instance = it }
        }
    }

    fun request(context: Context, url: String): ImageRequest =
        ImageRequest.Builder(context)
            .data(PosterRequestPolicy.thumbnail(url))
            .size(240, 360)
            .scale(Scale.FILL)
            .build()

    suspend fun warm(context: Context, rows: List<AuraCatalog.Item>) {
        RemoteMotion.awaitIdle()
        // supervisorScope keeps one failed child from cancelling the other rows' loads.
        supervisorScope {
            rows.take(24).map { item ->
                async {
                    // A blank cached English-edition poster falls through to item.art.
                    val poster = EnglishEditions.cached(item)?.poster?.takeIf { it.isNotBlank() } ?: item.art
                    if (poster.isBlank()) return@async
                    gate.withPermit {
                        // Load failures are ignored; cancellation still propagates.
                        try {
                            loader(context).execute(request(context, poster))
                        } catch (e: CancellationException) {
                            // Rethrown so that cancelling the caller, for example when prime times
                            // out, stops loads instead of hitting the generic catch.
                            throw e
                        } catch (e: Exception) {
                            Unit
                        }
                    }
                }
            }.awaitAll()
        }
    }

    /** A bounded pass over the first rows that gives up after 220 ms. */
    suspend fun prime(context: Context, rows: List<AuraCatalog.Item>) = withTimeoutOrNull(220L) {
        // On timeout this returns null rather than throwing.
        warm(context, rows.take(8))
    }
}

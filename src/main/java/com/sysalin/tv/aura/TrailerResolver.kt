/*
 * Fetches a trailer playback source by passing a YouTube watch URL built from a video key to the
 * in-app extractor, requesting 720.
 */
package com.sysalin.tv.aura

import com.sysalin.tv.aura.trailer.InAppYouTubeExtractor
import com.sysalin.tv.aura.trailer.TrailerPlaybackSource
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object TrailerResolver {
    private val extractor = InAppYouTubeExtractor()
    private val mutex = Mutex()

    /**
     * The mutex makes concurrent callers wait, so only one extraction runs at a time.
     */
    suspend fun resolve(key: String): TrailerPlaybackSource? = mutex.withLock {
        extractor.extractPlaybackSource("https://www.youtube.com/watch?v=$key", 720)
    }
}

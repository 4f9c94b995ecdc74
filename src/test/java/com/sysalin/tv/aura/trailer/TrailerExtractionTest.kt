package com.sysalin.tv.aura.trailer

import androidx.test.core.app.ApplicationProvider
import com.sysalin.tv.aura.StandInCodecs
import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The extractor against the YouTube stand-in: refusals, the stale-config retry and the 429 gate. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TrailerExtractionTest {
    @Before fun setUp() {
        StubServer.ensureStarted()
        // The trailer player sets the context and the device has an H.264 decoder.
        StandInCodecs.register()
        VideoDecoderSupport.context = ApplicationProvider.getApplicationContext()
    }

    private fun watch(key: String) = "https://www.youtube.com/watch?v=$key"

    /** A sign-in answer for a visitor id of another page is retried once with a fresh watch config. */
    @Test fun signInRefusalsRetryWithAFreshConfig() = runBlocking {
        val extractor = InAppYouTubeExtractor()
        // The HLS key first, so the stale key is asked with that page's visitor id.
        val hls = extractor.extractPlaybackSource(watch("aVpT3kQm9Wc"), 720)
        assertTrue(hls!!.videoUrl.endsWith("/api/manifest/hls_variant/id/aVpT3kQm9Wc/file/index.m3u8"))
        val stale = extractor.extractPlaybackSource(watch("bR7nLx2Ys0E"), 720)
        assertTrue(stale!!.videoUrl.contains("itag=160") && stale.audioUrl!!.contains("itag=139"))
        // Refused again after the fresh config: no source, and no pause either.
        assertNull(extractor.extractPlaybackSource(watch("cH4wZq8Uj1K"), 720))
        assertFalse(extractor.rateLimitGate.isBlocked())
    }

    /** One client's player request refused with HTTP 400 leaves the other client's streams. */
    @Test fun oneClientsRefusalKeepsTheOthersStreams() = runBlocking {
        val source = InAppYouTubeExtractor().extractPlaybackSource(watch("fN8kRt5Wb2Q"), 720)
        assertTrue(source!!.videoUrl.contains("itag=160") && source.audioUrl!!.contains("itag=139"))
    }

    /** HTTP 429 pauses every extraction for the gate's first window, one minute. */
    @Test fun rateLimitPausesExtraction() = runBlocking {
        val extractor = InAppYouTubeExtractor()
        assertNull(extractor.extractPlaybackSource(watch("dT6pMv3Ng5R"), 720))
        assertTrue(extractor.rateLimitGate.isBlocked())
        assertTrue(extractor.rateLimitGate.remainingMs() in 55_000L..YouTubeRateLimitGate.BASE_COOLDOWN_MS)
        // A key that resolves otherwise is skipped while the pause lasts.
        assertNull(extractor.extractPlaybackSource(watch("eK2sWd7Yb4N"), 720))
        assertNotNull(InAppYouTubeExtractor().extractPlaybackSource(watch("eK2sWd7Yb4N"), 720))
    }
}

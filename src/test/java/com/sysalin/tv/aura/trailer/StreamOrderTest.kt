package com.sysalin.tv.aura.trailer

import androidx.test.core.app.ApplicationProvider
import com.sysalin.tv.aura.StandInCodecs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** How stream candidates are ranked and which video candidates count as playable. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class StreamOrderTest {
    private fun candidate(
        name: String, ext: String = "mp4", codecs: String = "avc1.4d401f", height: Int = 720, language: String = "",
        default: Boolean = true, hasN: Boolean = false, priority: Int = 0, score: Long = 0,
    ) = StreamCandidate(name, ext, codecs, height * 16 / 9, height, 30, language, default, hasN, priority, score)

    @Test fun ranksCandidatesAndKeepsDecodableVideo() {
        val extractor = InAppYouTubeExtractor()
        val order = PriorityComparator(HasNComparator(ContainerPreferenceComparator(
            ScoreDescendingComparator(DefaultAudioFirstComparator(EnglishFirstComparator<StreamCandidate>())), extractor)))
        val ranked = listOf(
            candidate("es-default", language = "es", score = 900),
            candidate("en-US-dub", language = "en-US", default = false, score = 900),
            candidate("EN-low", language = "EN", score = 100),
            candidate("en-webm", ext = "webm", language = "en", score = 500),
            candidate("en-mp4-n", language = "en", score = 500, hasN = true),
            candidate("en-mp4-p1", language = "en", score = 500, priority = 1),
            candidate("en-mp4-p0", language = "en", score = 500),
        ).shuffled().sortedWith(order).map { it.url }
        // English before other languages, the default track first, then the higher score, MP4
        // before WebM, streams without the n parameter, and the lower client priority.
        assertEquals(listOf("en-mp4-p0", "en-mp4-p1", "en-mp4-n", "en-webm", "EN-low", "en-US-dub", "es-default"), ranked)

        // Only H.264 has a (stand-in) decoder here: VP9 is dropped, unknown codec labels are kept.
        StandInCodecs.register()
        VideoDecoderSupport.context = ApplicationProvider.getApplicationContext()
        val playable = PlayableVideoFilter(extractor)(listOf(
            candidate("avc"), candidate("vp9", ext = "webm", codecs = "vp09.00.40.08"), candidate("unknown", codecs = "xyz1"),
        ))
        assertEquals(listOf("avc", "unknown"), playable.map { it.url })
    }
}

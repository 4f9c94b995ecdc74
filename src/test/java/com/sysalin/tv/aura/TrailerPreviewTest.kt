package com.sysalin.tv.aura

import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.sysalin.tv.stubs.StubServer
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A title's trailer key resolves through the YouTube stand-in and the preview plays its media. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [StandInTextureView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrailerPreviewTest {
    @get:Rule val rule = createComposeRule()

    @Test fun previewPlaysTheTrailer() {
        StubServer.ensureStarted()
        StandInCodecs.register()
        val library = AuraLibrary(ApplicationProvider.getApplicationContext(), AuraSession(1, "demo", "demo1234"))
        val movie = JSONObject().put("info", JSONObject().put("youtube_trailer", "eK2sWd7Yb4N"))
        var playing = false
        rule.setContent { TrailerPreview(movie, "", library, allowed = true, onPlayback = { playing = it }) }
        // The player runs on the device clock, which moves as the main looper idles forward.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); playing }
        rule.onNodeWithText("Tráiler · sonido activado").assertExists()
    }
}

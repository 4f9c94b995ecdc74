package com.sysalin.tv.aura

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** A movie's details resolve its trailer key through the YouTube stand-in and the preview plays its media. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = [StandInTextureView::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrailerPreviewTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        rule.waitUntil(20_000) { shown(text) }
        rule.onAllNodesWithText(text).onFirst().performClick()
        rule.waitForIdle()
    }

    @Test fun detailsPlayTheTrailer() {
        standIns()
        StandInCodecs.register()
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(AuraSession(1, "demo", "demo1234")) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        click("Películas")
        click("Estrenos")
        click("El origen")
        // The player runs on the device clock, which moves as the main looper idles forward.
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); shown("Tráiler · sonido activado") }
        // Still so a second on: the first audio callbacks are not the last word.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
        assertTrue(shown("Tráiler · sonido activado"))
    }
}

package com.sysalin.tv.aura

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The TMDB screens from a movie's details, against the portal and metadata-worker stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class TmdbTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    // Catalog snapshots other tests left (one drops a title on purpose) would stand in for the portal's list.
    @Before fun server() {
        StubServer.ensureStarted()
        RuntimeEnvironment.getApplication().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    private fun wait(text: String, substring: Boolean = false) =
        rule.waitUntil(40000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Signs in, opens "Películas" → "Estrenos" → "El origen": its details show "Más como esta · TMDB". */
    private fun openInception() {
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(session) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
        repeat(2) {
            rule.runOnIdle {
                rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
                rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
            }
        }
        wait("Estrenos")
        rule.onNodeWithText("Estrenos").performClick()
        wait("El origen")
        rule.onAllNodesWithText("El origen").onFirst().performClick()
        wait("Más como esta · TMDB")
        // The shelf has loaded (the chips below it stay put from here on).
        rule.waitUntil(20000) { count("Buscando títulos relacionados en tu lista…") == 0 }
        rule.waitForIdle()
    }

    /** The recommendations the catalog has are on the shelf; the explorer lists all, linked ones "En tu lista". */
    @Test fun recommendationsAndExplorer() {
        openInception()
        // The shelf holds only titles the portal has: Oppenheimer is TMDB's alone.
        assertEquals(0, count("Oppenheimer"))
        rule.onNodeWithText("Explorar recomendaciones").performScrollTo().performClick()
        wait("Oppenheimer")
        wait("Matrix")
        rule.waitUntil(10000) { count("En tu lista") > 0 }
        // A title the portal has opens its details.
        rule.onAllNodesWithText("Interestelar").fetchSemanticsNodes().size.let { before ->
            rule.onAllNodesWithText("Interestelar")[before - 1].performClick()
        }
        // Its own details: "Más como esta" of Interestelar has El origen, not Matrix.
        rule.waitUntil(20000) { count("Explorar TMDB") == 0 && count("Matrix") == 0 && count("El origen") > 0 }
    }

    /** A title the portal lacks opens its public sheet: TMDB's data, and no match in the catalog. */
    @Test fun publicTitleSheet() {
        openInception()
        rule.onNodeWithText("Explorar recomendaciones").performScrollTo().performClick()
        wait("Oppenheimer")
        rule.onNodeWithText("Oppenheimer").performClick()
        wait("La historia del físico", substring = true)
        wait("No encontramos coincidencias por ID, nombre y año", substring = true)
    }

    /** "Próximas películas": releases after today from MX, US, ES or GB, in date order. */
    @Test fun upcomingMovies() {
        openInception()
        rule.onNodeWithText("Explorar recomendaciones").performScrollTo().performClick()
        wait("Próximas películas")
        rule.onNodeWithText("Próximas películas").performClick()
        wait("La última estación")
        rule.onNodeWithText("Horizonte rojo").assertExists()
        assertEquals(0, count("Kioto nocturno"))
    }
}

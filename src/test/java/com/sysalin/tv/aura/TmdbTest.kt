package com.sysalin.tv.aura

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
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

    private fun signIn() {
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(session) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
    }

    /** Signs in, opens "Películas" → "Estrenos" → "El origen": its details show "Más como esta · TMDB". */
    private fun openInception() {
        signIn()
        repeat(2) {
            rule.runOnIdle {
                rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
                rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
            }
        }
        wait("Estrenos")
        // The folder is chosen again when its list has not come after a while (a click can land while the page settles).
        var clicked = 0L
        rule.waitUntil(60000) {
            if (count("El origen") == 0 && System.currentTimeMillis() - clicked > 8000) {
                clicked = System.currentTimeMillis()
                rule.onNodeWithText("Estrenos").performClick()
            }
            count("El origen") > 0
        }
        rule.onAllNodesWithText("El origen").onFirst().performClick()
        wait("Más como esta · TMDB")
        // The shelf has loaded (the chips below it stay put from here on).
        rule.waitUntil(20000) { count("Buscando títulos relacionados en tu lista…") == 0 }
        rule.waitForIdle()
    }

    /**
     * One walk (each walk through the catalog page costs a folder load): the shelf holds only titles the portal has;
     * the explorer lists TMDB's recommendations, and one the portal lacks opens its public sheet with TMDB's data and
     * no match in the catalog. Which rows link depends on the titles loaded so far: TmdbRulesTest checks linking.
     */
    @Test fun recommendationsExplorerAndPublicSheet() {
        openInception()
        assertEquals(0, count("Oppenheimer"))
        rule.onNodeWithText("Explorar recomendaciones").performScrollTo().performClick()
        wait("Oppenheimer")
        rule.onNodeWithText("Oppenheimer").performClick()
        wait("No encontramos coincidencias por ID, nombre y año", substring = true)
        wait("La historia del físico", substring = true)
    }

    /** From Home's shelf, the explorer lists TMDB's animated films by genre, then the titles of an actor found by name. */
    @Test fun explorerFiltersByGenreAndActor() {
        fun inSheet(text: String) = hasText(text) and hasAnyAncestor(isDialog())
        fun sheetCount(text: String) = rule.onAllNodes(inSheet(text)).fetchSemanticsNodes().size
        fun click(text: String) = wait(text).also { rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick) }
        signIn()
        // Home's shelves come in above TMDB's as they load (pushing it out of the list), so both are waited for first.
        val home = rule.onAllNodes(hasScrollToNodeAction()).onFirst()
        rule.waitUntil(40000) {
            listOf("AURA · Recién agregadas", "AURA · Series para descubrir").all { runCatching { home.performScrollToNode(hasText(it)) }.isSuccess }
        }
        home.performScrollToNode(hasText("Explorar tendencias"))
        click("Explorar tendencias")
        click("Filtros avanzados")
        click("Todos los géneros ▾")
        click("Animación")
        click("Buscar en mi lista")
        wait("Editar filtros")
        // The list shows a row at a time: the most popular animated film first, the other further down.
        rule.waitUntil(40000) { sheetCount("Coco") > 0 }
        rule.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Coco"))).performScrollToNode(hasText("Toy Story"))
        click("Por actor")
        click("Nombre del actor o actriz")
        rule.onNode(hasSetTextAction()).performTextReplacement("keanu")
        rule.onNode(inSheet("Buscar")).performSemanticsAction(SemanticsActions.OnClick)
        click("Buscar actor")
        click("Keanu Reeves")
        rule.waitUntil(40000) { sheetCount("Matrix") > 0 }
        assertEquals(listOf(0, 0), listOf(sheetCount("Toy Story"), sheetCount("Coco")))
    }
}

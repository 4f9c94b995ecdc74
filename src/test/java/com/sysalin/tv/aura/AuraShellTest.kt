package com.sysalin.tv.aura

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AuraShellTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    // "Inicio" loads the catalog's shelves from the portal.
    @Before fun server() = standIns()

    private fun key(code: Int) {
        rule.runOnIdle {
            // The key goes to the window in front: a showing dialog's, else the activity's.
            val decor = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: rule.activity.window).decorView
            decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    private val session = AuraSession(1, "demo", "demo1234")

    /** The shell of the demo account, as a stored sign-in opens it. */
    private fun signIn() = rule.runOnUiThread {
        val root = AuraRootState().apply { connect(this@AuraShellTest.session) }
        rule.activity.setContent { AuraRoot(rule.activity, root) }
    }

    /** The route's menu chip has focus and the page shows that route ("Inicio" its "Sorpréndeme" entry). */
    private fun on(route: String) {
        rule.onAllNodesWithText(route).onFirst().assertIsFocused()
        if (route == "Inicio") rule.onNodeWithText("Sorpréndeme").assertExists()
    }

    /** Signed in, D-pad walks the top menu route by route; BACK walks back to "Inicio", then asks to exit. */
    @Test fun menuWalkAndBack() {
        signIn()
        rule.waitForIdle()
        on("Inicio")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        on("TV en vivo")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        on("Series")
        key(KeyEvent.KEYCODE_BACK)
        on("Películas")
        key(KeyEvent.KEYCODE_BACK)
        key(KeyEvent.KEYCODE_BACK)
        on("Inicio")
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("¿Salir de AURA?").assertExists()
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("¿Salir de AURA?").assertDoesNotExist()
        on("Inicio")
    }

    /** BACK in TV en vivo's folders scrolled down: the list goes back to its first folder on the same page; then the menu, then the exit question. */
    @Test fun backInAScrolledListStaysOnItsPage() {
        signIn()
        rule.waitForIdle()
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        rule.waitUntil(15000) { rule.onAllNodesWithText("Países").fetchSemanticsNodes().isNotEmpty() }
        repeat(20) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        rule.onNodeWithText("Recientes").assertDoesNotExist()
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("Recientes").assertIsFocused()
        rule.onNodeWithText("Buscar canal").assertExists()
        key(KeyEvent.KEYCODE_BACK)
        on("Inicio")
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("¿Salir de AURA?").assertExists()
    }

    /** BACK on a grid's first row (Películas' fourth tile) focuses its first tile on the same page; the next BACK goes back along the history. */
    @Test fun backOnAGridsFirstRowGoesToItsFirstTile() {
        signIn()
        rule.waitForIdle()
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        rule.waitUntil(15000) { rule.onAllNodesWithText("Interestelar").fetchSemanticsNodes().isNotEmpty() }
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        repeat(3) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        rule.onNodeWithText("Interestelar").assertIsFocused()
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("Código ámbar").assertIsFocused()
        rule.onNodeWithText("Ordenar: Recientes").assertExists()
        key(KeyEvent.KEYCODE_BACK)
        on("TV en vivo")
    }

    /** Details opened from a Home shelf's tile close with BACK onto that tile, not the shelf's first one. */
    @Test fun closingDetailsGivesFocusBackToTheirTile() {
        signIn()
        // TMDB's shelf (its own load) shows "Interestelar" too; the movies' shelf, which the keys walk to, comes in above it.
        rule.waitUntil(15000) { rule.onAllNodesWithText("AURA · Recién agregadas").fetchSemanticsNodes().isNotEmpty() }
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        repeat(2) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        rule.onAllNodesWithText("Interestelar").onFirst().assertIsFocused()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(15000) { rule.onAllNodesWithText("Reproducir").fetchSemanticsNodes().isNotEmpty() }
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("Reproducir").assertDoesNotExist()
        rule.onAllNodesWithText("Interestelar").onFirst().assertIsFocused()
    }

    /** After "Continuar viendo" goes (its tile's "Quitar de Continuar viendo"), details opened from a shelf below still close onto their tile. */
    @Test fun closingDetailsAfterAShelfWentGivesFocusBackToTheirTile() {
        val seen = AuraCatalog.Item("2002", "Interestelar", "", "mp4", "20", "movies", 0L)
        AuraLibrary(rule.activity, session).apply { savePosition(seen, 60_000, 120_000); recordRecent(seen) }
        signIn()
        val scrollTo = { text: String -> rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text)) }
        // The series shelf, the last of the catalog's, comes under the two of this device.
        rule.waitUntil(15000) { runCatching { scrollTo("AURA · Series para descubrir") }.isSuccess }
        scrollTo("Continuar viendo")
        rule.onAllNodesWithText("Interestelar").onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        rule.runOnIdle { rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) }
        rule.mainClock.advanceTimeBy(800)
        rule.waitUntil(15000) { rule.onAllNodesWithText("Quitar de Continuar viendo").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Quitar de Continuar viendo").performClick()
        rule.waitUntil(15000) { rule.onAllNodesWithText("Continuar viendo").fetchSemanticsNodes().isEmpty() }
        scrollTo("Breaking Bad")
        rule.onNodeWithText("Breaking Bad").performSemanticsAction(SemanticsActions.RequestFocus)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        rule.waitUntil(15000) { rule.onAllNodesWithText("Reproducir").fetchSemanticsNodes().isNotEmpty() }
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("Reproducir").assertDoesNotExist()
        rule.onNodeWithText("Breaking Bad").assertIsFocused()
    }
}

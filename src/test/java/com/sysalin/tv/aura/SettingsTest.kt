/*
 * Opens the app's "Ajustes" screen in an AuraActivity that is already signed in, moves through its
 * sections by their visible text, and checks effects outside the screen: the stored account, live
 * TV's folders, key focus, update checks, report files on disk and photo credits. start stores the
 * account and connects a session before setting the content, so the screen opens signed in with
 * the account remembered. wait polls for up to 15 s, because sections fill from StubServer over
 * the network, and click waits for its text before clicking.
 */
package com.sysalin.tv.aura

import android.content.Context
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import com.sysalin.tv.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** "Ajustes" against the stand-ins, signed in as demo on AURA with the account stored. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SettingsTest {
    /**
     * The rule launches the real activity; start then replaces its content with a root that is
     * already connected.
     */
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    @Before fun start() {
        StubServer.ensureStarted()
        // The stored account is what the "remember" switch reflects and what the first test
        // expects to be deleted.
        SecureLogin(rule.activity).save(1, "demo", "demo1234")
        // connect suspends on a network call, so it runs blocking on the test thread instead of
        // the UI thread.
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            // The root is connected before setContent, so the first composition already has the
            // session.
            val root = AuraRootState().apply { connect(session) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.onNodeWithText("Ajustes").performClick()
        wait("Tu cuenta")
    }

    /**
     * Matching by substring lets a line that only starts with the text count; fetchSemanticsNodes
     * lets the condition return false instead of throwing while nothing matches.
     */
    private fun wait(text: String) = rule.waitUntil(15000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        wait(text)
        // The same text can sit on several nodes, such as a label and a button, so only clickable
        // ones are taken, and the first of those is used.
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    @Test fun turningOffRememberMyAccountRemovesTheStoredAccount() {
        // Waits until some switch shows on, then takes the first toggleable node to be the
        // "remember my account" switch.
        rule.waitUntil(5000) { rule.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // Passes only once nothing is stored for service 1 any more.
        rule.waitUntil(5000) { SecureLogin(rule.activity).read(1) == null }
    }

    @Test fun hidingAFolderRemovesItFromLiveTv() {
        // The second list is the section's content, right of the sections.
        rule.onAllNodes(hasScrollToNodeAction())[1].performScrollToNode(hasText("Listas y catálogo"))
        wait("UY | Uruguay")
        // Acts on the folder's row to hide it; the test then checks live TV.
        rule.onAllNodes(hasText("UY | Uruguay") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Live TV then lists the folders that are still shown, under country headings.
        click("TV en vivo")
        wait("Argentina")
        // Uruguay stays for its sports folder; no "TV general" row follows its heading any more.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Uruguay"))
        // Compares vertical positions: every "TV general" row must sit above the Uruguay heading.
        val top = rule.onNodeWithText("Uruguay").fetchSemanticsNode().boundsInRoot.top
        assertTrue(rule.onAllNodesWithText("TV general").fetchSemanticsNodes().none { it.boundsInRoot.top > top })
    }

    private fun key(code: Int) {
        // Both events are dispatched in one idle block, so the press lands after earlier work has
        // settled.
        rule.runOnIdle {
            rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        rule.waitForIdle()
    }

    /** With the remote: OK on "Buscar ciudad" (busy while it searches) and on a city keep the focus in "Hora y clima". */
    @Test fun choosingACityWithTheRemoteShowsItsTemperatureFromTheStandIn() {
        click("Apariencia")
        wait("Elige tu ciudad")
        rule.onNode(hasSetTextAction()).performTextInput("Mont")
        // Leaving out nodes that accept text keeps the search field itself from matching, so only
        // the button is found.
        val search = rule.onNode(hasText("Buscar ciudad") and hasClickAction() and !hasSetTextAction())
        search.requestFocus()
        // OK on the button starts the search; focus must still be on it at the end of the test.
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        wait("Montevideo, Uruguay")
        rule.onNode(hasText("Montevideo, Uruguay") and hasClickAction()).requestFocus()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // stubs/data/cities.json gives Montevideo 11–19 °C over the day.
        val reading = Regex("\\d\\d:\\d\\d · Montevideo, Uruguay · (-?\\d+)°C · .+")
        wait("Montevideo, Uruguay · ")
        val shown = rule.onAllNodesWithText("Montevideo, Uruguay · ", substring = true).fetchSemanticsNodes()
            .flatMap { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { t -> t.text } }
        // The regex takes the temperature out of the line "HH:MM · city · N°C · …"; firstNotNullOf
        // throws if no shown line has that form.
        val degrees = shown.firstNotNullOf { reading.matchEntire(it) }.groupValues[1].toInt()
        assertTrue("$degrees", degrees in 11..19)
        search.assertIsFocused()
    }

    @Test fun updateCheckReportsTheStandInReleaseThenTheSameVersion() {
        click("Almacenamiento")
        click("Buscar actualización")
        // The first check reports the release the server publishes.
        wait("Disponible: 0.175.0-beta")
        // The package's size and SHA-256 match; the code's own package checks then refuse it.
        click("Descargar")
        wait("La descarga no pudo verificarse. Vuelve a intentarlo.")
        // With the installed version code raised to 175, the second check finds that nothing newer
        // is published.
        shadowOf(rule.activity.packageManager).getInternalMutablePackageInfo(rule.activity.packageName).longVersionCode = 175
        click("Buscar actualización")
        wait("Ya tienes la versión publicada más reciente.")
    }

    /**
     * Reports twice in a row, then counts what the server stored for this installation: only one
     * report may have arrived.
     */
    @Test fun aReportReachesTheStandInOnceWithinFiveMinutes() {
        click("Ayuda")
        click("Reportar un problema")
        wait("Reporte recibido")
        click("Entendido")
        click("Reportar un problema")
        wait("Reporte recibido")
        val installation = rule.activity.getSharedPreferences("aura_support_v1", Context.MODE_PRIVATE).getString("installation", null)
        // Files here can come from other runs or installations, so only those with this
        // installation's id are counted; listFiles gives null if the folder is missing, and the !!
        // then fails the test.
        val stored = File("target/stubs/store/reports").listFiles()!!.map { JSONObject(it.readText()) }
            .filter { it.getString("installation") == installation }
        assertEquals(1, stored.size)
        // With nothing playing, the report takes that as its title.
        assertEquals("Sin reproducción activa", stored[0].getString("title"))
    }

    @Test fun photoCreditsListTheBackgroundsWithAuthorAndLicence() {
        click("Ayuda")
        click("Créditos de fotografías")
        wait("Fondos actuales")
        // Each credit line starts with the photo's place followed by a separator, and the author
        // and licence come after it.
        wait("Estadio de Uruguay · ")
    }
}

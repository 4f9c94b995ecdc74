/*
 * Robolectric Compose tests of the "Cuenta y listas" settings, run on a landscape TV screen
 * against StubServer. Before each test, a session for service 1 as demo is connected into a shared
 * AuraRootState, the same account is saved in SecureLogin slot 1, AuraRoot is set as content and
 * "Ajustes" is opened. Tests add or remove other SecureLogin slots, act through the list picker or
 * profile controls, and then assert on root.session and root.route directly, not only on what the
 * screen shows.
 */
package com.sysalin.tv.aura

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "Cuenta y listas" in "Ajustes": the saved lists and the profiles, signed in as demo on AURA. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AccountsTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()
    /**
     * Each test gets a new instance, so the root state starts empty every time; the same object is
     * drawn by AuraRoot and read by the assertions.
     */
    private val root = AuraRootState()

    @Before fun start() {
        StubServer.ensureStarted()
        // connect is a suspend call, so runBlocking holds setup until a session exists; the UI is
        // built only after that.
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        SecureLogin(rule.activity).save(1, "demo", "demo1234")
        rule.runOnUiThread {
            // The session is connected before setContent, so the first composition already shows
            // the signed-in shell instead of the sign-in screen.
            root.connect(session)
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.onNodeWithText("Ajustes").performClick()
        // Every test starts from this point, with the settings page showing the list switcher.
        wait("Cambiar lista")
    }

    /**
     * Polls the semantics tree for up to 15000 ms until at least one node carries the text; on
     * timeout waitUntil throws and the test fails.
     */
    private fun wait(text: String) = rule.waitUntil(15000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openList(label: String) {
        rule.onNodeWithText("Cambiar lista").performClick()
        wait(label)
        rule.onNodeWithText(label).performClick()
    }

    /**
     * Slot 0 now holds plus, but slot 1 (demo) stays selected, so the switch itself must move the
     * session to service 0, open "TV en vivo" and make SecureLogin read back the plus account.
     */
    @Test fun switchingListsOpensTheOtherAccountOnLiveTv() {
        SecureLogin(rule.activity).save(0, "plus", "plus5678")
        SecureLogin(rule.activity).select(1)
        openList("AURA PLUS · plus")
        rule.waitUntil(15000) { root.session.value?.user == "plus" }
        assertEquals(0, root.session.value?.service)
        assertEquals("TV en vivo", root.route.value)
        assertEquals("plus", SecureLogin(rule.activity).read().getString("user"))
    }

    /** A refused stored account keeps the open list and shows the portal's reason; no stored account opens the sign-in for that list. */
    @Test fun refusedOrMissingAccounts() {
        SecureLogin(rule.activity).save(0, "vencida", "vencida1")
        SecureLogin(rule.activity).select(1)
        openList("AURA PLUS · vencida")
        wait("La cuenta no está activa. Contacta con soporte.")
        // A refused account must not replace the open session, so demo is still signed in.
        assertEquals("demo", root.session.value?.user)

        // With slot 0 removed, the picker has no stored account for AURA PLUS and opening it leads
        // to the sign-in screen.
        SecureLogin(rule.activity).remove(0)
        rule.onNodeWithText("Cambiar lista").performClick()
        openList("AURA PLUS")
        wait("BIENVENIDO A AURA")
        assertEquals("demo", root.session.value?.user)
    }

    @Test fun selectingAProfileChangesTheLibrarysProfileAndGoesHome() {
        // Each scrollable container is asked to scroll to "Crear perfil"; runCatching drops the
        // failures of containers that do not hold that node.
        rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.forEach { index ->
            runCatching { rule.onAllNodes(hasScrollToNodeAction())[index].performScrollToNode(hasText("Crear perfil")) }
        }
        rule.onNode(hasSetTextAction() and hasText("Nombre del nuevo perfil")).performTextInput("Niños")
        rule.onNodeWithText("Crear perfil").performClick()
        wait("Niños")
        rule.onNodeWithText("Niños").performClick()
        rule.waitUntil(5000) { root.route.value == "Inicio" }
        val library = AuraLibrary(rule.activity, root.session.value!!)
        // A created profile gets its own id, so the open library no longer reports the default
        // one, and profiles() maps that id to the typed name.
        assertNotEquals("default", library.profileId)
        assertEquals("Niños", library.profiles().first { it.first == library.profileId }.second)
    }
}

/*
 * Drives the sign-in screen of AuraActivity under Robolectric against the stub portal, and checks
 * where each attempt lands and what SecureLogin keeps for service 1. Every test goes through
 * signIn, which types the credentials, submits them and waits for the connecting label to clear.
 * signedIn and SecureLogin reads then judge the result.
 */
package com.sysalin.tv.aura

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sysalin.tv.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LoginTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    @Before fun stand() = StubServer.ensureStarted()

    /** The portal and the store answer on their own threads: lets real time pass until [done]. */
    private fun until(done: () -> Boolean) {
        // Runs up to 100 rounds of idle plus a 50 ms sleep; on timeout it returns without failing
        // and leaves the verdict to the assertions that follow.
        repeat(100) {
            rule.waitForIdle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun signIn(user: String, password: String, remember: Boolean = true) {
        until { shown("Usuario") }
        rule.onNodeWithText("Usuario").performTextInput(user)
        rule.onNodeWithText("Contraseña").performTextInput(password)
        // Remember starts on, so one click turns it off; onNode needs exactly one toggleable node
        // on screen.
        if (!remember) rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Ingresar").performClick()
        until { !shown("Conectando…") }
    }

    /**
     * Seeing "Inicio" alone is not enough: the welcome heading must be gone too.
     */
    private fun signedIn() = shown("Inicio") && !shown("BIENVENIDO A AURA")

    @Test fun signInReachesTheAppAndTheNextStartOpensIt() {
        signIn("demo", "demo1234")
        assertTrue(signedIn())
        assertEquals("demo", SecureLogin(rule.activity).read(1)?.getString("user"))
        // Recreating the activity checks that the stored login opens home again without the form.
        rule.activityRule.scenario.recreate()
        until { shown("Inicio") }
        assertTrue(signedIn())
    }

    @Test fun wrongPasswordShowsItsErrorAndStays() {
        signIn("demo", "wrong")
        rule.onNodeWithText("Usuario o contraseña incorrectos.").assertExists()
        assertFalse(signedIn())
        assertNull(SecureLogin(rule.activity).read(1))
    }

    @Test fun rememberOffLeavesNothingStored() {
        signIn("demo", "demo1234", remember = false)
        assertTrue(signedIn())
        assertNull(SecureLogin(rule.activity).read(1))
        // Read with no service, the store has length zero.
        assertEquals(0, SecureLogin(rule.activity).read().length())
    }
}

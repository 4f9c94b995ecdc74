package com.sysalin.tv.aura

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sysalin.tv.stubs.StubServer
import kotlin.jvm.internal.CallableReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "Deportes" and the rest scene, signed in to the portal stand-in, with the sports stand-in's agenda. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ArenaScreenTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    @Before fun server() = StubServer.ensureStarted()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun wait(text: String) = rule.waitUntil(15000) { shown(text) }

    private fun signIn() {
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(session) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
    }

    private fun key(code: Int) = rule.runOnIdle {
        rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Today's agenda; a match lists the portal's channel for it, OK plays it, OK again goes full screen, where no rest scene opens. */
    @Test fun matchSignalPlaysAndGoesFullScreen() {
        signIn()
        rule.onNodeWithText("Deportes").performClick()
        wait("Peñarol")
        rule.onAllNodesWithText("Peñarol").onFirst().performClick()
        wait("VTV Plus")
        val badges = rule.onAllNodesWithText("EN VIVO").fetchSemanticsNodes().size
        rule.onNodeWithText("VTV Plus").performClick()
        rule.waitUntil(10000) { rule.onAllNodesWithText("EN VIVO").fetchSemanticsNodes().size == badges + 1 }
        assertNull(rule.activity.playerArrow)
        rule.onNodeWithText("VTV Plus").performClick()
        rule.waitUntil(5000) { rule.activity.playerArrow != null }
        rule.mainClock.advanceTimeBy(REST_AFTER_MS + 1_000)
        rule.waitForIdle()
        assertEquals(false, shown("Pulsa cualquier botón para volver"))
    }

    /** A channel of today's events plays in the mini player on the shell's engine, and keeps playing after Deportes is left. */
    @Test fun leavingKeepsTheMiniPlayerPlaying() {
        signIn()
        rule.onNodeWithText("Deportes").performClick()
        wait("Evento 1: Copa Libertadores")
        rule.onNodeWithText("Evento 1: Copa Libertadores").performClick()
        val engine = (rule.activity.changeChannel as CallableReference).boundReceiver as AuraEngine
        rule.waitUntil(10000) { engine.current != null }
        rule.onNodeWithText("Inicio").performClick()
        rule.waitForIdle()
        assertNotNull(engine.current)
    }

    /** "Todas las ligas ▾" → Argentina → its league: the agenda keeps that league's match only. */
    @Test fun leagueNarrowsTheAgenda() {
        signIn()
        rule.onNodeWithText("Deportes").performClick()
        wait("Peñarol")
        rule.onNodeWithText("Todas las ligas ▾").performClick()
        wait("Argentina")
        rule.onNodeWithText("Argentina").performClick()
        wait("Argentinian Primera Division")
        rule.onNodeWithText("Argentinian Primera Division").performClick()
        rule.waitUntil(5000) { !shown("Peñarol") }
        assertEquals(true, shown("Boca Juniors"))
    }

    /** "Más deportes ▾" opens the artwork picker; the sport chosen there gives its agenda. */
    @Test fun sportFromArtworkPicker() {
        signIn()
        rule.onNodeWithText("Deportes").performClick()
        wait("Peñarol")
        rule.onNodeWithText("Más deportes ▾").performClick()
        wait("Elige tu deporte")
        rule.onNode(hasText("Baloncesto") and hasAnyAncestor(isDialog())).performClick()
        wait("Los Angeles Lakers")
        assertEquals(false, shown("Peñarol"))
    }

    /** Idle remote: the rest scene opens; the key that wakes it closes it and reaches nothing below. */
    @Test fun restSceneOpensAndSwallowsItsWakeKey() {
        signIn()
        rule.mainClock.advanceTimeBy(REST_AFTER_MS + 1_000)
        wait("Pulsa cualquier botón para volver")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        rule.waitUntil(5000) { !shown("Pulsa cualquier botón para volver") }
        // Passed on, D-pad Right would have moved the top menu to "TV en vivo" and opened it.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        assertEquals(false, shown("Países"))
    }
}

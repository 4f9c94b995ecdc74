/*
 * Drives the window's remote navigation with raw key events sent to the activity's decor view, the
 * way a TV remote's keys arrive, and checks what the composed content then shows and focuses. send
 * dispatches one down or up event on the UI thread, and key pairs them and waits for idle so focus
 * and scroll have settled before the next step. The held-key test sends only a down and advances
 * the main looper by hand in 10 ms steps, so the timing of any repeats is checked against fixed
 * points of virtual time.
 */
package com.sysalin.tv.aura

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The window's remote navigation (RemoteWindowNavigation) with the app's lists (AuraLazyColumn). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class RemoteNavigationTest {
    /**
     * Each test sets its own content on this plain activity, placing RemoteWindowNavigation beside
     * the content under test.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Going through the decor view sends the event down the window's own key path, so handlers at
     * the window level see it before the composed content does.
     */
    private fun send(action: Int, code: Int) =
        rule.runOnUiThread { rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(action, code)) }

    /**
     * A full press is down then up; waitForIdle lets focus moves and scrolling finish before the
     * next press or assertion.
     */
    private fun key(code: Int) {
        send(KeyEvent.ACTION_DOWN, code)
        send(KeyEvent.ACTION_UP, code)
        rule.waitForIdle()
    }

    /** BACK in a list scrolled down goes back to its first row first; at the start it goes on to the page. */
    @Test fun backScrollsAListToItsStart() {
        // Counts BACK presses that reach the page's own handler; it must stay 0 while the list
        // still takes BACK for itself.
        var pageBacks = 0
        rule.setContent {
            RemoteWindowNavigation()
            BackHandler { pageBacks++ }
            AuraLazyColumn(Modifier.fillMaxSize()) { items(60) { Chip("Fila $it") {} } }
        }
        rule.onNodeWithText("Fila 0").performSemanticsAction(SemanticsActions.RequestFocus)
        // Twenty-five presses from row 0 land on row 25, by which point row 0 has scrolled out of
        // composition in the 540dp-tall window.
        repeat(25) { key(KeyEvent.KEYCODE_DPAD_DOWN) }
        rule.onNodeWithText("Fila 25").assertIsFocused()
        rule.onNodeWithText("Fila 0").assertDoesNotExist()
        // The first BACK scrolls the list back to row 0 and focuses it without reaching the page;
        // only the second, made at the start, reaches the page.
        key(KeyEvent.KEYCODE_BACK)
        rule.onNodeWithText("Fila 0").assertIsDisplayed().assertIsFocused()
        assertEquals(0, pageBacks)
        key(KeyEvent.KEYCODE_BACK)
        assertEquals(1, pageBacks)
    }

    /** A held D-pad key repeats after 280 ms, every 120 ms, then 80 ms from 700 ms held, 50 ms from 1600 ms. */
    @Test fun heldKeyRepeatsFasterTheLongerItIsHeld() {
        // Counts every DirectionDown key-down the focused box sees, repeats included; returning
        // false leaves each event unhandled.
        var downs = 0
        rule.setContent {
            RemoteWindowNavigation()
            Box(
                Modifier.size(40.dp).testTag("target").focusable().onPreviewKeyEvent {
                    if (it.key == Key.DirectionDown && it.type == KeyEventType.KeyDown) downs++
                    false
                },
            )
        }
        rule.onNodeWithTag("target").performSemanticsAction(SemanticsActions.RequestFocus)
        rule.waitForIdle()
        val looper = shadowOf(Looper.getMainLooper())
        var held = 0L
        // held carries over between calls, so each call resumes advancing virtual time from where
        // the last one stopped.
        fun holdUntil(ms: Long) = rule.runOnUiThread { while (held < ms) { looper.idleFor(Duration.ofMillis(10)); held += 10 } }
        send(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)
        // If each gap is chosen by how long the key has been held when a repeat fires, the counts
        // work out as: 1 at 0 ms, repeats at 280, 400, 520, 640, 760, 840, 920 (8 by 990), then
        // every 80 ms up to 1640, then every 50 ms to 1990 (24).
        holdUntil(270); assertEquals(1, downs)
        holdUntil(290); assertEquals(2, downs)
        holdUntil(990); assertEquals(8, downs)
        holdUntil(1990); assertEquals(24, downs)
        send(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN)
        // After the up event, no more repeats arrive, so the count stays at 24 through 2500 ms.
        holdUntil(2500); assertEquals(24, downs)
    }
}

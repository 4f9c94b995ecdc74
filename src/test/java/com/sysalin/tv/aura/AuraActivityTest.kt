/*
 * Checks that AuraActivity, started with no session, shows the sign-in screen.
 */
package com.sysalin.tv.aura

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A 960x540 dp landscape TV configuration at mdpi, as used by the other screen tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AuraActivityTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    @Test fun startsOnTheSignInScreen() {
        // Under load the screen may come after the first idle.
        rule.waitUntil(10000) { rule.onAllNodesWithText("BIENVENIDO A AURA").fetchSemanticsNodes().isNotEmpty() }
        // The second text confirms the screen's subtitle once the title is present.
        rule.onNodeWithText("BIENVENIDO A AURA").assertExists()
        rule.onNodeWithText("Conecta tu cuenta").assertExists()
    }
}

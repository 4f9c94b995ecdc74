package com.sysalin.tv.aura

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import com.sysalin.tv.stubs.StubServer
import kotlin.jvm.internal.CallableReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** "TV en vivo" against the portal stand-in, signed in as the sign-in screen hands a session to the root. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LiveTvTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    @Before fun server() = StubServer.ensureStarted()

    private fun wait(text: String, substring: Boolean = false) =
        rule.waitUntil(15000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Signs in to the stand-in, then D-pad Right from "Inicio" opens "TV en vivo". */
    private fun openLive() {
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(session) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
        rule.runOnIdle {
            rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        }
        wait("Países")
    }

    /** The sidebar row [label] under the country heading [country]. */
    private fun folder(country: String, label: String): SemanticsNodeInteraction {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(country))
        val top = rule.onNodeWithText(country).fetchSemanticsNode().boundsInRoot.top
        val rows = rule.onAllNodesWithText(label).fetchSemanticsNodes()
        val index = rows.indices.filter { rows[it].boundsInRoot.top > top }.minBy { rows[it].boundsInRoot.top }
        return rule.onAllNodesWithText(label)[index]
    }

    @Test fun folderChannelsFilterAndPlay() {
        openLive()
        folder("Uruguay", "TV general").performClick()
        wait("Teledoce", substring = true)
        rule.onNodeWithText("Canal 4", substring = true).assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("doce")
        rule.waitUntil(5000) { rule.onAllNodesWithText("Canal 4", substring = true).fetchSemanticsNodes().isEmpty() }
        // The playing row gets its "EN VIVO" badge (beside the route's brand).
        val badges = rule.onAllNodesWithText("EN VIVO").fetchSemanticsNodes().size
        rule.onNodeWithText("Teledoce", substring = true).performClick()
        rule.waitUntil(5000) { rule.onAllNodesWithText("EN VIVO").fetchSemanticsNodes().size == badges + 1 }
    }

    /**
     * The adult folder asks for a new PIN, opens with it; after another folder re-locks it, a wrong
     * PIN is refused. The dialog's text field never lets Compose go idle under Robolectric, so while it
     * is open the clock is advanced by hand and the screen is read and driven through its semantics.
     */
    @Test fun adultFolderPin() {
        openLive()
        val activity = rule.activity
        fun has(node: SemanticsNode, text: String): Boolean =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } || node.children.any { has(it, text) }
        fun until(text: String) {
            repeat(300) {
                if (AuraLauncher.texts(activity).any { text in it }) return
                rule.mainClock.advanceTimeBy(50)
                AuraLauncher.idle(10)
            }
            error("no \"$text\" in ${AuraLauncher.texts(activity)}")
        }
        fun click(text: String) = rule.runOnUiThread {
            AuraLauncher.nodes(activity).last { SemanticsActions.OnClick in it.config && has(it, text) }.config[SemanticsActions.OnClick].action?.invoke()
        }
        fun pins(vararg values: String) = rule.runOnUiThread {
            val fields = AuraLauncher.nodes(activity).filter { SemanticsActions.SetText in it.config }.takeLast(values.size)
            fields.zip(values).forEach { (field, value) -> field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value)) }
        }
        fun open() {
            rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Adultos"))
            val row = rule.onAllNodes(hasText("Adultos") and hasClickAction()).onFirst()
            rule.mainClock.autoAdvance = false
            row.performClick()
        }
        open()
        until("Create your parental PIN")
        pins("2468", "2468")
        click("Crear y entrar")
        until("Canal Adultos")
        rule.mainClock.autoAdvance = true
        // "Recientes" locks it again and stops the adult channel playing.
        rule.onAllNodes(hasText("Canal Adultos") and hasClickAction()).onFirst().performClick()
        val engine = (activity.changeChannel as CallableReference).boundReceiver as AuraEngine
        rule.waitUntil(10000) { engine.current != null }
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Recientes"))
        rule.onAllNodes(hasText("Recientes") and hasClickAction()).onFirst().performClick()
        rule.waitUntil(5000) { engine.current == null }
        // Choosing another folder locks it again.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Adultos"))
        rule.onAllNodes(hasText("Deportes") and hasClickAction()).onLast().performClick()
        open()
        until("Enter your PIN")
        pins("1357")
        click("Entrar")
        until("PIN incorrecto. Inténtalo de nuevo.")
        assertEquals(emptyList<String>(), AuraLauncher.texts(activity).filter { "Canal Adultos" in it })
        click("Cancelar")
        rule.mainClock.advanceTimeBy(500)
    }

    /** Adult sources share one group; sport, PPV and news keep their source; countries sort in Spanish, tv first, countryless last. */
    @Test fun folderGrouping() {
        val groups = LiveFolderPolicy.groups(
            listOf("1", "2", "3", "4", "5", "6", "7", "8"),
            listOf("UY | Deportes", "Adultos +18", "UY | Uruguay", "PPV | Eventos", "XXX Noche", "US | Kids", "AR | Noticias", "UY | Uruguay HD"),
        )
        assertEquals(
            listOf("@merge:AR:news:7", "@merge:US:kids:", "@merge:UY:tv:", "@merge:UY:sport:", "@merge::adult:", "@merge::ppv:4"),
            groups.map { it.id },
        )
        assertEquals(listOf("AR | Noticias", "Kids", "TV general", "Deportes", "Adultos", "PPV | Eventos"), groups.map { it.label })
        assertEquals(listOf("2", "5"), groups.first { it.kind == "adult" }.sources)
        assertEquals(listOf("3", "8"), groups.first { it.id == "@merge:UY:tv:" }.sources)
    }

    /** Exact, prefix, word start, inside, every word; accents and case ignored; spaces optional; blank matches nothing. */
    @Test fun filterRanking() {
        val q = SearchTextPolicy.query("tele")
        assertEquals(listOf(0, 1, 2, 3), listOf("Tele", "Teledoce HD", "Canal Telefe", "Canal 4 Intelec").map(q::rank))
        assertEquals(4, SearchTextPolicy.query("canal hd").rank("Canal 10 HD"))
        assertEquals(1, SearchTextPolicy.query("ESPAÑA").rank("España 24h"))
        assertEquals(1, SearchTextPolicy.query("tele doce").rank("Teledoce HD"))
        assertEquals(false, SearchTextPolicy.query("cine").matches("Canal 4 HD"))
        assertEquals(true, SearchTextPolicy.query("  ").empty())
        assertEquals(Int.MAX_VALUE, SearchTextPolicy.query("").rank("Canal 4"))
    }

    /** An option tag inside brackets keeps one balanced pair around its number. */
    @Test fun channelNames() {
        assertEquals("Canal 4 (2)", ChannelNames.clean("Canal 4 (OPCION 2)"))
    }
}

package com.sysalin.tv.aura

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.sysalin.tv.stubs.StubServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guide in "TV en vivo" and "Ajustes" against the portal's short EPG and the XMLTV stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class EpgTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    @Before fun server() = StubServer.ensureStarted()

    private fun wait(text: String, substring: Boolean = false) =
        rule.waitUntil(20000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun start() {
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(session) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
    }

    /** Signed in, D-pad Right from "Inicio" opens "TV en vivo"; then the folder [label] under the heading [country]. */
    private fun openLive(country: String, label: String) {
        rule.runOnIdle {
            rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        }
        folder(country, label)
    }

    private fun folder(country: String, label: String) {
        wait("Países")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(country))
        val top = rule.onNodeWithText(country).fetchSemanticsNode().boundsInRoot.top
        val rows = rule.onAllNodesWithText(label).fetchSemanticsNodes()
        val index = rows.indices.filter { rows[it].boundsInRoot.top > top }.minBy { rows[it].boundsInRoot.top }
        rule.onAllNodesWithText(label)[index].performClick()
    }

    /** The stand-in's show on now for a channel whose shows run one an hour from midnight UTC. */
    private fun onNow(vararg shows: String) = shows[((System.currentTimeMillis() / 1000 / 3600) % shows.size).toInt()]

    @Test fun channelGuideShowsNowAndNext() {
        start()
        openLive("Uruguay", "TV general")
        wait("Canal 4", substring = true)
        rule.onNodeWithText("Canal 4", substring = true).performClick()
        val now = onNow("Telemundo", "Algo contigo", "Cine de la noche")
        // The label of what is on, and the guide rows: each show once an hour for a day ahead.
        rule.waitUntil(20000) { count(now) >= 2 }
        wait("Noticias del día.")
        wait("Magacín de la tarde.")
    }

    @Test fun guideGridOpensTheChannel() {
        start()
        openLive("Uruguay", "TV general")
        wait("Teledoce", substring = true)
        val badges = count("EN VIVO")
        rule.onNodeWithText("Guía TV").performClick()
        // Each line shows what is on now and next.
        wait("Calle 12")
        rule.onNodeWithText("Teledoce", substring = true).performClick()
        rule.onNodeWithText("Guía TV").performClick()
        rule.waitUntil(10000) { count("EN VIVO") == badges + 1 }
    }

    @Test fun fullUpdateFillsAChannelTheProviderLeftEmpty() {
        start()
        rule.onAllNodesWithText("Ajustes").onFirst().performClick()
        wait("Guía")
        rule.onAllNodesWithText("Guía").onFirst().performClick()
        wait("Activar EPG complementario")
        rule.onNodeWithText("Actualizar EPG").performClick()
        // The four complementary guides (epgshare01 stand-in), merged.
        wait("channels | ", substring = true)
        rule.onAllNodesWithText("TV en vivo").onFirst().performClick()
        folder("Eventos", "Eventos en vivo")
        wait("Evento 1", substring = true)
        rule.onNodeWithText("Evento 1", substring = true).performClick()
        wait("Copa Libertadores: Peñarol vs. Nacional")
    }

    /** Signed in, Canal 4 plays with its provider guide. */
    private fun playCanal4() {
        start()
        openLive("Uruguay", "TV general")
        wait("Canal 4", substring = true)
        rule.onNodeWithText("Canal 4", substring = true).performClick()
        wait("Noticias del día.")
    }

    @Test fun assignedGuideIsKeptAndUsed() {
        playCanal4()
        rule.onNodeWithText("Asignar guía EPG").performClick()
        wait("Canal 4 HD · Uruguay · Canal4.uy")
        rule.onNodeWithText("Canal 4 HD · Uruguay · Canal4.uy").performClick()
        // The complementary guide's shows replace the provider's for this channel.
        wait("Vamo Arriba")
        val canal4 = AuraCatalog.Item("1001", "Canal 4 HD", "", "", "10", "live", 0L)
        assertEquals("Canal4.uy", ExternalEpg(rule.activity, AuraSession(1, "demo", "demo1234")).assignment(canal4))
    }

    @Test fun quickUpdateRefreshesTheRecentChannels() {
        playCanal4()
        rule.onAllNodesWithText("Ajustes").onFirst().performClick()
        wait("Guía")
        rule.onAllNodesWithText("Guía").onFirst().performClick()
        wait("Actualizar EPG rápido")
        rule.onNodeWithText("Actualizar EPG rápido").performClick()
        wait("channels. Open a channel to load its guide.", substring = true)
        assertTrue(rule.onAllNodesWithText("Updated 0/", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test fun archivedRowsShowAfterTheLiveOnesEnd() {
        val session = AuraSession(1, "demo", "demo1234")
        val event = AuraCatalog.Item("1801", "Evento 1: Copa Libertadores", "", "", "18", "live", 0L)
        val now = System.currentTimeMillis() / 1000
        // The provider lists nothing for this channel now; an earlier lookup archived its last shows.
        // The generic fill off too: with it, only the last day's archived rows would show.
        ExternalEpg(rule.activity, session).run { enable(false); enableGeneric(false) }
        EpgArchive(rule.activity, session).save(event, listOf(
            JSONObject().put("title", "Previa del partido").put("start_timestamp", now - 10800).put("stop_timestamp", now - 7200),
            JSONObject().put("title", "Final de la Copa").put("start_timestamp", now - 7200).put("stop_timestamp", now - 3600)), "")
        start()
        openLive("Eventos", "Eventos en vivo")
        wait("Evento 1", substring = true)
        rule.onNodeWithText("Evento 1", substring = true).performClick()
        wait("Last available guide · Final de la Copa")
        wait("Previa del partido")
    }

    /** "Rellenar huecos con guía genérica" (on unless turned off) fills Evento 1, which has no guide, with hourly blocks. */
    @Test fun genericFillCoversAChannelWithoutGuide() {
        ExternalEpg(rule.activity, AuraSession(1, "demo", "demo1234")).enable(false)
        start()
        openLive("Eventos", "Eventos en vivo")
        wait("Evento 1", substring = true)
        rule.onNodeWithText("Evento 1", substring = true).performClick()
        wait("Bloque orientativo · ", substring = true)
        assertEquals(0, count("Este canal no tiene guía disponible."))
    }

    @Test fun historyPicksADay() {
        playCanal4()
        rule.onAllNodesWithText("Mi lista").onFirst().performClick()
        wait("Historial")
        rule.onNodeWithText("Historial").performClick()
        val today = java.text.SimpleDateFormat("dd/MM", java.util.Locale.getDefault()).format(java.util.Date())
        wait(today)
        rule.onNodeWithText(today).performClick()
        wait("Canal 4 HD · $today", substring = true)
    }

    /** XMLTV: a programme is kept when its channel came first, it has a title, ends after an hour ago and starts within 48 h; entities are refused. */
    @Test fun xmlTvReadBoundsAndMerge() {
        val now = 1_800_000_000L
        fun at(seconds: Long) = java.text.SimpleDateFormat("yyyyMMddHHmmss Z").apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }.format(java.util.Date(seconds * 1000))
        fun programme(channel: String, start: Long, stop: Long, title: String) =
            "<programme channel=\"$channel\" start=\"${at(start)}\" stop=\"${at(stop)}\"><title>$title</title><desc>d</desc></programme>"
        val xml = "<tv>" + programme("b", now, now + 3600, "Before its channel") +
            "<channel id=\"a\"><display-name>Canal A HD</display-name></channel><channel id=\"b\"><display-name>B</display-name></channel>" +
            programme("a", now - 7200, now - 3700, "Ended") + programme("a", now - 1800, now + 1800, "On now") +
            programme("a", now + 1800, now + 5400, "") + programme("a", now + 172_900, now + 176_400, "Too far") +
            programme("a", now + 1800, now + 1800, "Empty") + "</tv>"
        val guide = XmlTvGuide.read(xml.byteInputStream(), now)
        assertEquals(listOf("On now"), guide.programs["a"]!!.map { it.getString("title") })
        assertFalse(guide.programs.containsKey("b"))
        assertEquals("a", guide.match("", "Canal A"))
        val refused = runCatching { XmlTvGuide.read("<!DOCTYPE tv [<!ENTITY x \"y\">]><tv/>".byteInputStream(), now) }
        assertTrue(refused.isFailure)
        val other = XmlTvGuide.read(("<tv><channel id=\"a\"><display-name>Other A</display-name></channel><channel id=\"c\"><display-name>C</display-name></channel>" +
            programme("a", now, now + 60, "Other") + programme("c", now, now + 60, "C now") + "</tv>").byteInputStream(), now)
        guide.origins["a"] = "Uruguay"
        other.origins["c"] = "España"
        val merged = guide.merge(other)
        assertEquals(listOf("On now"), merged.programs["a"]!!.map { it.getString("title") })
        assertEquals(mapOf("a" to "Uruguay", "c" to "España"), merged.origins)
        assertTrue(XmlTvGuide("Nada").isEmpty)
    }

    /** The fallback and history rules the guide lookup rests on. */
    @Test fun fallbackAndHistoryRules() {
        val now = 1_800_000_000L
        fun row(title: String, start: Long, stop: Long) = JSONObject().put("title", title).put("start_timestamp", start).put("stop_timestamp", stop)
        // A category backup applies only to its category and only with the share-…::… shape.
        assertEquals("share-UY1::x", EpgFallbackPolicy.backup(JSONObject().put("fallback", "share-UY1::x"), "10"))
        assertEquals("", EpgFallbackPolicy.backup(JSONObject().put("fallback", "share-UY1::x").put("fallback_category", "11"), "10"))
        assertEquals("", EpgFallbackPolicy.backup(JSONObject().put("fallback", "ref-mx"), "10"))
        // Upcoming: usable, not ended, starting within 48 h; placeholders do not count.
        assertTrue(EpgFallbackPolicy.hasUpcoming(listOf(row("Noticias", now - 60, now + 60)), now))
        assertFalse(EpgFallbackPolicy.hasUpcoming(listOf(row("Sin datos", now - 60, now + 60)), now))
        assertFalse(EpgFallbackPolicy.hasUpcoming(listOf(row("Noticias", now + 172_801, now + 180_000)), now))
        // History: the set with something upcoming wins, else the one that reaches later.
        val past = listOf(row("Ayer", now - 7200, now - 3600))
        val later = listOf(row("Hoy", now - 3000, now - 60))
        val live = listOf(row("Ahora", now - 60, now + 60))
        assertEquals(live, EpgHistory.choose(past, live, now))
        assertEquals(later, EpgHistory.choose(past, later, now))
        // Archived rows are not taken for what is on now; shared rows only fill the times the own guide leaves free.
        val archived = SharedEpgPolicy.archiveRows(live, now)
        assertEquals("", ChannelProgrammeHints.current(archived, now))
        val shared = SharedEpgPolicy.publicRows(listOf(row("Otro", now - 60, now + 60), row("Luego", now + 60, now + 3600)), 0, now)
        assertEquals(listOf("Ahora", "Luego"), SharedEpgPolicy.merge(live, shared, 1, true).map { it.getString("title") })
        assertEquals(listOf("Ahora"), SharedEpgPolicy.merge(live, shared, 1, false).map { it.getString("title") })
    }
}

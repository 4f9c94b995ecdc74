package com.sysalin.tv.aura

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.sysalin.tv.stubs.StubServer
import java.time.Duration
import kotlin.jvm.internal.CallableReference
import kotlinx.coroutines.runBlocking
import androidx.media3.common.C
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The full player from "TV en vivo" of the portal stand-in: channel keys, tools, tracks, seek and resume. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlayerTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()
    private val root = AuraRootState()

    @Before fun start() {
        StubServer.ensureStarted()
        StandInCodecs.register()
    }

    /** Waits until [done], letting the device clock run (players and debounces post on it). */
    private fun until(ms: Long, done: () -> Boolean) = rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done() }

    /** Waits until the shell's player plays a title that contains [title]. */
    private fun playing(title: String) = until(10_000) { engine.current?.title?.contains(title) == true }

    /** Waits for [text]. */
    private fun wait(text: String, substring: Boolean = false, ms: Long = 30_000) = try {
        until(ms) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println("SCREEN waiting for $text: " + rule.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().size + " roots; " +
            rule.onAllNodes(androidx.compose.ui.test.hasText("", substring = true)).fetchSemanticsNodes().joinToString(" | ") { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).toString() })
        throw e
    }

    /** A key to the window in front (a showing dialog's, else the activity's); [hold] keeps it down that long. */
    private fun key(code: Int, hold: Long = 0) {
        rule.waitForIdle()
        val decor = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: rule.activity.window).decorView
        val down = SystemClock.uptimeMillis()
        decor.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        var held = 0L
        while (held < hold) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); held += 50 }
        decor.dispatchKeyEvent(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        rule.waitForIdle()
    }

    /** Signs in as the sign-in screen does, opens "TV en vivo" and plays [channel] of [country]'s [folder] in full screen. */
    private fun playFull(channel: String, folder: String = "TV general", country: String = "Uruguay") {
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            root.connect(session)
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        wait("Países")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(country))
        val top = rule.onNodeWithText(country).fetchSemanticsNode().boundsInRoot.top
        val rows = rule.onAllNodesWithText(folder).fetchSemanticsNodes()
        rule.onAllNodesWithText(folder)[rows.indices.filter { rows[it].boundsInRoot.top > top }.minBy { rows[it].boundsInRoot.top }].performClick()
        wait(channel, substring = true)
        // OK on a channel plays it; OK on the playing one opens the full player.
        rule.onAllNodesWithText(channel, substring = true).onFirst().performClick()
        wait("EN VIVO")
        rule.onAllNodesWithText(channel, substring = true).onFirst().performClick()
        idle(1_000)
    }

    private fun idle(ms: Long) {
        repeat((ms / 50).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
        rule.waitForIdle()
    }

    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** The full player's chrome (OK shows it): its row holds the tools and the playing title. */
    private fun chrome() {
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        wait("Opciones")
    }

    /** The shell's player, which the activity's channel keys are bound to. */
    private val engine get() = (rule.activity.changeChannel as CallableReference).boundReceiver as AuraEngine

    /** Search while playing: a series found from the player lists its episodes, and one of them plays. */
    @Test fun searchWhilePlayingPlaysAnEpisode() {
        playFull("Canal 4")
        chrome()
        // The last "Buscar" of the screen: the chrome's (the top menu's comes first), then the search window's.
        val search = { rule.onAllNodes(hasText("Buscar") and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick) }
        search()
        wait("Canales, películas o series")
        click("Canales, películas o series")
        wait("Escribe para buscar")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("dark")
        search()
        wait("Dark")
        click("Dark")
        wait("Mentiras", substring = true)
        rule.onAllNodes(hasText("Mentiras", substring = true) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        playing("Mentiras")
    }

    /** CH+ in the full player plays the folder's next channel; Left goes back to the one before. */
    @Test fun channelUpThenPrevious() {
        playFull("Canal 4")
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        playing("Teledoce")
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        playing("Canal 4")
    }

    /** La 1 refuses with 403 after its first requests: past its first frame the engine reopens it once; the new, frameless stream's 403 is shown. */
    @Config(shadows = [StandInSurfaceView::class])
    @Test fun a403AfterTheFirstFrameReopensTheChannel() {
        playFull("La 1", country = "España")
        chrome()
        click("Diagnóstico")
        wait("Reaperturas tras HTTP 403: 1", substring = true)
        wait("(HTTP 403). Prueba otra señal", substring = true)
        rule.onNodeWithText("Reaperturas tras HTTP 403: 1", substring = true).assertExists()
    }

    /** Canal 10 refuses HLS: the engine tries TS, and the tools' diagnostics say so. */
    @Test fun diagnosticsShowTheFormatFallback() {
        playFull("Canal 10")
        chrome()
        click("Diagnóstico")
        wait("alternativo probado: true", substring = true)
        rule.onNodeWithText("Formato: ts", substring = true).assertExists()
    }

    /** Holding OK opens the track menu "Mantener OK · reproductor" names: audio first, subtitles once chosen. */
    @Test fun holdOkOpensTheChosenTrackMenu() {
        playFull("Teledoce")
        key(KeyEvent.KEYCODE_DPAD_CENTER, hold = 800)
        wait("Idioma preferido")
        key(KeyEvent.KEYCODE_BACK)
        chrome()
        click("Opciones")
        wait("Mantener OK · reproductor")
        rule.onAllNodesWithText("Subtítulos").onLast().performSemanticsAction(SemanticsActions.OnClick)
        key(KeyEvent.KEYCODE_BACK)
        idle(500)
        key(KeyEvent.KEYCODE_DPAD_CENTER, hold = 800)
        wait("Desactivados")
    }

    /** Signs in, opens Películas (Series with [page] 3), chooses [folder] (asking again until it loads) and opens [title]'s details. */
    private fun openMovie(folder: String, title: String, page: Int = 2) {
        val session = runBlocking { UnifiedAuraLogin.connect(1, "demo", "demo1234") }
        rule.runOnUiThread {
            root.connect(session)
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
        repeat(page) { key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        wait(folder, ms = 60_000)
        // The folder's page loads on the catalog's own time; choosing the folder again asks again.
        var tries = 0
        rule.waitUntil(90_000) {
            if (tries++ % 200 == 0) click(folder)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(30)
            rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()
        }
        click(title)
        wait("Reproducir")
    }

    /** A movie seeks +30 s with Right; left and opened again, it resumes there ("Continuar viendo", then +30 s reads 1:00). */
    @Test fun movieSeeksAndResumes() {
        openMovie("Acción", "Matrix")
        click("Reproducir")
        seekTo("0:30")
        key(KeyEvent.KEYCODE_BACK)
        wait("Continuar viendo")
        click("Continuar viendo")
        seekTo("1:00")
    }

    /** Right to the end of a movie: the movie-end screen takes focus on "Me gustó", OK rates it, then it recommends titles of the catalog. */
    @Test fun finishingAMovieShowsTheMovieEnd() {
        openMovie("Animación", "Toy Story")
        click("Reproducir")
        rule.waitUntil(120_000) {
            key(KeyEvent.KEYCODE_DPAD_RIGHT)
            idle(100)
            rule.onAllNodesWithText("¿Qué te pareció la película?").fetchSemanticsNodes().isNotEmpty()
        }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        wait("Recomendado para ti")
        wait("Matrix")
        // The first recommended title takes the focus (not the menu under the player); OK opens its details.
        until(5_000) { rule.onAllNodes(androidx.compose.ui.test.isFocused()).fetchSemanticsNodes().any { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString() == "Coco" } }
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        wait("Un niño viaja a la Tierra de los Muertos.")
    }

    /** Plays Breaking Bad's T2 · E1 from its details until its end screen asks for a vote. */
    private fun endOfBreakingBadsEpisode() {
        openMovie("Series | Drama", "Breaking Bad", page = 3)
        wait("T2")
        click("T2")
        wait("T2 · E1")
        click("T2 · E1")
        wait("¿Qué te pareció el episodio?", ms = 60_000)
    }

    /** BACK on an episode's end screen opens its series' details; the episode does not play again. */
    @Test fun backOnAnEpisodesEndOpensTheSeries() {
        endOfBreakingBadsEpisode()
        key(KeyEvent.KEYCODE_BACK)
        wait("Temporadas")
    }

    /** OK on an episode's end screen rates it; the titles it then recommends are other series, never its own. */
    @Test fun anEpisodesEndRecommendsOtherSeries() {
        endOfBreakingBadsEpisode()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        wait("Dark")
        val picks = hasAnyAncestor(hasScrollToNodeAction() and hasAnySibling(hasText("Recomendado para ti")))
        assertEquals(1, rule.onAllNodes(hasText("Dark") and picks).fetchSemanticsNodes().size)
        assertEquals(0, rule.onAllNodes(hasText("Breaking Bad") and picks).fetchSemanticsNodes().size)
    }

    /** A movie's "Audio" (held OK) lists its tracks, Español chosen; choosing Inglés plays that track. */
    @Test fun audioMenuSwitchesTheTrack() {
        openMovie("Acción", "Matrix")
        click("Reproducir")
        playing("Matrix")
        key(KeyEvent.KEYCODE_DPAD_CENTER, hold = 800)
        wait("2. Inglés · Mono")
        val audio = { language: String -> engine.player?.currentTracks?.groups.orEmpty().any { it.type == C.TRACK_TYPE_AUDIO && it.isSelected && it.getTrackFormat(0).language == language } }
        assertTrue(audio("es"))
        click("2. Inglés · Mono")
        until(10_000) { audio("en") }
    }

    /** A live channel over HLS lists the one audio track Media3 takes from its muxed stream; "Señal TS" reopens it as TS, which lists both. */
    @Test fun liveAudioMenuSwitchesTheChannelToTs() {
        playFull("Canal 4")
        key(KeyEvent.KEYCODE_DPAD_CENTER, hold = 800)
        wait("1. Español · Mono")
        assertEquals(0, rule.onAllNodesWithText("2. Inglés · Mono").fetchSemanticsNodes().size)
        click("Señal TS")
        wait("2. Inglés · Mono")
        assertEquals("ts", engine.liveFormat())
    }

    /** Right on the video until the scene strip reads [time] (the first presses may come before the player is ready). */
    private fun seekTo(time: String) = rule.waitUntil(30_000) {
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        idle(500)
        rule.onAllNodesWithText(time).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * A backup on the other list (AURA PLUS, whose login is stored) set up from the player's options
     * for TNT Sports, which the portal refuses: once saved, the failing channel switches to it.
     */
    @Config(shadows = [StandInSurfaceView::class])
    @Test fun smartSwitchToTheBackupOnTheOtherList() {
        SecureLogin(rule.activity).save(0, "plus", "plus5678")
        playFull("TNT Sports", folder = "Deportes")
        chrome()
        click("Opciones")
        wait("Activar AURA Smart Switch")
        click("Configurar respaldo de este canal")
        wait("AURA PLUS")
        click("AURA PLUS")
        wait("TNT Sports HD")
        click("TNT Sports HD")
        wait("Confirmo que es la misma señal, país y programación")
        click("Confirmo que es la misma señal, país y programación")
        idle(500)
        click("Guardar como respaldo")
        until(60_000) { root.session.value?.user == "plus" }
        assertEquals(0, root.session.value?.service)
        // The backup plays on that list: the live page's guide is the playing channel's, and its first frame says so.
        wait("Asignar guía EPG")
        until(30_000) { ShadowToast.getTextOfLatestToast() == "AURA Smart Switch: stream restored · AURA PLUS" }
    }

    /**
     * "Preguntarme antes": the failing TNT Sports asks before it switches to its backup; once "Eliminar
     * respaldo" has removed it, the channel fails again without asking.
     */
    @Test fun smartSwitchAsksFirstAndStopsOnceTheBackupIsRemoved() {
        SecureLogin(rule.activity).save(0, "plus", "plus5678")
        runBlocking {
            val demo = UnifiedAuraLogin.connect(1, "demo", "demo1234")
            val plus = UnifiedAuraLogin.connect(0, "plus", "plus5678")
            val store = SmartSwitchStore(rule.activity)
            store.save(demo, store.channels(demo).first { it.title == "TNT Sports" }, plus, store.channels(plus).first { it.title == "TNT Sports HD" })
            AuraLibrary(rule.activity, demo).setOption("smart_mode", "ask")
        }
        playFull("TNT Sports", folder = "Deportes")
        wait("Switch to TNT Sports HD on AURA PLUS?")
        click("Ahora no")
        assertEquals("demo", root.session.value?.user)
        chrome()
        click("Opciones")
        wait("Eliminar respaldo")
        click("Eliminar respaldo")
        wait("Este canal no tiene un respaldo confirmado.")
        click("Cerrar")
        // Another channel (its picture clears the error), then TNT Sports again: a new failure, with no backup to offer.
        click("VTV Plus")
        until(30_000) { rule.onAllNodesWithText("o reintenta", substring = true).fetchSemanticsNodes().isEmpty() }
        click("TNT Sports")
        wait("o reintenta", substring = true)
        idle(3_000)
        assertEquals(0, rule.onAllNodesWithText("Switch to", substring = true).fetchSemanticsNodes().size)
        assertEquals("demo", root.session.value?.user)
    }
}

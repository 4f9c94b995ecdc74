package com.sysalin.tv.aura

import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import kotlin.jvm.internal.CallableReference
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The "Películas" and "Series" pages and the title details, against the stand-in portal. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class CatalogTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()

    @Before fun start() {
        standIns()
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(AuraSession(1, "demo", "demo1234")) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        rule.waitUntil(20_000) { shown(text) }
        rule.onAllNodesWithText(text).onFirst().performClick()
        rule.waitForIdle()
    }

    /** The shell's player, which the activity's channel keys are bound to. */
    private val engine get() = (rule.activity.changeChannel as CallableReference).boundReceiver as AuraEngine

    @Test fun movieFromFolderToPlayer() {
        click("Películas")
        click("Estrenos")
        rule.waitUntil(20_000) { shown("El origen") && !shown("Matrix") }
        click("El origen")
        rule.waitUntil(20_000) { shown("Un ladrón roba secretos a través de los sueños.") }
        click("Reproducir")
        rule.waitUntil(20_000) { engine.current?.id == "2001" }
    }

    /** The "2026" chip on and off, twice: the folder's titles come back each time (the reload puts back an equal list). */
    @Test fun yearChipOffBringsTheTitlesBack() {
        click("Películas")
        click("Animación")
        rule.waitUntil(20_000) { shown("Coco") && shown("Toy Story") }
        // No frame passes while the reload runs, so the cleared entries and the equal list put back meet in one frame.
        fun toggle() {
            rule.mainClock.autoAdvance = false
            rule.onAllNodesWithText("2026").onFirst().performClick()
            rule.mainClock.advanceTimeByFrame()
            Thread.sleep(1_500)
            rule.mainClock.autoAdvance = true
        }
        repeat(2) {
            toggle()
            rule.waitUntil(20_000) { !shown("Coco") }
            toggle()
            rule.waitUntil(20_000) { shown("Coco") && shown("Toy Story") }
        }
    }

    /** OK on an actor of the cast shows the catalog's titles of their TMDB filmography. */
    @Test fun actorTitles() {
        click("Películas")
        click("El origen")
        click("Elliot Page")
        rule.waitUntil(20_000) { shown("En tu lista") }
        rule.onNode(hasText("El origen") and hasAnyAncestor(isDialog())).assertExists()
    }

    /** Favourites and the watched mark set on the details stay in the account's library. */
    @Test fun favouriteAndWatchedStick() {
        click("Películas")
        click("Animación")
        click("Coco")
        click("Añadir a Favoritos")
        click("Marcar como visto")
        rule.waitUntil(5_000) { shown("Quitar de Favoritos") && shown("Marcar como no visto") }
        val library = AuraLibrary(rule.activity, AuraSession(1, "demo", "demo1234"))
        val movie = library.list("favorites").single()
        assertEquals("2202", movie.id)
        assertTrue(library.watched(movie))
    }

    /** An episode that ends plays the next one (auto-next is on by default). */
    @Test fun seriesSeasonEpisodeThenNext() {
        StandInCodecs.register()
        click("Series")
        click("Breaking Bad")
        click("T2")
        click("Siete treinta y siete")
        rule.waitUntil(20_000) { engine.current?.title == "Breaking Bad · Siete treinta y siete" }
        assertEquals("Breaking Bad · Agarrado", engine.nextEpisode?.title)
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); engine.current?.title == "Breaking Bad · Agarrado" }
    }

    /** The shell's refresh clears the shared loads: a page still waiting gets its load again, not a cancellation. */
    @Test fun clearedLoadStartsAgainForItsCaller() = runBlocking {
        val loads = SharedLoads<Int>(CoroutineScope(Dispatchers.Default))
        val runs = AtomicInteger()
        val gate = CompletableDeferred<Unit>()
        val waiting = async { loads.get("movies:20") { if (runs.incrementAndGet() == 1) gate.await(); runs.get() } }
        while (runs.get() == 0) yield()
        loads.clear()
        assertEquals(2, waiting.await())
    }

    /** The "2026" filter, then the release order with English folders first, A–Z and newest added. */
    @Test fun yearFilterAndSorting() {
        fun item(id: String, title: String, category: String, date: String?, added: Long = 0) =
            AuraCatalog.Item(id, title, "", "mp4", category, "series", added).apply { releaseDate = date }
        val dated = item("1", "Fechada", "1", "2026-02-01")
        val old = item("2", "Vieja 2026", "1", "2019-05-01")
        val titled = item("3", "Estreno 2026", "1", null)
        val folder = item("4", "Sin año", "9", null)
        val other = item("5", "Otra", "1", null)
        val entries = mutableStateOf(listOf(dated, old, titled, folder, other))
        val year = Regex("\\b2026\\b")
        val kept = candidateEntries(entries, setOf("9"), year, "series", RuntimeEnvironment.getApplication())
        assertEquals(listOf("1", "3", "4"), kept.map { it.id })

        val folders = mutableStateOf(listOf(AuraCatalog.Category("1", "Drama"), AuraCatalog.Category("7", "EN | Drama")))
        val spanish = item("6", "B", "1", "2020-01-01", added = 5)
        val english = item("7", "a", "7", "2020-01-01", added = 9)
        val newer = item("8", "C", "1", "2024-01-01", added = 1)
        assertEquals(listOf("8", "7", "6"), sortCatalogMatches(listOf(spanish, english, newer), folders).map { it.id })
        assertEquals(listOf("7", "1"), folders.value.sortedWith(CatalogEnglishFirst()).map { it.id })
        assertEquals(listOf("7", "6", "8"), sortCatalogRows(listOf(spanish, english, newer), alpha = true).map { it.id })
        assertEquals(listOf("7", "6", "8"), sortCatalogRows(listOf(spanish, newer, english), alpha = false).map { it.id })
    }
}

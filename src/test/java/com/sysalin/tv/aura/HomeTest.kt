package com.sysalin.tv.aura

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** "Inicio", "Buscar", "Mi lista", the title options and "Sorpréndeme" against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class HomeTest {
    @get:Rule val rule = createAndroidComposeRule<AuraActivity>()
    private val session = AuraSession(1, "demo", "demo1234")

    @Before fun server() = standIns()

    private fun start() {
        rule.runOnUiThread {
            val root = AuraRootState().apply { connect(this@HomeTest.session) }
            rule.activity.setContent { AuraRoot(rule.activity, root) }
        }
        rule.waitForIdle()
    }

    private fun count(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().size
    private fun wait(matcher: SemanticsMatcher) = rule.waitUntil(15000) { count(matcher) > 0 }
    private fun wait(text: String) = wait(hasText(text))
    private fun inDialog(text: String) = hasText(text) and hasAnyAncestor(isDialog())

    /** Home shows the catalog's newest titles, what was left half seen and TMDB's trending; a tile opens its title. */
    @Test fun homeShelves() {
        val seen = AuraCatalog.Item("2002", "Interestelar", "", "mp4", "20", "movies", 0L)
        AuraLibrary(rule.activity, session).savePosition(seen, 60_000, 120_000)
        start()
        wait("Continuar viendo")
        wait("AURA · Recién agregadas")
        // The series shelf loads beside the movies' one and may come after it.
        rule.waitUntil(15000) { runCatching { rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("AURA · Series para descubrir")) }.isSuccess }
        wait("Breaking Bad")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Tendencias de hoy · TMDB"))
        wait("Dune: Parte dos")
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("AURA · Recién agregadas"))
        rule.onAllNodesWithText("Matrix").onFirst().performClick()
        wait("Reproducir")
    }

    /** The search finds a channel, a movie and a series by part of their names; blank and unmatched queries say so. */
    @Test fun globalSearch() {
        start()
        rule.onNodeWithText("Buscar").performClick()
        wait("Escribe al menos dos letras para empezar.")
        fun search(shown: String, query: String) {
            rule.onNodeWithText(shown).performClick()
            rule.onNode(hasSetTextAction()).performTextReplacement(query)
            rule.onNode(inDialog("Buscar")).performClick()
        }
        search("Buscar título o canal", "ar")
        wait("Cartoon Network")
        wait("Interestelar")
        wait("Dark")
        search("ar", "zzz")
        wait("No hay resultados. Prueba con parte del nombre.")
    }

    /** With nothing typed, "Buscar" shows TMDB's trending titles that the catalog has, a shelf a type; OK on one opens it. */
    @Test fun searchTrendShelves() {
        start()
        rule.onNodeWithText("Buscar").performClick()
        rule.waitUntil(40000) { count(hasText("Series en tendencia")) + count(hasText("Películas en tendencia")) == 2 }
        rule.onNodeWithText("Interestelar").performClick()
        wait("Reproducir")
    }

    /** Holding OK on a tile opens its options; "Añadir a Favoritos" puts it in "Mi lista". */
    @Test fun longPressAddsToFavourites() {
        start()
        wait("Matrix")
        rule.onAllNodesWithText("Matrix").onFirst().performSemanticsAction(SemanticsActions.RequestFocus)
        rule.runOnIdle { rule.activity.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) }
        rule.mainClock.advanceTimeBy(800)
        wait(inDialog("Añadir a Favoritos"))
        rule.onNode(inDialog("Añadir a Favoritos")).performClick()
        // OK on the route's chip of the top menu opens it.
        rule.onNodeWithText("Mi lista").performClick()
        wait("Todo")
        rule.onNodeWithText("Matrix").assertExists()
    }

    /** "Sorpréndeme" with a genre picks a movie of that genre. */
    @Test fun surprisePickerMatchesGenre() {
        start()
        rule.onNodeWithText("Sorpréndeme").performClick()
        rule.onNode(inDialog("Animación")).performClick()
        rule.onNode(inDialog("Elegir película")).performClick()
        rule.waitUntil(15000) { count(inDialog("Toy Story")) + count(inDialog("Coco")) == 1 }
        assertEquals(0, listOf("El origen", "Interestelar", "Matrix").sumOf { count(inDialog(it)) })
    }


    /**
     * A type that fails to load leaves the shared error and the other lists alone; the picker
     * says when nothing fits; the catalog index falls back to spaceless matching, ranks by title or
     * alias, keeps the first of a repeated id and reuses a shorter list's entries.
     */
    @Test fun loaderAndSearchRules() {
        val context = RuntimeEnvironment.getApplication()
        val movies = mutableStateOf<List<AuraCatalog.Item>>(emptyList())
        val series = mutableStateOf<List<AuraCatalog.Item>>(emptyList())
        val error = mutableStateOf("")
        turningMainLooper { HomeAllTypesLoader(AuraRepository(AuraSession(1, "demo", "mala"), context), movies, series, error).load(this) }
        assertEquals("Parte del catálogo no pudo cargarse.", error.value)
        assertEquals(0, movies.value.size + series.value.size)

        val repo = AuraRepository(session, context)
        val note = mutableStateOf("")
        val busy = mutableStateOf(true)
        val picked = mutableStateOf<AuraCatalog.Item?>(null)
        turningMainLooper { surprisePickerSearch(repo, mutableStateOf("Terror"), mutableStateOf("any"), mutableStateOf("Cualquiera"), picked, note, busy) }
        assertEquals("No encontramos una coincidencia entre las películas verificadas. Prueba otros filtros.", note.value)
        assertEquals(null to false, picked.value to busy.value)

        fun item(id: String, title: String) = AuraCatalog.Item(id, title, "", "mp4", "1", "movies", 0L)
        val rows = listOf(item("1", "Tele Doce"), item("2", "El origen"), item("1", "Tele Doce bis"), item("3", "Origen perdido"))
        val alias = { it: AuraCatalog.Item -> if (it.id == "3") "Inception" else "" }
        val index = CatalogSearchIndex(rows, alias)
        assertEquals(listOf("Tele Doce"), index.find("teledoce", 10).map { it.title })
        assertEquals(listOf("Origen perdido", "El origen"), index.find("origen", 10).map { it.title })
        assertEquals(listOf("Origen perdido"), index.find("incep", 10).map { it.title })
        val grown = CatalogSearchIndex(index, rows + item("4", "Origen"), alias)
        assertEquals(listOf("Origen", "Origen perdido"), grown.find("origen", 2).map { it.title })
        assertTrue(CatalogSearchPolicy.find(rows, "origen", 10, alias).map { it.id } == listOf("3", "2"))
    }
}

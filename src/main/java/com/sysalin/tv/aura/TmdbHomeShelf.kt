/*
 * Renders a horizontal shelf of TMDB trend entries for the given window, labelled "hoy" when
 * window is "day" and "semana" for any other value. A LaunchedEffect fills the snapshot, loading
 * and error state, and the layout reads that state to show posters, status text and a retry chip.
 * Clicking a poster stores its row in selected, which opens PublicMovieDetails. The explore chip
 * sets exploring, which opens TmdbExplorer. Both overlays are drawn after the Column and are
 * dismissed through their close callbacks.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import org.json.JSONObject

@Composable
fun TmdbHomeShelf(
    repo: AuraRepository,
    library: AuraLibrary,
    window: String,
    open: (AuraCatalog.Item) -> Unit
) {
    val context = LocalContext.current
    // snapshot, error and loading are keyed on window, so switching window resets them.
    // refreshKey, exploring and selected keep their values across window changes.
    val snapshot = remember(window) { mutableStateOf<TrendSnapshot?>(null) }
    val error = remember(window) { mutableStateOf("") }
    val loading = remember(window) { mutableStateOf(true) }
    // Starts at 0, so the first load passes false as the third argument to PublicTrends.get. After
    // one retry the key is 1, which restarts the effect and passes true.
    val refreshKey = remember { mutableIntStateOf(0) }
    val exploring = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // Show the cached snapshot first, then try to refresh it; a retry forces a fresh fetch.
    LaunchedEffect(window, refreshKey.intValue) {
        loading.value = true
        error.value = ""
        // The cache is read only while nothing is shown yet, so a retry keeps the current rows on
        // screen instead of reloading the cache.
        if (snapshot.value == null) {
            val cached = PublicTrends.cached(context, window)
            snapshot.value = cached
        }
        try {
            val fresh = PublicTrends.get(context, window, refreshKey.intValue > 0)
            snapshot.value = fresh
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // The message depends on whether rows are already visible: a connection failure when
            // none are, a "stale data" notice when some are.
            error.value = if (snapshot.value == null) {
                "No pudimos conectar con TMDB. Reintenta."
            } else {
                "Mostrando informaci\u00f3n guardada; no se pudo actualizar."
            }
        } finally {
            // Clears loading after success, failure or cancellation alike.
            loading.value = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Txt(
            if (window == "day") {
                "Tendencias de hoy \u00b7 TMDB"
            } else {
                "Top de la semana \u00b7 TMDB"
            },
            20,
            bold = true
        )
        if (snapshot.value != null) {
            AuraLazyRow(
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                val rows = snapshot.value!!.rows
                items(
                    count = rows.size,
                    key = { index -> rows[index].let { row -> "${row.optString("media_type")}:${row.optString("id")}" } }
                ) { index ->
                    val row = rows[index]
                    val title = AuraPublic.title(row)
                    Column(
                        modifier = Modifier
                            .width(150.dp)
                            .focusProperties {
                                // Only the first card cancels leftward focus moves, so pressing
                                // D-pad left at the start of the row does not leave the shelf.
                                if (index == 0) {
                                    left = FocusRequester.Cancel
                                }
                            }
                            .clickable { selected.value = row },
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        // Remembered per row, so the "w342" image source is recomputed only when
                        // the row object changes.
                        val source = remember(row) { AuraPublic.image(row, "w342") }
                        Poster(
                            model = source,
                            contentDescription = title,
                            fallback = null,
                            aspectRatio = 0.667f,
                            radius = 13,
                            modifier = Modifier.fillMaxWidth(),
                            emojiSize = 34,
                            titleFallback = true
                        )
                        Txt(title, 11, bold = true, maxLines = 2)
                    }
                }
            }
        }
        // This branch and the next one are mutually exclusive: this text appears while refreshing
        // over existing rows, the spinner only when nothing is shown.
        if (loading.value && snapshot.value != null) {
            Txt("Informaci\u00f3n guardada \u00b7 Actualizando desde TMDB\u2026", 10)
        }
        if (loading.value && snapshot.value == null) {
            AuraLoading()
            Txt("Cargando informaci\u00f3n de TMDB\u2026", 11)
        }
        if (error.value.isNotBlank()) {
            Txt(error.value, 11)
            // Incrementing the key restarts the LaunchedEffect with a forced fetch.
            Chip("Reintentar TMDB") { refreshKey.intValue++ }
        }
        Chip(if (window == "day") "Explorar tendencias" else "Explorar Top de la semana") {
            exploring.value = true
        }
    }
    selected.value?.let { item ->
        PublicMovieDetails(
            repo,
            item,
            close = { selected.value = null },
            open = open
        )
    }
    if (exploring.value) {
        // Any window other than "day" opens the explorer in "week" mode.
        TmdbExplorer(
            repo,
            initialMode = if (window == "day") "day" else "week",
            close = { exploring.value = false },
            open = { open(it) }
        )
    }
}

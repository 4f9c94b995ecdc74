/*
 * Loads recommendations for one catalog item from the repository's discovery source and shows them
 * as a shelf, or a status message when there are none. Chips let the user reload after a failure
 * or partial result, or open a full explorer overlay.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

@Composable
fun TmdbRecommendations(
    repository: AuraRepository,
    item: AuraCatalog.Item,
    library: AuraLibrary,
    open: (AuraCatalog.Item) -> Unit,
) {
    // These reset when the repository or item changes; exploring and retry are not keyed, so they
    // carry over to a new item.
    var result by remember(repository, item) { mutableStateOf<DiscoveryResult?>(null) }
    var error by remember(repository, item) { mutableStateOf("") }
    var exploring by remember { mutableStateOf(false) }
    var retry by remember { mutableIntStateOf(0) }
    // Incrementing retry is the only way to reload the same item without a generation change.
    LaunchedEffect(repository, repository.generation, item, retry) {
        error = ""
        try {
            // On a reload, the previous result stays visible until the new one arrives.
            result = repository.discovery.recommendations(item)
        } catch (cancellation: CancellationException) {
            // Rethrown so cancellation from a key change is not shown as a load error.
            throw cancellation
        } catch (_: Exception) {
            error = "No pudimos cargar las recomendaciones de este título."
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val items = result?.items.orEmpty()
        if (items.isNotEmpty()) {
            Shelf(items, "Más como esta · TMDB", library, open)
        } else {
            Txt("Más como esta · TMDB", 20, bold = true)
            // An error takes priority, a null result means loading, and a non-null empty result
            // means nothing matched.
            Txt(
                if (error.isNotEmpty()) error
                else if (result == null) "Buscando títulos relacionados en tu lista…"
                else "No hay coincidencias verificadas entre las recomendaciones consultadas.",
                12,
            )
        }
        // Offer a retry after a failure or when only part of the recommendations could be checked.
        if (error.isNotBlank() || result?.partial == true) {
            Chip("Reintentar", onClick = { retry++ })
        }
        Chip("Explorar recomendaciones", onClick = { exploring = true })
    }
    if (exploring) {
        // The first callback clears exploring, which removes the overlay.
        TmdbExplorer(repository, item.type, "recommendations", item, { exploring = false }, { open(it) })
    }
}

/*
 * Loads one catalog kind into its matching state, where any type other than "movies" goes to
 * series. The full load starts first, so it runs while a preview fills a list that is still empty.
 * The full result then overwrites the list.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class HomeTypeLoader(
    private val type: String,
    private val repo: AuraRepository,
    private val movies: MutableState<List<AuraCatalog.Item>>,
    private val series: MutableState<List<AuraCatalog.Item>>,
) {
    suspend fun load(scope: CoroutineScope) {
        val full = scope.async { repo.loadFull(type) }
        // While the full catalog loads, show a short preview if nothing is shown yet
        if (if (type == "movies") movies.value.isEmpty() else series.value.isEmpty()) {
            val preview = repo.previewCatalog(type, null, "Recientes")
            // An empty preview leaves the list untouched.
            if (preview.isNotEmpty()) {
                if (type == "movies") movies.value = preview else series.value = preview
            }
        }
        // A loadFull failure is rethrown here, and any preview already set stays in state.
        val loaded = full.await()
        if (type == "movies") movies.value = loaded else series.value = loaded
    }
}

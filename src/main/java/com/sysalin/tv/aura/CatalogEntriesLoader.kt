package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Shows a preview while the full catalog loads in parallel, then sets the entries to the full set. */
internal suspend fun CoroutineScope.loadCatalogEntries(
    repo: AuraRepository,
    type: String,
    ui: CatalogUiState,
    category: MutableState<String>,
    entries: MutableState<List<AuraCatalog.Item>>,
    query: MutableState<String>,
    sort: MutableState<String>,
) {
    // Started before the preview fetch so the full load runs while the preview is requested.
    val fullJob = async {
        CatalogFullLoad(type, ui, repo, category)(this)
    }
    if (entries.value.isEmpty() && query.value.isBlank()) {
        val preview = repo.previewCatalog(type, category.value, sort.value)
        // Rechecked after the suspending fetch, so a preview never overwrites entries set
        // meanwhile.
        if (preview.isNotEmpty() && entries.value.isEmpty()) {
            entries.value = preview
        }
    }
    // Always replaces any preview with the full result.
    entries.value = fullJob.await()
}

package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Sheet body for upcoming movies: notice, error with retry or loading, release rows and paging chips.
@Composable
internal fun ColumnScope.UpcomingMoviesContent(
    repository: AuraRepository,
    onOpenInCatalog: (AuraCatalog.Item) -> Unit,
    resultState: MutableState<DiscoveryResult?>,
    errorState: MutableState<String>,
    pageState: MutableIntState,
    selectedState: MutableState<JSONObject?>,
    retryState: MutableIntState,
) {
    var result by resultState
    val error by errorState
    var page by pageState
    var selected by selectedState
    var retry by retryState

    Txt("Próximos estrenos según TMDB · Las fechas pueden cambiar. No implica disponibilidad en AURA.", 11)
    // An error takes precedence over loading, so a failed load shows retry rather than an endless
    // spinner.
    if (error.isNotBlank()) {
        Txt(error, 12)
        Chip("Reintentar") { retry++ }
    } else if (result == null) AuraLoading()
    // Rows are drawn even on error or while loading; a null result gives an empty list.
    MetadataRows(repository, result?.publicRows ?: emptyList(), emptyList(), modifier = Modifier.weight(1f), open = onOpenInCatalog) { mark -> selected = mark }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Clearing result before changing page hides the paging chips and shows the loader, so a
        // second tap cannot page again until the new result arrives; after an error, "Anterior" is back.
        if (page > 1 && (result != null || error.isNotBlank())) Chip("Anterior") { result = null; page -= 1 }
        result?.takeIf { it.more }?.let { Chip("Más estrenos") { result = null; page += 1 } }
    }
}

/*
 * Renders the history row at index as a full-width chip reading title · last-seen time, preferring
 * the English edition's title; both the click and the title options wrap open for that item.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun LazyItemScope.HistoryPickerItemContent(
    items: List<AuraCatalog.Item>,
    library: AuraLibrary,
    open: (AuraCatalog.Item) -> Unit,
    index: Int,
    modifier: Modifier = Modifier,
) {
    val item = items[index]
    val edition = rememberEnglishEdition(item)
    // A lastSeen of zero or less means no time was stored, so the fixed placeholder text replaces
    // the dd/MM HH:mm stamp.
    val date = if (library.lastSeen(item) > 0) SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(Date(library.lastSeen(item))) else "Fecha no guardada"
    Chip((edition?.title ?: item.title) + " · " + date, modifier = modifier.fillMaxWidth().titleOptions(item, remember(open, item) { OpenHistoryEntry(open, item) }), onClick = remember(open, item) { OpenHistoryItem(open, item) })
}

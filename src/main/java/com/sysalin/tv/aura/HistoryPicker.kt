package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The history picker: the days [items] were last seen on (dd/MM, newest first, or "Fecha no
 * guardada") as chips, and the entries of the day picked, each opened with [open]. The entry opened
 * is the one [focusMemory] gives focus back to when the player or the details close.
 */
@Composable
internal fun HistoryPicker(items: List<AuraCatalog.Item>, library: AuraLibrary, open: (AuraCatalog.Item) -> Unit, modifier: Modifier, focusMemory: FocusMemory) {
    val dayOf = { item: AuraCatalog.Item ->
        library.lastSeen(item).takeIf { it > 0 }?.let { SimpleDateFormat("dd/MM", Locale.getDefault()).format(Date(it)) } ?: "Fecha no guardada"
    }
    val days = items.map(dayOf).distinct()
    val day = remember { mutableStateOf("") }
    LaunchedEffect(days) { if (day.value !in days) day.value = days.firstOrNull().orEmpty() }
    val shown = items.filter { dayOf(it) == day.value }
    val back = remember { FocusRequester() }
    val opened = remember { mutableStateOf("") }
    val openEntry = remember(open) { { item: AuraCatalog.Item -> opened.value = item.id; focusMemory.last = back; open(item) } }
    DisposableEffect(Unit) { onDispose { if (focusMemory.last === back) focusMemory.last = null } }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val dayContent = remember(days) { DayListItem(days, day) }
        AuraLazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(days.size) { dayContent(this, it) } }
        AuraLazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(shown.size) { HistoryPickerItemContent(shown, library, openEntry, it, if (shown[it].id == opened.value) Modifier.focusRequester(back) else Modifier) }
        }
    }
}

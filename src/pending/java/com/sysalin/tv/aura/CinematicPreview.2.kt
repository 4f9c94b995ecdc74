/*
 * Shows a channel's upcoming guide entries in a fixed-height glass panel, driven by the guide list
 * from rememberEpg and the current time from epgClock. A saved stale schedule takes over the panel
 * when EpgHistory.archived reports it; otherwise at most three current or future entries are
 * listed.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Lays out the next programme entries for a channel in a glass panel, with a
// status line and one row per entry.
@Composable
fun PreviewSchedule(repository: AuraRepository, item: AuraCatalog.Item) {
    val epg = rememberEpg(repository, item)
    val clock = epgClock()
    // A null guide becomes an empty list. Entries stay only if the stop time (stop_timestamp, with
    // end_timestamp as its default) is strictly after the clock, so an entry ending exactly at the
    // clock is dropped.
    val programmes = (epg ?: emptyList())
        .filter { entry ->
            (EpgLabels.usable(entry) || GenericEpg.isGeneric(entry)) &&
                entry.optLong("stop_timestamp", entry.optLong("end_timestamp")) > clock
        }
        .sortedBy { it.optLong("start_timestamp") }
        .take(3)
    Column(
        modifier = Modifier.fillMaxWidth().height(104.dp).glass()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Checked before the live list is drawn, so the stale schedule fully replaces it;
        // return@Column skips every later row.
        if (EpgHistory.archived(epg, clock)) {
            val saved = epg.orEmpty()
                Txt("ÚLTIMA PROGRAMACIÓN GUARDADA · DESACTUALIZADA", 9, Color.White.copy(alpha = 0.8f), bold = true, maxLines = 1)
                ArchivedSchedule(saved, rows = 2)
                return@Column
        }
        Txt("PROGRAMACIÓN · HORA DEL DISPOSITIVO", 9, Color.White.copy(alpha = 0.65f), bold = true, maxLines = 1)
        // A null guide shows the still-searching message; a loaded guide with nothing left shows
        // the no-schedule message.
        if (programmes.isEmpty()) Txt(
            if (epg == null) "Buscando la guía de este canal…" else "Este canal no tiene programación disponible.",
            size = 12, maxLines = 2
        )
        for (programme in programmes) {
            // The filter already requires stop > clock, so a started entry is the one airing now;
            // it gets the "Ahora" prefix and a bold title.
            val passed = programme.optLong("start_timestamp") <= clock
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top
            ) {
                Txt(
                    (if (programme.optBoolean("_approximate")) "≈ " else "") +
                        guideTimeWindow(programme),
                    size = 10, color = Color.White.copy(alpha = 0.75f),
                    maxLines = 1, modifier = Modifier.width(104.dp)
                )
                // weight(1f) gives the title whatever width the fixed 104dp time column leaves.
                Txt(
                    (if (passed) "Ahora · " else "") + epgText(programme, "title"),
                    size = 11, bold = passed, maxLines = 1, modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/*
 * Draws one guide entry, picked by index from a JSON list, as a column of time, title and an
 * optional description.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class GuideButtonItemContent(private val items: List<JSONObject>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val epg = items[index]
        Column {
            Txt(AuraEpg.time(epg), 11, Gold, bold = true)
            Txt(epgText(epg, "title"), 14, bold = true)
            val description = epgText(epg, "description")
            // A blank or whitespace-only description adds no line, so only the time and title
            // show.
            if (description.isNotBlank()) Txt(description, 12, Muted)
        }
    }
}

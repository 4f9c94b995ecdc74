/*
 * Renders one programme-guide entry, taken by index from a list of JSON objects, as a column
 * showing the time window, then the bold title, then the description.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import org.json.JSONObject

internal class PlayerToolsEpgColumn(private val items: List<JSONObject>) {
  @Composable
  operator fun invoke(lazyItem: LazyItemScope, index: Int) {
    val epg = items[index]
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start
    ) {
      Txt(text = guideTimeWindow(epg), sp = 11)
      Txt(text = epgText(epg, "title"), sp = 15, bold = true)
      val description = epgText(epg, "description")
      // Blank descriptions are skipped, so such entries show only the time and the title.
      if (description.isNotBlank()) {
        Txt(text = description, sp = 12)
      }
    }
  }
}

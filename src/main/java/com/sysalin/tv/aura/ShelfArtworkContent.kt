/*
 * Row-scoped composable content that draws the artwork for one captured JSON row. It ignores the
 * RowScope receiver and delegates to PublicTitleArtwork.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun RowScope.ShelfArtworkContent(row: JSONObject) {
    // The artwork fills the available width at a fixed height of 32 dp.
    PublicTitleArtwork(row, Modifier.fillMaxWidth().height(32.dp))
}

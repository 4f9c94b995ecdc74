/*
 * Row-scoped composable content that draws the artwork for one captured JSON row. It ignores the
 * RowScope receiver and delegates to PublicTitleArtwork.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class ShelfArtworkContent(private val row: JSONObject) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, flags: Int) {
        // The artwork fills the available width at a fixed height of 32 dp.
        PublicTitleArtwork(row, Modifier.fillMaxWidth().height(32.dp), composer, 48, 0)
    }
}

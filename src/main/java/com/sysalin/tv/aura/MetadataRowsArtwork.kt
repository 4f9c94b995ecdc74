/*
 * Adapts one JSON row into a composable slot for a RowScope. It draws the row's title artwork at
 * full width and a fixed 52 dp height. The passed scope is not used.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.json.JSONObject

internal class MetadataRowsArtwork(
    private val row: JSONObject,
) : @Composable (RowScope) -> Unit {
    @Composable
            override fun invoke(scope: RowScope) {
                PublicTitleArtwork(
                    row = row,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                )
            }
}

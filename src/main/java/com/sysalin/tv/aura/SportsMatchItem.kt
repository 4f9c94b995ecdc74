/*
 * Composable item content that draws the sports event at an index as a MatchCard, passing true and
 * open through.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SportsMatchItem(
    private val items: List<SportsEvent>,
    private val open: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = items[index]
        MatchCard(event, true, open)
    }
}

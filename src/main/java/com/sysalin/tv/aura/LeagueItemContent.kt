/*
 * Renders the league chip at a given index, shown as selected when its id equals the selected id;
 * a click passes the league to choose.
 */
package com.sysalin.tv.aura

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class LeagueItemContent(
    private val items: List<ArenaLeague>,
    private val selected: String,
    private val choose: (ArenaLeague) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val league = items[index]
        val name = league.name
        // The action is remembered on both choose and league, so a new callback yields a fresh
        // action.
        Chip(
            name,
            selected == league.id,
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(choose, league) { ChooseLeagueAction(choose, league) },
        )
    }
}

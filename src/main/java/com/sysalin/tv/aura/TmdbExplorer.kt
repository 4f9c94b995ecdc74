package com.sysalin.tv.aura

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

// Keys the explorer content on its repository, type, mode and seed so that it is rebuilt when they change.
@Composable
fun TmdbExplorer(
    repo: AuraRepository,
    initialType: String = "movies",
    initialMode: String = "day",
    seed: AuraCatalog.Item? = null,
    close: () -> Unit,
    open: (AuraCatalog.Item) -> Unit,
) {
    // Only the seed's id is keyed, so a new seed object with the same id keeps the existing state.
    key(repo, initialType, initialMode, seed?.id) {
        TmdbExplorerContent(repo, initialType, initialMode, seed, close, open)
    }
}

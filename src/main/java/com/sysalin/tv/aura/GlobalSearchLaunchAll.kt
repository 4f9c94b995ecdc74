/*
 * Starts one stream loader per catalog type as a child coroutine of the receiver scope, then
 * suspends until all of them finish.
 */
package com.sysalin.tv.aura

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.globalSearchLaunchAll(
    types: List<String>,
    repo: AuraRepository,
    streams: MutableState<Map<String, AuraRepository.CatalogLoadState>>
) {
    // Each loader writes only its own type's key into the shared map; an empty type list returns
    // at once.
    types.map { type ->
        launch { globalSearchStreamLoader(repo, type, streams) }
    }.joinAll()
}
